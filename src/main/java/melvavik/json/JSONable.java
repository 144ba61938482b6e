package melvavik.json;

/**
 * Marks a class whose @JSONField fields are kept as a nested JSON object when it is the value of
 * another object's field.
 */
public interface JSONable
{
}
