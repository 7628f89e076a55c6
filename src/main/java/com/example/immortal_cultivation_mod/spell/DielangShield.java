package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 叠浪护盾: a shield of stacked water layers on any living entity. Each activation raises one more
 * layer, up to three; a hit is taken by the outer layer first and goes through layer by layer, so
 * a layer falls once the damage has eaten through it, and only what is left over after the last
 * one reaches the holder. The shield lasts LIFETIME ticks from its last activation. Its clients
 * see the layers as the water shield until it breaks, ends or is cleared.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DielangShield {
    /**
     * The whole shield with one, two and three layers standing: the first layer holds 12, and each
     * further layer holds twice all beneath it (24, then 72), so the whole triples.
     */
    private static final float[] LAYERS = {12.0F, 36.0F, 108.0F};
    /** 30 seconds. */
    private static final int LIFETIME = 600;

    /** Kept on the server only, and not saved: a shield ends with the holder's removal. */
    private static final Map<LivingEntity, Shield> SHIELDS = new WeakHashMap<>();

    private DielangShield() {
    }

    /**
     * Raises the next layer on the layers still standing and fills them all: from none or one
     * standing layer to 36 with two, and so on; at three layers it refills the 108.
     */
    public static void activateNext(LivingEntity entity) {
        int layers = Math.min(LAYERS.length, layers(remaining(entity)) + 1);
        SHIELDS.put(entity, new Shield(LAYERS[layers - 1], entity.m_9236_().m_46467_() + LIFETIME));
        show(entity, layers, LIFETIME);
    }

    /** What is left of the shield; 0 without one. */
    public static float remaining(LivingEntity entity) {
        Shield shield = SHIELDS.get(entity);
        return shield == null ? 0.0F : shield.amount;
    }

    public static boolean hasShield(LivingEntity entity) {
        return remaining(entity) > 0.0F;
    }

    /**
     * Takes the damage into the shield and returns what passes through it; a shield broken through
     * is gone.
     */
    public static float absorb(LivingEntity entity, float damage) {
        Shield shield = SHIELDS.get(entity);
        if (shield == null || !(damage > 0.0F)) {
            return damage;
        }
        if (damage < shield.amount) {
            shield.amount -= damage;
            return 0.0F;
        }
        clear(entity);
        return damage - shield.amount;
    }

    /** Ends the shield once its time is up or its holder is dead. */
    public static void tick(LivingEntity entity) {
        Shield shield = SHIELDS.get(entity);
        if (shield != null && (!entity.m_6084_() || entity.m_9236_().m_46467_() >= shield.expiresAt)) {
            clear(entity);
        }
    }

    /** Takes the shield away, and its water from the clients. */
    public static void clear(LivingEntity entity) {
        if (SHIELDS.remove(entity) != null) {
            show(entity, 0, 0);
        }
    }

    /**
     * Every hit on a shielded holder goes through the shield first. It runs after the handlers
     * that change a hit's damage, so the shield takes the hit as it lands; a shield whose time is
     * up is ended first, for holders that do not tick it themselves.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        tick(entity);
        if (hasShield(entity)) {
            event.setAmount(absorb(entity, event.getAmount()));
        }
    }

    /** The layers standing while this much of the shield is left. */
    private static int layers(float amount) {
        int layers = 0;
        while (layers < LAYERS.length && amount > (layers == 0 ? 0.0F : LAYERS[layers - 1])) {
            layers++;
        }
        return layers;
    }

    /** Starts the water shield of the layers on the clients for the ticks, or with 0 stops it. */
    private static void show(LivingEntity entity, int layers, int ticks) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            SpellVfxPayloads.sendNear(level, entity.m_20182_(), new SpellVfxPayloads.Visual(level.m_46472_().m_135782_(),
                    SpellVfxPayloads.Kind.WATER_SHIELD, entity.m_19879_(), entity.m_20182_(), layers, ticks));
        }
    }

    private static final class Shield {
        private float amount;
        private final long expiresAt;

        private Shield(float amount, long expiresAt) {
            this.amount = amount;
            this.expiresAt = expiresAt;
        }
    }
}
