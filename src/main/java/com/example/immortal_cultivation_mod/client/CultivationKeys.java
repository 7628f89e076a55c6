/*
 * Registers eight key mappings in the mod's category, then polls them at the end of each client
 * tick while a local player exists. Each press becomes one of three things: a request to the
 * server, a local change of the chosen spell, or a screen. The chosen spell lives only in this
 * class's static field, so a cast sends whatever NEXT_SPELL last picked. Within one tick, presses
 * are handled in a fixed order: choose, cast, meditate, break through, guidance, debug eye,
 * terrain settings, life simulation. A choose and a cast in the same tick therefore casts the
 * newly chosen spell.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.screen.BlockBreakingScreen;
import com.example.immortal_cultivation_mod.screen.DebugEyeScreen;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's cultivation keys: cast the chosen spell and choose the next of the known ones,
 * meditate, break through, read the Dao guidance, switch an operator's debug eye (its page shown
 * in a screen), open the terrain-damage settings, and open the life simulation's window.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CultivationKeys {
    private static final String CATEGORY = "key.categories.immortal_cultivation_mod";
    /**
     * The number is each mapping's default key code; players may rebind it in the controls screen.
     */
    public static final KeyMapping CAST_SPELL = new KeyMapping("key.immortal_cultivation_mod.cast_spell", 82, CATEGORY);
    public static final KeyMapping NEXT_SPELL = new KeyMapping("key.immortal_cultivation_mod.next_spell", 90, CATEGORY);
    public static final KeyMapping MEDITATE = new KeyMapping("key.immortal_cultivation_mod.meditate", 77, CATEGORY);
    public static final KeyMapping BREAKTHROUGH = new KeyMapping("key.immortal_cultivation_mod.breakthrough", 78, CATEGORY);
    public static final KeyMapping READ_GUIDANCE = new KeyMapping("key.immortal_cultivation_mod.read_guidance", 89, CATEGORY);
    public static final KeyMapping DEBUG_EYE = new KeyMapping("key.immortal_cultivation_mod.debug_eye", 79, CATEGORY);
    public static final KeyMapping BLOCK_BREAKING = new KeyMapping("key.immortal_cultivation_mod.block_breaking", 66, CATEGORY);
    public static final KeyMapping LIFE_SIMULATION = new KeyMapping("key.immortal_cultivation_mod.life_simulation", 85, CATEGORY);
    /**
     * The chosen spell's id. It starts empty, so CAST_SPELL sends nothing until NEXT_SPELL has
     * picked a spell.
     */
    private static String spell = "";

    private CultivationKeys() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CAST_SPELL);
        event.register(NEXT_SPELL);
        event.register(MEDITATE);
        event.register(BREAKTHROUGH);
        event.register(READ_GUIDANCE);
        event.register(DEBUG_EYE);
        event.register(BLOCK_BREAKING);
        event.register(LIFE_SIMULATION);
        // This class listens on the mod bus, so the tick handler is added to the game's event bus
        // by hand here. It is added only once the mappings are registered.
        MinecraftForge.EVENT_BUS.addListener(CultivationKeys::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The start phase is skipped so each tick polls once. With no local player, as on the
        // title screen, nothing is handled.
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null) {
            return;
        }
        while (NEXT_SPELL.m_90859_()) {
            // The castable list is recomputed from the client's data on every press, so it follows
            // what the player currently knows.
            List<String> spells = ModSpells.castable(ClientData.data());
            if (!spells.isEmpty()) {
                // indexOf gives -1 when the choice is empty or no longer castable, and the choice
                // then starts at index 0. Example: spells [a, b, c] with c chosen gives (2 + 1) %
                // 3 = 0, which is a.
                spell = spells.get((spells.indexOf(spell) + 1) % spells.size());
                // The spell's translated name is shown as an overlay message rather than in chat.
                minecraft.f_91074_.m_5661_(Component.m_237115_("spell.immortal_cultivation_mod." + spell), true);
            }
        }
        while (CAST_SPELL.m_90859_()) {
            if (!spell.isEmpty()) {
                // The client sends only the id; whether the spell may be cast is left to the
                // server.
                PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload(spell));
            }
        }
        while (MEDITATE.m_90859_()) {
            // Meditate, break through and read guidance are sent as plain action strings for the
            // server to interpret.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundPlayerActionPayload("meditate"));
        }
        while (BREAKTHROUGH.m_90859_()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundPlayerActionPayload("breakthrough"));
        }
        while (READ_GUIDANCE.m_90859_()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundPlayerActionPayload("read_guidance"));
        }
        while (DEBUG_EYE.m_90859_()) {
            // The eye is on while the server sends its page; switched off, the last page is dropped.
            boolean on = ClientData.debugEye() == null;
            // The page is cleared whichever way the eye switches. Switching on then waits for a
            // fresh page from the server instead of showing a stale one.
            ClientData.setDebugEye(null);
            PacketDistributor.sendToServer(new DebugEyePayloads.ServerboundToggle(on));
            if (on) {
                // The screen opens only when switching on; switching off just stops the server's
                // pages.
                minecraft.m_91152_(new DebugEyeScreen());
            }
        }
        while (BLOCK_BREAKING.m_90859_()) {
            // This screen opens locally, with nothing sent to the server.
            minecraft.m_91152_(new BlockBreakingScreen());
        }
        while (LIFE_SIMULATION.m_90859_()) {
            // The life's state comes back for a player bound to the life simulation and opens its window.
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundLifeSimulationAction("open"));
        }
    }
}
