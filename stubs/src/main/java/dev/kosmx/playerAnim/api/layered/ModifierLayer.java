// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer whose animation can be swapped, seen through its modifiers: the first modifier wraps the
 * next, the last wraps the animation. Without an animation the layer is inactive.
 */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public void setAnimation(T animation) {
        this.animation = animation;
        link();
    }

    public T getAnimation() {
        return animation;
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
        link();
    }

    private void link() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation outer() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public boolean isActive() {
        return outer() != null && outer().isActive();
    }

    @Override
    public void tick() {
        if (outer() != null) {
            outer().tick();
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (outer() != null) {
            outer().setupAnim(tickDelta);
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return outer() == null ? value0 : outer().get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return outer() == null ? FirstPersonMode.NONE : outer().getFirstPersonMode(tickDelta);
    }
}
