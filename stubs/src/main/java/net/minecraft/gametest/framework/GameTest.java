// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a game test method, which takes a GameTestHelper. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template: the structure the test runs in */
    String m_177046_() default "";

    /** template, as the game's sources name it */
    String template() default "";

    /** templateNamespace, added by Forge: the namespace of the template */
    String templateNamespace() default "";

    /** timeoutTicks */
    int m_177042_() default 100;

    /** timeoutTicks, as the game's sources name it */
    int timeoutTicks() default 100;

    /** batch: the tests of one batch run together */
    String m_177043_() default "defaultBatch";
}
