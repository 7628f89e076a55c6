package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The flame a player gathers while charging a filled flame vessel, held before the eyes; the
 * spells' visuals draw it with theirs after the particles of each frame, and the player model's
 * arm pose asks it who is charging.
 */
public final class ChargedFlameRenderer {
    /** How far before the eyes the flame is held, in blocks. */
    private static final double HELD_AT = 1.6D;
    private static final int DETAIL = 2;

    private ChargedFlameRenderer() {
    }

    /** Whether the player is using a flame vessel with a special flame in it. */
    public static boolean charging(Player player) {
        return flame(player) != null;
    }

    /** Draws the flame of each charging player in the level, by the ticks its vessel has been in use. */
    public static void draw(SpellVfxClient.Quads quads, ClientLevel level, Vec3 camera, float partialTick) {
        for (Player player : level.m_6907_()) {
            FlameKind kind = flame(player);
            if (kind != null && shows(player, kind)) {
                Vec3 look = player.m_20154_();
                Vec3 held = player.m_146892_().m_82549_(look.m_82490_(HELD_AT)).m_82546_(camera);
                ChargedFlameShape.emit(kind, player.m_21252_() + partialTick, 1.0F, player.m_150110_().f_35935_, DETAIL,
                        new Strokes(quads, held, CombatImpactShapes.basis(look)));
            }
        }
    }

    /**
     * Whether the charge shows yet: from its sixth tick and while its shot is affordable, by the
     * local player's own Qi; another's charge the server ends once it is not.
     */
    private static boolean shows(Player player, FlameKind kind) {
        boolean own = player == Minecraft.m_91087_().f_91074_;
        return FlameVesselItem.chargeEffectsReady(kind, player.m_21252_(),
                own ? ClientData.data().qi() : Integer.MAX_VALUE, player.m_150110_().f_35937_);
    }

    /** The special flame in the vessel the player is using, or null. */
    private static FlameKind flame(Player player) {
        ItemStack used = player.m_21211_();
        return player.m_6117_() && used.m_41720_() instanceof FlameVesselItem ? FlameVesselItem.flame(used) : null;
    }

    /**
     * Draws the shape's lines as camera-facing strips of their own colour, its cores as motes and
     * its leaves as short strips along their direction, in the flame's frame.
     */
    record Strokes(SpellVfxClient.Quads quads, Vec3 origin, CombatImpactShapes.Basis basis)
            implements ChargedFlameShape.Sink {
        @Override
        public void line(Vec3 from, Vec3 to, float width, int color, float alpha) {
            quads.frame(origin, basis, 1.0D, color).segment(from, to, width, alpha);
        }

        @Override
        public void core(Vec3 center, float radius, int color, float alpha) {
            quads.frame(origin, basis, 1.0D, color).mote(center, radius, color, alpha);
        }

        @Override
        public void leaf(Vec3 center, Vec3 direction, float size, int color, float alpha) {
            line(center.m_82546_(direction.m_82490_(size)), center.m_82549_(direction.m_82490_(size)), size, color, alpha);
        }
    }
}
