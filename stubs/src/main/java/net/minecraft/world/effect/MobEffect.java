// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** applyEffectTick */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /** isDurationEffectTick: whether this tick of the remaining duration applies the effect */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** getColor */
    public int m_19484_() {
        return color;
    }
}
