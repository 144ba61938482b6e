package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field kept in the column name. set/get name methods used instead of plain field access;
 * order -1 puts the field after all others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBField
{
	public String name();
	
	public int order() default 0;
	
	public boolean readOnly() default false;
	
	public boolean writeOnly() default false;
	
	public String set() default "";
	
	public String get() default "";
}
