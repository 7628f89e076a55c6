package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.resources.ResourceLocation;

/**
 * A message of the mod's network channel, told apart by its type's id.
 */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
