// Stand-in for the Mixin library, part of the host: the annotations compile, and nothing applies them.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();

    String target() default "";

    int ordinal() default -1;

    boolean remap() default true;
}
