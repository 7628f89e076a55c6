package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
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

    /** Per entity whose hurt runs, how much the incoming damage's listeners added to the hit. */
    private static final Map<LivingEntity, Float> CHANGED = new WeakHashMap<>();

    /**
     * Every hurt of a living entity not refused at once (invulnerable to the source, client side,
     * dead, fire on a fire-resistant one), before the shield and the invulnerability frames:
     * canceling the incoming damage makes the hurt return false.
     */
    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        if (entity.m_6673_(source) || entity.m_9236_().f_46443_ || entity.m_21224_()
                || source.m_269533_(DamageTypeTags.f_268745_) && entity.m_21023_(MobEffects.f_19607_)) {
            return;
        }
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(entity,
                new DamageContainer(source, event.getAmount()));
        if (MinecraftForge.EVENT_BUS.post(incoming)) {
            event.setCanceled(true);
        }
        CHANGED.put(entity, incoming.getAmount() - event.getAmount());
    }

    /**
     * The same hurt past the shield and the invulnerability frames: it goes on with the amount the
     * incoming damage's listeners set, less what those took off the original.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        Float changed = CHANGED.remove(event.getEntity());
        if (changed != null) {
            event.setAmount(event.getAmount() + changed);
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
