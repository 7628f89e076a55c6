package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * The free flight of a Golden Core cultivator: from the Golden Core realm on, a player in survival
 * or adventure may fly as in creative, at no cost. The grant is marked in the player's data, so a
 * player who falls below the realm loses the flight the realm gave, unless wind riding still
 * carries them.
 */
public final class JindanCreativeFlight {
    private static final String REQUIRED_LEVEL = "金丹前期";
    private static final String GRANTED = "ImmortalCultivationJindanFlight";

    private JindanCreativeFlight() {
    }

    /** Whether the player's realm lets them fly; creative and spectators fly anyway. */
    public static boolean canFly(ServerPlayer player) {
        return !player.m_7500_() && !player.m_5833_()
                && CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel())
                >= CultivationLevels.getStageIndex(REQUIRED_LEVEL);
    }

    /** Each tick of a player: grants the flight to a Golden Core, or takes back what it granted. */
    public static void tick(ServerPlayer player) {
        Abilities abilities = player.m_150110_();
        CompoundTag data = player.getPersistentData();
        if (canFly(player)) {
            data.m_128379_(GRANTED, true);
            if (!abilities.f_35936_) {
                abilities.f_35936_ = true;
                player.m_6885_();
            }
        } else if (data.m_128471_(GRANTED)) {
            data.m_128473_(GRANTED);
            if (!player.m_7500_() && !player.m_5833_() && !YufengJue.isActive(player)) {
                abilities.f_35936_ = false;
                abilities.f_35935_ = false;
                player.m_6885_();
            }
        }
    }

    /**
     * A pilot stands at the helm: flying stops, and the client is told, so the ship carries the
     * player instead.
     */
    public static void suspendForLingzhouHelm(ServerPlayer player) {
        if (!player.m_150110_().f_35935_) return;
        player.m_150110_().f_35935_ = false;
        player.m_6885_();
    }
}
