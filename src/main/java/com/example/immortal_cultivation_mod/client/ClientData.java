package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The client's copy of the cultivation data the server syncs.
 */
public final class ClientData {
    private static ModAttachments.CultivationData data = ModAttachments.CultivationData.createDefault();
    private static final Set<UUID> MEDITATING = new HashSet<>();

    private ClientData() {
    }

    /**
     * The local player's data as last synced.
     */
    public static ModAttachments.CultivationData data() {
        return data;
    }

    public static void update(UUID player, ModAttachments.CultivationData synced) {
        data = synced;
        if (synced.isMeditating()) {
            MEDITATING.add(player);
        } else {
            MEDITATING.remove(player);
        }
    }

    public static boolean isPlayerMeditating(UUID player) {
        return MEDITATING.contains(player);
    }
}
