package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Posts the compat layer's events from the Forge events that mark the same moments.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CompatEventBridge {
    private CompatEventBridge() {
    }

    /**
     * Every hurt of a living entity: canceling the incoming damage cancels the hurt, and its
     * amount is the damage the hurt goes on with.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(event.getEntity(),
                new DamageContainer(event.getSource(), event.getAmount()));
        if (MinecraftForge.EVENT_BUS.post(incoming)) {
            event.setCanceled(true);
        } else {
            event.setAmount(incoming.getAmount());
        }
    }

    /**
     * A shield meeting a hit: canceled or set unblocked, the shield does not block.
     */
    @SubscribeEvent
    public static void shieldBlock(ShieldBlockEvent event) {
        LivingShieldBlockEvent block = new LivingShieldBlockEvent(event.getEntity(),
                new DamageContainer(event.getDamageSource(), event.getOriginalBlockedDamage()), true);
        if (MinecraftForge.EVENT_BUS.post(block) || !block.getBlocked()) {
            event.setCanceled(true);
        }
    }
}
