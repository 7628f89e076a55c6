package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.player.Player;

/**
 * Where a payload arrived.
 */
public interface IPayloadContext {
    /**
     * Runs the work on the game thread of the side the payload arrived on.
     */
    void enqueueWork(Runnable work);

    /**
     * The sender on the server; the local player on the client.
     */
    Player player();
}
