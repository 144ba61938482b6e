package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table a DBObject class is stored in. lazyWrite defers store/remove until DBObject.flush;
 * safe runs a remove and its nested removes under a savepoint.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTable
{
	public String name();
	
	public boolean lazyWrite() default false;
	
	public boolean safe() default false;
}
