package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The lantern's book on the server: each opening is a session of its own, and only the open
 * session's clicks count while the player holds his lantern. Its page and chosen art are kept on
 * the bond; a left click in the world, with the book shut, casts the chosen art.
 */
public final class XuanjinInterface {
    /** The orders the book's buttons give. */
    private static final Set<String> ORDERS = Set.of("feed", "recall", "manifest", "unlock", "possess", "free",
            "free_confirm", "cancel_free");

    private XuanjinInterface() {
    }

    /** Opens a new session (the old one is void) and shows the book; null without a bond. */
    public static UUID open(ServerPlayer player) {
        CompoundTag s = XuanjinCompanion.state(player);
        if (!s.m_128441_("Bond") || s.m_128471_("Freed")) return null;
        UUID session = UUID.randomUUID();
        s.m_128362_("Session", session);
        PacketDistributor.sendToPlayer(player, new XuanjinPayloads.ClientboundOpen(session, snapshot(player)));
        return session;
    }

    /** A click of the open session: close, view_tab_page, select_art, or an order. */
    public static boolean action(ServerPlayer player, UUID session, String action) {
        CompoundTag s = XuanjinCompanion.state(player);
        if (session == null || !s.m_128403_("Session") || !session.equals(s.m_128342_("Session"))
                || !XuanjinCompanion.holdsLantern(player)) return false;
        if (action.equals("close")) {
            s.m_128473_("Session");
            return true;
        }
        if (action.matches("view_\\d_\\d")) {
            s.m_128405_("GuiTab", action.charAt(5) - '0');
            s.m_128405_("GuiPage", action.charAt(7) - '0');
            return true;
        }
        if (action.startsWith("select_")) {
            String art = action.substring(7);
            if (!unlocked(s, art)) return false;
            s.m_128359_("SelectedTechnique", art);
            return true;
        }
        return (ORDERS.contains(action) || XuanjinCompanion.ARTS.containsKey(action))
                && XuanjinCompanion.execute(player, action) == 1;
    }

    private static boolean unlocked(CompoundTag s, String art) {
        return XuanjinCompanion.ARTS.containsKey(art) && s.m_128451_("Seal") >= XuanjinCompanion.ARTS.get(art).seal();
    }

    /** What the book shows: a copy of the bond without its ids. */
    public static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag copy = XuanjinCompanion.state(player).m_6426_();
        copy.m_128473_("Bond");
        copy.m_128473_("Body");
        copy.m_128473_("Session");
        return copy;
    }

    /** Casts the chosen art with the player's own lantern in hand and the book shut. */
    public static boolean castSelected(ServerPlayer player) {
        CompoundTag s = XuanjinCompanion.state(player);
        String art = s.m_128461_("SelectedTechnique");
        return !s.m_128441_("Session") && XuanjinCompanion.holdsLantern(player) && unlocked(s, art)
                && XuanjinCompanion.execute(player, art) == 1;
    }
}
