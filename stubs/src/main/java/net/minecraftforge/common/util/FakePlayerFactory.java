// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;

/** Forge's fake players, one per level and profile. */
public final class FakePlayerFactory {
    private static final Map<Map.Entry<ServerLevel, GameProfile>, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(Map.entry(level, profile), key -> new FakePlayer(level, profile));
    }
}
