package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The client's copy of what the server syncs: the local player's cultivation data, and the state
 * of players that the client draws. Each value keeps its default until its payload sets it.
 */
public final class ClientData {
    private static ModAttachments.CultivationData data = ModAttachments.CultivationData.createDefault();
    private static final Set<UUID> MEDITATING = new HashSet<>();
    private static final Set<UUID> CASTING = new HashSet<>();
    private static float shieldAmount;
    private static boolean chinesePoemDescriptions;
    private static DebugEyePayloads.Snapshot debugEye;
    private static int blockBreakingMask;

    private ClientData() {
    }

    /**
     * The local player's data as last synced.
     */
    public static ModAttachments.CultivationData data() {
        return data;
    }

    /** A sync for another player than the local one only tells whether they meditate. */
    public static void update(UUID player, ModAttachments.CultivationData synced) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null || local.m_20148_().equals(player)) data = synced;
        if (synced.isMeditating()) {
            MEDITATING.add(player);
        } else {
            MEDITATING.remove(player);
        }
    }

    public static boolean isPlayerMeditating(UUID player) {
        return MEDITATING.contains(player);
    }

    public static boolean isPlayerCasting(UUID player) {
        return CASTING.contains(player);
    }

    public static void setPlayerCasting(UUID player, boolean casting) {
        if (casting) {
            CASTING.add(player);
        } else {
            CASTING.remove(player);
        }
    }

    /**
     * What is left of the local player's protective shield; 0 without one.
     */
    public static float shieldAmount() {
        return shieldAmount;
    }

    public static void setShieldAmount(float amount) {
        shieldAmount = amount;
    }

    /**
     * The debug eye's page as the server last sent it; null before any.
     */
    public static DebugEyePayloads.Snapshot debugEye() {
        return debugEye;
    }

    public static void setDebugEye(DebugEyePayloads.Snapshot snapshot) {
        debugEye = snapshot;
    }

    /**
     * The terrain-damage categories the server holds switched off for the local player.
     */
    public static int blockBreakingMask() {
        return blockBreakingMask;
    }

    public static void setBlockBreakingMask(int mask) {
        blockBreakingMask = mask;
    }

    /**
     * Whether descriptions are shown as Chinese poems.
     */
    public static boolean chinesePoemDescriptions() {
        return chinesePoemDescriptions;
    }
}
