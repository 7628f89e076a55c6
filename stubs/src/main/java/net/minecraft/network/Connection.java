// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** The netty handler of one side of a connection: packets read go to its listener. */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private PacketListener listener;

    public Connection(PacketFlow receiving) {
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        if (listener != null) {
            ((Packet) packet).m_5797_(listener);
        }
    }

    /** setListener */
    public void m_129505_(PacketListener value) {
        listener = value;
    }

    /** isConnected */
    public boolean m_129536_() {
        return channel != null && channel.isOpen();
    }

    /** send: written to the channel, when one is open */
    public void m_129512_(Packet<?> packet) {
        if (m_129536_()) {
            channel.writeAndFlush(packet);
        }
    }
}
