// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.object;

/** What an animation state handler answers: keep the controller playing, or stop it. */
public enum PlayState {
    CONTINUE,
    STOP
}
