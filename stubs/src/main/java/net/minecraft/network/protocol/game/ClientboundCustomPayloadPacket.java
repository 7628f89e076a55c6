// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** A mod channel's message to a client: the channel and the message's bytes. */
public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    /** getIdentifier */
    public ResourceLocation m_132042_() {
        return identifier;
    }

    /** getData */
    public FriendlyByteBuf m_132045_() {
        return data;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
