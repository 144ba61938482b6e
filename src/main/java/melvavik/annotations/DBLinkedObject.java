package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A DBObject or IStoreable field loaded from another table (or SELECT) whose joinFields match
 * the owner's keyFields (comma separated, paired by position; a key in quotes is a literal).
 * An empty query takes the table from the field type's DBTable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBLinkedObject
{
	public String keyFields();
	
	public String joinFields();
	
	public String query() default "";
	
	public int order() default 0;
}
