package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Time runs slow in a time domain (时序迟流): the client knows a domain by the spell's ribbons, a
 * sphere of the ribbon's scale round its caster, and the particles in it move at the 5% the
 * domain leaves everything in it, ticking one client tick in twenty.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class TemporalSlowflowClient {
    private static final String DOMAIN = "shixu_chiliu";
    private static final int SLOWDOWN = 20;
    private static long ticks;

    private TemporalSlowflowClient() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            ticks++;
        }
    }

    /** Whether the particle skips this tick: it is in a domain, and this is not its tick. */
    public static boolean shouldDelayParticle(Particle particle) {
        if (Minecraft.m_91087_().f_91073_ == null || ticks % SLOWDOWN == 0) {
            return false;
        }
        Vec3 at = particle.m_107277_().m_82399_();
        for (SpellRibbonPayload ribbon : SpellVfxClient.ribbons()) {
            if (DOMAIN.equals(ribbon.spell()) && SpellVfxClient.here(ribbon.dimension())
                    && SpellVfxClient.center(ribbon).m_82557_(at) <= (double) ribbon.scale() * ribbon.scale()) {
                return true;
            }
        }
        return false;
    }
}
