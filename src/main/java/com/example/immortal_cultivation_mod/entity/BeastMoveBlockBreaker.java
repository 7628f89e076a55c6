package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Terrain a beast's move breaks: a crater around the impact, through the spells' destruction (so
 * bedrock, containers and other block entities stay) and only while mob griefing is on and the
 * terrain-damage settings of whoever stands behind the beast allow companions. Golden Core beasts
 * break 64 times a move's base budget and a crater four times as wide, Nascent Soul beasts 96 times
 * and 4.6 times as wide, up to 16384 blocks.
 */
public final class BeastMoveBlockBreaker {
    private static final int MAX_BLOCKS = 16_384;

    private BeastMoveBlockBreaker() {
    }

    /** The beast's realm: 1 Qi Refining, 2 Foundation, 3 Golden Core, 4 Nascent Soul; 0 for others. */
    public static int destructiveRealm(LivingEntity beast) {
        if (beast instanceof CrimsonSkyFlameFloodDragonEntity || beast instanceof BloodApeDemonGeneralEntity) {
            return 4;
        }
        if (beast instanceof CrimsonScaleFlameLizardEntity) {
            return 3;
        }
        if (beast instanceof PhantomVeilFoxEntity fox) {
            return CultivationLevels.getRealmIndex(fox.cultivationRealm());
        }
        if (beast instanceof FrostspineCaveBearEntity bear) {
            return CultivationLevels.getRealmIndex(bear.cultivationRealm());
        }
        if (beast instanceof CultivationBestiaryBeastEntity bestiary) {
            return bestiary.kind() == CultivationBestiaryBeastEntity.Kind.EMBER_FEATHER_FIRE_OWL ? 3 : 1;
        }
        return 0;
    }

    /** The solid blocks a move of this base budget may break for the beast. */
    public static int blockLimit(LivingEntity beast, int base) {
        return (int) Math.min(MAX_BLOCKS, (long) base * multiplier(destructiveRealm(beast)));
    }

    /**
     * Breaks a crater of this radius and depth at the impact, at most the beast's limit for the base
     * budget of blocks no more blast resistant than power, over the level's next ticks; the solid
     * blocks it will break, 0 when mob griefing or the settings forbid it.
     */
    public static int breakSphere(ServerLevel level, LivingEntity beast, Vec3 impact, double radius, double depth,
            int base, float power) {
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)
                || !BlockBreakingSettings.enabled(beast, BlockBreakingSettings.Category.COMPANIONS)) {
            return 0;
        }
        double scale = Math.cbrt(multiplier(destructiveRealm(beast)));
        double r = radius * scale;
        double d = depth * scale;
        long seed = BlockPos.m_274446_(impact).m_121878_();
        AABB box = new AABB(impact.f_82479_ - r, impact.f_82480_ - d, impact.f_82481_ - r,
                impact.f_82479_ + r, impact.f_82480_ + r, impact.f_82481_ + r);
        return BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMPANIONS, beast,
                () -> SpellDestruction.area(level, beast, box, impact, blockLimit(beast, base), power,
                        pos -> SpellDestruction.fractured(pos, impact, r, d, seed), pos -> { }, count -> { }));
    }

    private static int multiplier(int realm) {
        return realm >= 4 ? 96 : realm == 3 ? 64 : 1;
    }
}
