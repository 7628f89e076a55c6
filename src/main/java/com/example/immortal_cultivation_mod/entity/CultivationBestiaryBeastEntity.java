package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * A beast of the cultivation bestiary, of one of its kinds. Its arts come with the bestiary area;
 * until then it is a plain hostile mob that meets a shot coming at it (NpcCombatReactions) with its
 * kind's defense: the stone-devouring tortoise draws into its shell (action 4) for two seconds,
 * in which it neither bites nor reacts again.
 */
public class CultivationBestiaryBeastEntity extends PathfinderMob implements Enemy {
    /** The tortoise's shell. */
    private static final int SHELL = 4;
    private static final int SHELL_TICKS = 40;

    /** The kinds of beast. */
    public enum Kind {
        SPIRIT_DEVOURING_RAT, IRON_SCALE_SCORPION, WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE,
        EMBER_FEATHER_FIRE_OWL
    }

    private final Kind kind;
    private int action;
    private int actionTicks;

    public CultivationBestiaryBeastEntity(EntityType<? extends CultivationBestiaryBeastEntity> type, Level level,
            Kind kind) {
        super(type, level);
        this.kind = kind;
    }

    public static AttributeSupplier.Builder createAttributes(double health, double armor) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, health)
                .m_22268_(Attributes.f_22284_, armor)
                .m_22268_(Attributes.f_22281_, 6.0D);
    }

    public Kind kind() {
        return kind;
    }

    /** The action the beast is in, 0 for none. */
    public int action() {
        return actionTicks > 0 ? action : 0;
    }

    /** Meets a shot coming at it with its defense, unless it is already in one: whether it did. */
    public boolean reactToIncomingAttack() {
        if (action() != 0 || kind != Kind.STONE_DEVOURING_TORTOISE || NpcCombatReactions.projectile(this) == null) {
            return false;
        }
        action = SHELL;
        actionTicks = SHELL_TICKS;
        return true;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (actionTicks > 0) {
            actionTicks--;
        } else if (!m_9236_().f_46443_ && !m_21525_()) {
            reactToIncomingAttack();
        }
    }

    /** No bite from inside a defense. */
    @Override
    public boolean m_7327_(Entity target) {
        return action() == 0 && super.m_7327_(target);
    }
}
