// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** A living entity with a mind of its own, which can be switched off. */
public class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** createMobAttributes: the attributes not given stay at their defaults */
    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder();
    }

    /** setNoAi */
    public void m_21557_(boolean value) {
        noAi = value;
    }

    /** getTarget: the stand-in's mobs pick no target */
    public LivingEntity m_5448_() {
        return null;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }
}
