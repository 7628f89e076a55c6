// Stand-in for the Mixin library, part of the host: the annotations compile, and nothing applies them.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface ModifyArg {
    String[] method();

    At at();

    int index() default -1;

    int require() default -1;
}
