// Stand-in for the Mixin library, part of the host: the annotations compile, and nothing applies them.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Constant {
    double doubleValue() default 0;

    float floatValue() default 0;

    int intValue() default 0;
}
