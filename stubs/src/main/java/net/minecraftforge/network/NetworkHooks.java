// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    /**
     * openScreen: opens the provider's menu on the server and writes the extra data the client's
     * menu is built with; the stand-in's player has no client to send it to
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        extraData.accept(new FriendlyByteBuf(Unpooled.buffer()));
        player.m_5893_(provider);
    }

    /** openScreen: as above, the extra data being the block position */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }
}
