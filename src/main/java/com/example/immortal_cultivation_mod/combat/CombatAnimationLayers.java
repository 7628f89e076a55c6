package com.example.immortal_cultivation_mod.combat;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;

/**
 * One player's combat animation layers on that player's animation stack: the attack layer (swings
 * and the held guard), the binding layer and the skill layer above it. {@link #blockPose} says the
 * attack layer holds a guard that a block release takes down.
 */
public final class CombatAnimationLayers {
    private static final int ATTACK_PRIORITY = 1000;
    private static final int BINDING_PRIORITY = 1100;
    private static final int SKILL_PRIORITY = 1200;

    public final ModifierLayer<IAnimation> binding = new ModifierLayer<>();
    public final ModifierLayer<IAnimation> skill = new ModifierLayer<>();
    public boolean blockPose;
    private final ModifierLayer<IAnimation> attack = new ModifierLayer<>();
    private AnimationStack stack;

    /** Adds the layers to the stack; attaching to the stack they are on already does nothing. */
    public void attach(AnimationStack stack) {
        if (this.stack == stack) {
            return;
        }
        detach();
        this.stack = stack;
        stack.addAnimLayer(ATTACK_PRIORITY, attack);
        stack.addAnimLayer(BINDING_PRIORITY, binding);
        stack.addAnimLayer(SKILL_PRIORITY, skill);
    }

    /** Stops the three layers and takes them off their stack, leaving its other layers alone. */
    public void detach() {
        attack.setAnimation(null);
        binding.setAnimation(null);
        skill.setAnimation(null);
        blockPose = false;
        if (stack != null) {
            stack.removeLayer(attack);
            stack.removeLayer(binding);
            stack.removeLayer(skill);
            stack = null;
        }
    }

    public void setAnimation(IAnimation animation) {
        attack.setAnimation(animation);
    }

    public IAnimation getAnimation() {
        return attack.getAnimation();
    }

    /** A swing starts: whatever guard the attack layer held is replaced and no longer released. */
    public void beginAttack() {
        blockPose = false;
    }

    /** The guard is released: clears the attack layer only while it still holds the guard. */
    public void stopBlock() {
        if (blockPose) {
            blockPose = false;
            attack.setAnimation(null);
        }
    }

    public boolean playing() {
        return attack.isActive() || binding.isActive() || skill.isActive();
    }
}
