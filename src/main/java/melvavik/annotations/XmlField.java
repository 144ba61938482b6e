package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field filled from XML: from the child nodes named nodeName (empty: the object's own node),
 * from their attribute propertyName (empty: the node text), through the method set when given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlField
{
	public String nodeName() default "";
	
	public String propertyName() default "";
	
	public String set() default "";
}
