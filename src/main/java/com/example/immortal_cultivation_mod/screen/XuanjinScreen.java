/*
 * Shows the lantern's book: four numbers from the payload's view tag, one button per order, and
 * one per art. Every button, and closing the screen, sends an action string with the book's
 * session id to the server. Order buttons send their label as the action. Art buttons send
 * "select_" plus their name.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The lantern's book, plain: the bond's seal, energy, trust and freedom, a button per order and
 * per art to choose for the world click. Each click goes to the server under the book's session.
 */
public final class XuanjinScreen extends Screen {
    private static final List<String> ORDERS = List.of("feed", "manifest", "recall", "unlock", "possess", "free",
            "free_confirm", "cancel_free");
    private static final List<String> ARTS = List.of("eyes", "claw", "voice", "devour", "tails", "vortex", "swallow",
            "return", "refine", "dash");
    private final XuanjinPayloads.ClientboundOpen book;

    public XuanjinScreen(XuanjinPayloads.ClientboundOpen book) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.xuanjin"));
        this.book = book;
    }

    @Override
    protected void m_7856_() {
        int x = this.f_96543_ / 2 - 150;
        int y = this.f_96544_ / 2 - 40;
        // Orders fill rows of four, 76 apart. For example, i = 5 gives column 1, row 1, at x + 76,
        // y + 22.
        for (int i = 0; i < ORDERS.size(); i++) add(ORDERS.get(i), ORDERS.get(i), x + i % 4 * 76, y + i / 4 * 22);
        // Arts fill rows of five, 60 apart, starting 50 below the orders.
        for (int i = 0; i < ARTS.size(); i++) add(ARTS.get(i), "select_" + ARTS.get(i), x + i % 5 * 60, y + 50 + i / 5 * 22);
    }

    private void add(String label, String action, int x, int y) {
        this.m_142416_(Button.m_253074_(Component.m_237113_(label), button -> send(action))
                .m_252987_(x, y, action.startsWith("select_") ? 56 : 72, 20).m_253136_());
    }

    private void send(String action) {
        PacketDistributor.sendToServer(new XuanjinPayloads.ServerboundAction(book.session(), action));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Missing keys read as 0 from the compound tag.
        graphics.m_280653_(this.f_96547_, Component.m_237113_("Seal " + book.view().m_128451_("Seal") + "  Energy "
                + book.view().m_128451_("Energy") + "  Trust " + book.view().m_128451_("Trust") + "  Freedom "
                + book.view().m_128451_("Freedom")), this.f_96543_ / 2, this.f_96544_ / 2 - 60, 0xfff5d982);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Sends "close" under the session before the screen itself closes.
        send("close");
        super.m_7379_();
    }
}
