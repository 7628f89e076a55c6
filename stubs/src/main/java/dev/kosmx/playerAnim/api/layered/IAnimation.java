// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Something that poses the player's model parts while it is active. */
public interface IAnimation {
    boolean isActive();

    /** Advances one game tick. */
    void tick();

    /** Called once per frame before the parts are asked for. */
    void setupAnim(float tickDelta);

    /** The part's transform, or {@code value0} where this animation does not move it. */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);

    default FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }
}
