/*
 * Maps a living entity to its defensive cultivation tier through a chain of type checks, where the
 * first match wins. Players, cultivation NPCs and four beast types convert a realm value through
 * CultivationLevels.getRealmIndex. Several other beasts have fixed tiers, one entity derives its
 * tier from a seal stage, bestiary beasts go by kind, and anything else gets -1. A separate lookup
 * turns a tier number into a display label.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Defensive cultivation tier of a damage target. Unknown targets return -1 rather than zero. */
public final class ExternalPowerTargets {
    private ExternalPowerTargets() {
    }

    /**
     * Realm indexes from getRealmIndex are returned as is, with no clamping, so their range is
     * whatever that method produces.
     */
    public static int realm(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof CultivationNpc npc) {
            return CultivationLevels.getRealmIndex(npc.npcRealm());
        }
        if (entity instanceof PhantomVeilFoxEntity fox) {
            return CultivationLevels.getRealmIndex(fox.cultivationRealm());
        }
        if (entity instanceof FrostspineCaveBearEntity bear) {
            return CultivationLevels.getRealmIndex(bear.cultivationRealm());
        }
        if (entity instanceof ThunderhornRockBadgerEntity badger) {
            return CultivationLevels.getRealmIndex(badger.cultivationRealm());
        }
        if (entity instanceof VaultGuardianEntity guardian) {
            return CultivationLevels.getRealmIndex(guardian.cultivationRealm());
        }
        // These entity types have constant tiers that do not depend on any per-entity state.
        if (entity instanceof CrimsonSkyFlameFloodDragonEntity
                || entity instanceof BloodApeDemonGeneralEntity) {
            return 4;
        }
        if (entity instanceof CrimsonScaleFlameLizardEntity) {
            return 3;
        }
        if (entity instanceof KongmingBeetleEntity) {
            return 2;
        }
        if (entity instanceof AzureSpiritSilkwormEntity) {
            return 1;
        }
        if (entity instanceof XuanjinZhengEntity xuanjinZheng) {
            // Integer division groups stages in threes: stages 1 to 3 give 1, 4 to 6 give 2, and
            // stage 0 gives 0. For example, stage 5 gives (5 + 2) / 3 = 2.
            return (XuanjinRules.stage(xuanjinZheng.seal()).realmStage() + 2) / 3;
        }
        if (entity instanceof CultivationBestiaryBeastEntity beast) {
            // This switch expression has no default, so it must list every kind constant. Adding a
            // kind means adding a case here.
            return switch (beast.kind()) {
                case SPIRIT_DEVOURING_RAT, IRON_SCALE_SCORPION -> 1;
                case WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE -> 2;
                case EMBER_FEATHER_FIRE_OWL -> 3;
            };
        }
        // Ordinary mobs and animals land here, which lets callers tell "not a cultivation target"
        // apart from tier 0.
        return -1;
    }

    /**
     * Only 0 through 9 have their own labels. Every other value, including -1 and tiers of 10 or
     * more, shares the default label.
     */
    public static String name(int tier) {
        return switch (tier) {
            case 0 -> "Mortal";
            case 1 -> "练气";
            case 2 -> "筑基";
            case 3 -> "金丹";
            case 4 -> "元婴";
            case 5 -> "化神";
            case 6 -> "炼虚";
            case 7 -> "合体";
            case 8 -> "大乘";
            case 9 -> "渡劫";
            default -> "Extreme / special";
        };
    }
}
