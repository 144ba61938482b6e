package melvavik.configurations;

import java.lang.reflect.Field;

/**
 * Turns the text of a property into a value for a field; field and obj (the object that holds
 * the field) may be null when the value is not meant for a field.
 */
public interface PropertyTransformer<T>
{
	public T transform(String value, Field field, Object obj);
}
