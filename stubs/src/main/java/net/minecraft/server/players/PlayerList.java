// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** placeNewPlayer: links the connection, puts the player in its level, posts the login */
    public void m_11261_(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        return m_11314_().stream().filter(player -> player.m_36316_().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** op: the profile's player holds operator permission (level 4) */
    public void m_5749_(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** deop */
    public void m_5750_(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }
}
