package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * A beast of the cultivation bestiary, of one of its kinds. It meets a shot coming at it
 * (NpcCombatReactions) with its kind's defense: the stone-devouring tortoise draws into its shell
 * (action 4) for two seconds, in which it neither bites, shoots nor reacts again. The cliff deer
 * shoots wind feathers, the tortoise stone pellets and the fire owl ember feathers at its target,
 * each with its attack damage.
 */
public class CultivationBestiaryBeastEntity extends PathfinderMob implements Enemy {
    /** The tortoise's shell. */
    private static final int SHELL = 4;
    private static final int SHELL_TICKS = 40;
    private static final int SHOT_COOLDOWN = 40;
    private static final double SHOT_RANGE = 16.0D;

    /** The kinds of beast. */
    public enum Kind {
        SPIRIT_DEVOURING_RAT, IRON_SCALE_SCORPION, WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE,
        EMBER_FEATHER_FIRE_OWL
    }

    private final Kind kind;
    private int action;
    private int actionTicks;
    private int shotCooldown = SHOT_COOLDOWN;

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
        if (!m_9236_().f_46443_ && action() == 0) {
            shoot();
        }
    }

    /** Shoots its kind's projectile at its target, if it has one, in range, when ready. */
    private void shoot() {
        CultivationBeastProjectileEntity.Kind shot = switch (kind) {
            case WIND_FEATHER_CLIFF_DEER -> CultivationBeastProjectileEntity.Kind.WIND_FEATHER;
            case STONE_DEVOURING_TORTOISE -> CultivationBeastProjectileEntity.Kind.STONE_PELLET;
            case EMBER_FEATHER_FIRE_OWL -> CultivationBeastProjectileEntity.Kind.FIRE_FEATHER;
            default -> null;
        };
        LivingEntity target = m_5448_();
        if (shot == null || target == null || !target.m_6084_() || --shotCooldown > 0) {
            return;
        }
        shotCooldown = SHOT_COOLDOWN;
        if (m_20280_(target) > SHOT_RANGE * SHOT_RANGE) {
            return;
        }
        CultivationBeastProjectileEntity projectile = ModEntities.CULTIVATION_BEAST_PROJECTILE.get().m_20615_(m_9236_());
        projectile.m_146884_(m_146892_());
        projectile.configure(this, shot, (float) m_21133_(Attributes.f_22281_));
        projectile.m_20256_(target.m_20191_().m_82399_().m_82546_(projectile.m_20182_()).m_82541_().m_82490_(1.1D));
        m_9236_().m_7967_(projectile);
    }

    /** No bite from inside a defense. */
    @Override
    public boolean m_7327_(Entity target) {
        return action() == 0 && super.m_7327_(target);
    }
}
