package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side upkeep of a player's cultivation: syncing it to the client, paying for spells and
 * carrying the Golden Core quality across respawns.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ServerEvents {
    private static final String JINDAN_QUALITY = "ImmortalCultivationJindanQuality";
    /**
     * The keys of the player's own data that a respawned player keeps.
     */
    private static final List<String> PERSISTED_KEYS = List.of(JINDAN_QUALITY,
            "ImmortalCultivationPendingJindanBreakthrough", "ImmortalCultivationDebugEyeEnabled");

    private ServerEvents() {
    }

    /**
     * Sends the player's data to their client. A fake player has no client, so nothing is sent.
     */
    public static void syncPlayerData(ServerPlayer player) {
        if (player instanceof FakePlayer || player.f_8906_ == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundSyncCultivationPayload(
                player.m_20148_(), ModAttachments.getData(player)));
    }

    /**
     * Pays a spell's Qi; see spendQiOrBlood.
     */
    public static boolean spendSpellQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data,
            int cost) {
        return spendQiOrBlood(player, data, cost);
    }

    /**
     * Pays one period of a sustained spell's Qi; see spendQiOrBlood.
     */
    public static boolean spendSustainedQiOrBlood(ServerPlayer player,
            ModAttachments.CultivationData data, int cost) {
        return spendQiOrBlood(player, data, cost);
    }

    /**
     * Takes the cost from the player's Qi. A cultivator of a blood demon method who lacks Qi pays
     * the missing share of max Qi as the same share of max health, and may not pay with the last
     * point of it. Nothing is taken when the cost cannot be paid.
     */
    private static boolean spendQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data,
            int cost) {
        if (data.qi() >= cost) {
            ModAttachments.setData(player, data.withQi(data.qi() - cost));
            return true;
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(data.activeCultivationMethod());
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        if (method == null || !method.bloodDemon() || maxQi <= 0) {
            return false;
        }
        float blood = (float) (cost - data.qi()) / maxQi * player.m_21233_();
        if (player.m_21223_() - blood < 1.0F) {
            return false;
        }
        player.m_21153_(player.m_21223_() - blood);
        ModAttachments.setData(player, data.withQi(0));
        return true;
    }

    public static void setJindanQuality(ServerPlayer player, String quality) {
        player.getPersistentData().m_128359_(JINDAN_QUALITY, quality);
    }

    /**
     * "" before the player forms a Golden Core.
     */
    public static String getJindanQuality(ServerPlayer player) {
        return player.getPersistentData().m_128461_(JINDAN_QUALITY);
    }

    /**
     * Copies the persisted keys of the player's own data to the respawned player.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag copy = event.getEntity().getPersistentData();
        for (String key : PERSISTED_KEYS) {
            if (original.m_128441_(key)) {
                copy.m_128365_(key, original.m_128423_(key).m_6426_());
            }
        }
    }
}
