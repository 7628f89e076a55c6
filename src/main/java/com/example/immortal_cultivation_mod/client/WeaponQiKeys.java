/*
 * Turns presses of five mod keys into serverbound payloads, read once per client tick. register
 * adds the keys to the controls screen and hooks onClientTick onto the game event bus. From there
 * each press is drained and sent. The inject key sends a plain request. The three outward switches
 * go together in a single payload carrying all of their current values.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's weapon-Qi keys: pour Qi into the held weapon, switch the auto channel, and switch
 * outward release, its terrain breaking and its space fitting. The switches are sent to the server,
 * which keeps them with the player.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WeaponQiKeys {
    private static final String CATEGORY = "key.categories.immortal_cultivation_mod";
    /**
     * The numbers are default key codes; the player can rebind each key under CATEGORY in the
     * controls screen.
     */
    public static final KeyMapping INJECT = new KeyMapping("key.immortal_cultivation_mod.inject_qi", 71, CATEGORY);
    public static final KeyMapping AUTO_CHANNEL = new KeyMapping("key.immortal_cultivation_mod.auto_channel", 72, CATEGORY);
    public static final KeyMapping OUTWARD_RELEASE = new KeyMapping("key.immortal_cultivation_mod.outward_qi", 74, CATEGORY);
    public static final KeyMapping OUTWARD_BLOCK_BREAKING =
            new KeyMapping("key.immortal_cultivation_mod.outward_qi_block_breaking", 75, CATEGORY);
    public static final KeyMapping OUTWARD_AUTO_FIT =
            new KeyMapping("key.immortal_cultivation_mod.outward_qi_auto_fit", 76, CATEGORY);
    /**
     * These flags are the client's own copies of the switches, flipped on each press. Nothing else
     * can reset them, so they carry over between worlds joined in the same session; autoFit starts
     * on and the others start off.
     */
    private static boolean autoChannel;
    private static boolean release;
    private static boolean blockBreaking;
    private static boolean autoFit = true;

    private WeaponQiKeys() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(INJECT);
        event.register(AUTO_CHANNEL);
        event.register(OUTWARD_RELEASE);
        event.register(OUTWARD_BLOCK_BREAKING);
        event.register(OUTWARD_AUTO_FIT);
        // The class listens on the mod bus, which does not carry client ticks, so the tick handler
        // is added to the game bus here instead.
        MinecraftForge.EVENT_BUS.addListener(WeaponQiKeys::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase and with a local player means no packet is sent before a
        // world is joined.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // Looping on m_90859_ handles every press made since the last tick, so two presses in one
        // tick send two inject requests.
        while (INJECT.m_90859_()) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundWeaponQiPayload(false, false));
        }
        while (AUTO_CHANNEL.m_90859_()) {
            // Each auto-channel press is sent at once with its new state, true marking it as a
            // switch rather than an injection.
            autoChannel = !autoChannel;
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundWeaponQiPayload(true, autoChannel));
        }
        // Outward presses only flip flags here; a single payload with the final values follows.
        // For example, two presses of release in one tick leave it unchanged, but the payload is
        // still sent.
        boolean changed = false;
        while (OUTWARD_RELEASE.m_90859_()) {
            release = !release;
            changed = true;
        }
        while (OUTWARD_BLOCK_BREAKING.m_90859_()) {
            blockBreaking = !blockBreaking;
            changed = true;
        }
        while (OUTWARD_AUTO_FIT.m_90859_()) {
            autoFit = !autoFit;
            changed = true;
        }
        if (changed) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(release, blockBreaking, autoFit));
        }
    }
}
