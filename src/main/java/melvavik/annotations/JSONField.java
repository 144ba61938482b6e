package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field kept in JSON under name (empty: the field name without a leading "_"). set/get name
 * methods used instead of plain field access; JObject.METHOD_NONE skips the field on that side.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONField
{
	public String name() default "";
	
	public String set() default "";
	
	public String get() default "";
}
