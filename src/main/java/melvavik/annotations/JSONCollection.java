package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A collection or map field kept as a JSON array of elementClass objects. A map is keyed by the
 * element field mapKeyField; with tryLoadExists an element already in the map is loaded in place.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONCollection
{
	public Class<?> elementClass();
	
	public String mapKeyField() default "";
	
	public boolean tryLoadExists() default false;
}
