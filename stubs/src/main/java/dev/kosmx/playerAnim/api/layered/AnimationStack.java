// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's animation layers by priority: each active layer poses the parts over the ones below
 * it, so the highest priority wins. Every layer added is ticked with the stack.
 */
public class AnimationStack implements IAnimation {
    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        int index = 0;
        while (index < layers.size() && layers.get(index).priority() <= priority) {
            index++;
        }
        layers.add(index, new Layer(priority, layer));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.animation() == layer);
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(entry -> entry.animation().isActive());
    }

    @Override
    public void tick() {
        for (Layer entry : layers) {
            entry.animation().tick();
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer entry : layers) {
            if (entry.animation().isActive()) {
                entry.animation().setupAnim(tickDelta);
            }
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer entry : layers) {
            if (entry.animation().isActive()) {
                value = entry.animation().get3DTransform(modelName, type, tickDelta, value);
            }
        }
        return value;
    }

    /** The mode of the highest active layer that has one. */
    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation animation = layers.get(i).animation();
            if (animation.isActive() && animation.getFirstPersonMode(tickDelta) != FirstPersonMode.NONE) {
                return animation.getFirstPersonMode(tickDelta);
            }
        }
        return FirstPersonMode.NONE;
    }

    private record Layer(int priority, IAnimation animation) {
    }
}
