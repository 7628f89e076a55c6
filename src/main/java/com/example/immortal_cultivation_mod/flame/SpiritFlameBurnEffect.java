/*
 * Mob effect that marks a special-flame burn, storing the flame kind's modelIndex as its amplifier
 * so kind() can map it back. ignite and refresh set the entity on fire and add this effect for 80
 * ticks, plus a 90-tick Qi fire burn. The effect ticks every game tick but deals the kind's damage
 * only when ready() allows. ready() shares one persistent timestamp with SpiritFlameBlock's
 * contact damage, so both sources together normally hit at most once per 20 ticks. While a kind is
 * present, incoming damage of the checked vanilla fire type is cancelled.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.client.flame.FlameBurnIcons;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 别火燃烧状态。每秒至多结算一次接触伤害，amplifier 记录火焰种类，
 * 供客户端选择对应图标。
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBurnEffect extends MobEffect implements BackportedEffectTick {
    /**
     * Key in the entity's persistent data that holds the game time of the last flame hit; contact
     * damage and effect ticks share it.
     */
    public static final String DAMAGE_TICK = "icmSpiritFlameContactTick";

    /** 注册客户端效果图标。 */
    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new FlameBurnIcons());
    }
    public SpiritFlameBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF5A32);
    }

    public static FlameKind kind(LivingEntity entity) {
        MobEffectInstance burn = entity.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get());
        if (burn == null) return null;
        // Only special kinds are matched, so an amplifier that matches no special kind's
        // modelIndex yields null. Callers treat null as no special burn.
        for (FlameKind kind : FlameKind.values()) {
            if (kind.special() && kind.modelIndex() == burn.m_19564_()) return kind;
        }
        return null;
    }

    public static void ignite(LivingEntity entity, FlameKind kind) {
        // Client calls and non-special kinds do nothing, which keeps the amplifier naming a
        // special kind.
        if (entity.m_9236_().f_46443_ || !kind.special()) return;
        refresh(entity, kind);
        // Stamping after refresh starts a new 20-tick window, so the effect tick cannot add a
        // second hit in the same second as the contact hit.
        entity.getPersistentData().m_128356_(
                DAMAGE_TICK, entity.m_9236_().m_46467_());
    }

    public static void refresh(LivingEntity entity, FlameKind kind) {
        GameApi.igniteForSeconds(entity, 4.0F);
        MobEffectInstance current = entity.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get());
        // An instance of the same kind with more than 60 ticks left is kept as is. Fire is still
        // renewed above, so continuous contact does not re-add the effect every tick.
        if (current != null && current.m_19564_() == kind.modelIndex()
                && current.m_19557_() > 60) {
            return;
        }
        // Removing the old instance first lets the new amplifier, and so a different kind, replace
        // it instead of going through the normal effect update.
        entity.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
        // The instance lasts 80 ticks with the kind's modelIndex as its amplifier; the flags turn
        // off ambient and particles but keep the icon.
        entity.m_7292_(new MobEffectInstance(ModEffects.SPIRIT_FLAME_BURN.get(),
                80, kind.modelIndex(), false, false, true));
        entity.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(),
                90, 0, false, false, false));
    }

    /** Limits flame damage to once per second (20 ticks) per entity. */
    public static boolean ready(LivingEntity entity) {
        long now = entity.m_9236_().m_46467_();
        CompoundTag data = entity.getPersistentData();
        long previous = data.m_128454_(DAMAGE_TICK);
        // For example, with previous at 100, now 115 is refused and now 120 passes and stamps 120.
        // A now earlier than previous also passes, and a missing key always passes.
        if (data.m_128441_(DAMAGE_TICK) && now >= previous && now - previous < 20L) return false;
        data.m_128356_(DAMAGE_TICK, now);
        return true;
    }

    /**
     * Asking for a tick on every game tick leaves the once-per-second pacing to ready().
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) { return true; }

    /** Damages a burning, vulnerable entity once per second with its flame kind's damage. */
    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_) return true;
        // Dead or non-burning entities, entities failing the other checks, and entities with the
        // checked vanilla effect return false without taking damage.
        if (!entity.m_6084_() || !entity.m_6060_() || entity.m_5825_() || entity.m_5833_()
                || (entity instanceof Player player && player.m_7500_())
                || entity.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        FlameKind kind = kind(entity);
        // Also returns false when the amplifier maps to no special kind.
        if (kind == null) return false;
        if (ready(entity)) {
            entity.m_6469_(entity.m_269291_().m_269387_(), kind.contactDamagePerSecond());
        }
        return true;
    }

    /** Cancels vanilla burning damage while a special flame burn is active. */
    @SubscribeEvent
    public static void preventDuplicateVanillaBurn(LivingIncomingDamageEvent event) {
        // Only the checked fire damage type is cancelled, and only while kind() finds a special
        // burn.
        if (event.getSource().m_276093_(DamageTypes.f_268468_)
                && kind(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }
}
