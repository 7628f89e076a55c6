// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an IModPlugin that JEI finds among the mods' classes, constructs and calls. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
