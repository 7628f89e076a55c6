// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Mirrors the animation across the model's X plane: left and right parts swap, positions negate X
 * and rotations negate Y and Z.
 */
public class MirrorModifier extends AbstractModifier {
    private final boolean enabled;

    public MirrorModifier(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (!enabled) {
            return super.get3DTransform(modelName, type, tickDelta, value0);
        }
        String mirrored = modelName.startsWith("left") ? "right" + modelName.substring(4)
                : modelName.startsWith("right") ? "left" + modelName.substring(5) : modelName;
        return mirror(type, super.get3DTransform(mirrored, type, tickDelta, mirror(type, value0)));
    }

    private static Vec3f mirror(TransformType type, Vec3f value) {
        return type == TransformType.ROTATION ? new Vec3f(value.getX(), -value.getY(), -value.getZ())
                : new Vec3f(-value.getX(), value.getY(), value.getZ());
    }
}
