package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.world.phys.Vec3;

/**
 * Given to the server's player connection by its mixin: shifts the baselines the move check
 * measures from, so a deck carry the client has not yet acknowledged is not read as the player's
 * own movement.
 */
public interface LingzhouPlayerConnectionBridge {
    void immortalCultivation$translateLingzhouMovementBaseline(Vec3 displacement);
}
