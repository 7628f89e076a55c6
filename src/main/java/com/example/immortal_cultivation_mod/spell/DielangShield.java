package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The stacked-wave shield (叠浪): each activation adds a layer of water, up to three, and sets the
 * shield to 12, 36 or 108 points, each layer tripling it, for 30 seconds. Hits spend it before
 * its holder; only what breaks through goes on. Its clients see the layers as the water shield
 * until it breaks, ends or is cleared.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DielangShield {
    private static final String KEY = "ImmortalCultivationDielangShield";
    private static final float FIRST_LAYER = 12.0F;
    private static final int MAX_LAYERS = 3;
    private static final int DURATION = 600;

    private DielangShield() {
    }

    /** Adds a layer, up to three, and fills the shield to that layer's strength. */
    public static void activateNext(LivingEntity entity) {
        int layers = Math.min(MAX_LAYERS, (hasShield(entity) ? shield(entity).m_128451_("Layers") : 0) + 1);
        CompoundTag shield = new CompoundTag();
        shield.m_128405_("Layers", layers);
        shield.m_128350_("Remaining", FIRST_LAYER * (float) Math.pow(3.0D, layers - 1));
        shield.m_128356_("Until", entity.m_9236_().m_46467_() + DURATION);
        entity.getPersistentData().m_128365_(KEY, shield);
        show(entity, layers, DURATION);
    }

    /** What is left of the shield; 0 without one or once it has run out. */
    public static float remaining(LivingEntity entity) {
        CompoundTag shield = shield(entity);
        return entity.m_9236_().m_46467_() < shield.m_128454_("Until") ? shield.m_128457_("Remaining") : 0.0F;
    }

    public static boolean hasShield(LivingEntity entity) {
        return remaining(entity) > 0.0F;
    }

    /** Spends the shield on the damage and returns what breaks through; a spent shield is cleared. */
    public static float absorb(LivingEntity entity, float damage) {
        float remaining = remaining(entity);
        if (remaining <= 0.0F) {
            return damage;
        }
        if (damage < remaining) {
            shield(entity).m_128350_("Remaining", remaining - damage);
            return 0.0F;
        }
        clear(entity);
        return damage - remaining;
    }

    /** Takes the shield away, and its water from the clients. */
    public static void clear(LivingEntity entity) {
        if (entity.getPersistentData().m_128441_(KEY)) {
            entity.getPersistentData().m_128473_(KEY);
            show(entity, 0, 0);
        }
    }

    /** Clears a shield that has run out. */
    public static void tick(LivingEntity entity) {
        if (entity.getPersistentData().m_128441_(KEY) && !hasShield(entity)) {
            clear(entity);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        tick(entity);
        if (hasShield(entity)) {
            float through = absorb(entity, event.getAmount());
            if (through <= 0.0F) {
                event.setCanceled(true);
            } else {
                event.setAmount(through);
            }
        }
    }

    private static CompoundTag shield(LivingEntity entity) {
        return entity.getPersistentData().m_128469_(KEY);
    }

    /** Starts the water shield of the layers on the clients for the ticks, or with 0 stops it. */
    private static void show(LivingEntity entity, int layers, int ticks) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            SpellVfxPayloads.sendNear(level, entity.m_20182_(), new SpellVfxPayloads.Visual(level.m_46472_().m_135782_(),
                    SpellVfxPayloads.Kind.WATER_SHIELD, entity.m_19879_(), entity.m_20182_(), layers, ticks));
        }
    }
}
