// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    /** spawnInvulnerableTime: only kept; the stand-in's hurt does not read it */
    private int f_8921_ = 60;
    /** connection: set by the listener that the connection is given */
    public ServerGamePacketListenerImpl f_8906_;
    /** Ticks of protection after (re)spawning; the stand-in only keeps the number. */
    private int spawnInvulnerableTime = 60;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0, profile);
        this.f_8924_ = server;
    }

    /** hasPermissions: an operator on the server's list holds level 4, anyone else level 0 */
    @Override
    public boolean m_20310_(int level) {
        return level <= (f_8924_.m_6846_().m_11303_(m_36316_()) ? 4 : 0);
    }

    /** setServerLevel */
    public void m_284127_(ServerLevel level) {
        m_284535_(level);
    }

    /**
     * setGameMode: creative gives instant building and flight, spectating flight with the player
     * flying, and the others take both away and land the player
     */
    public boolean m_143403_(GameType mode) {
        gameType = mode;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35938_ = mode == GameType.CREATIVE || mode == GameType.SURVIVAL;
        if (mode != GameType.CREATIVE) {
            m_150110_().f_35935_ = mode == GameType.SPECTATOR;
        }
        return true;
    }

    /** isSpectator */
    @Override
    public boolean m_5833_() {
        return gameType == GameType.SPECTATOR;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}
