package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A player's Thoughts shield them from control. While they have any, a control effect is refused
 * and the pressure costs one Thought per twenty-tick interval, however many sources, amplifiers or
 * attackers share that interval; the pressure goes on costing one Thought each further interval
 * until the refused control would have run out. At zero Thoughts control takes hold and the player
 * is dazed by exhaustion; recovering Thoughts lifts what took hold, and its remaining time becomes
 * pressure again, the exhaustion daze aside.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ThoughtControlGuard {
    /** The mod's control effects; unlisted harmful effects count when their names say control. */
    public static final TagKey<MobEffect> CONTROL_EFFECTS = TagKey.m_203882_(Registries.MOB_EFFECT,
            new ResourceLocation("immortal_cultivation_mod", "thought_controls"));
    private static final long CHARGE_INTERVAL = 20L;
    private static final int EXHAUSTION_TICKS = 40;
    /** Slowness from this amplifier on takes away all movement speed. */
    private static final int IMMOBILIZING_SLOWNESS = 6;
    private static final List<String> CONTROL_WORDS = List.of("stun", "daze", "paraly", "silence",
            "freeze", "frozen", "immobil", "petrif", "root", "sleep", "seal", "bind");
    private static final Map<Player, Guard> GUARDS = new WeakHashMap<>();

    private static final class Guard {
        long chargedAt = -CHARGE_INTERVAL;
        long exhaustionEndsAt = Long.MIN_VALUE;
        /** When each source's refused control would have run out, by source. */
        final Map<String, Long> pressure = new HashMap<>();
    }

    private ThoughtControlGuard() {
    }

    private static synchronized Guard guard(Player player) {
        return GUARDS.computeIfAbsent(player, p -> new Guard());
    }

    private static long now(Player player) {
        return player.m_9236_().m_46467_();
    }

    public static boolean hasProtection(Player player) {
        return ModAttachments.getData(player).thoughts() > 0;
    }

    /**
     * Names of control, not of resistance or immunity to it.
     */
    public static boolean matchesControlName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return CONTROL_WORDS.stream().anyMatch(lower::contains)
                && !lower.contains("resist") && !lower.contains("immun");
    }

    static boolean isControl(MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();
        if (effect == MobEffects.f_19597_) {
            return instance.m_19564_() >= IMMOBILIZING_SLOWNESS;
        }
        if (ForgeRegistries.MOB_EFFECTS.getHolder(effect)
                .map(holder -> holder.m_203656_(CONTROL_EFFECTS)).orElse(false)) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return effect.getCategory() == MobEffectCategory.HARMFUL && id != null
                && matchesControlName(id.m_135815_());
    }

    private static String source(MobEffect effect) {
        return "effect/" + ForgeRegistries.MOB_EFFECTS.getKey(effect);
    }

    /**
     * See resistForDuration.
     */
    public static boolean resist(Player player, String key, Entity attacker, int duration) {
        return resistForDuration(player, key, attacker, duration);
    }

    /**
     * Resists a control of the given duration from the named source: false at zero Thoughts, when
     * it takes hold. Otherwise the control is refused, the current interval is charged if it is not
     * paid yet, and the source keeps pressing until its duration runs out. The attacker's strength
     * does not change the charge.
     */
    public static boolean resistForDuration(Player player, String key, Entity attacker, int duration) {
        if (!(player instanceof ServerPlayer serverPlayer) || !hasProtection(player)) {
            return false;
        }
        Guard guard = guard(player);
        long now = now(player);
        long endsAt = duration < 0 ? Long.MAX_VALUE : now + duration;
        guard.pressure.merge(key, endsAt, Math::max);
        charge(serverPlayer, guard, now);
        DaoGuidanceObservations.record(serverPlayer, "control_pressure");
        return true;
    }

    private static void charge(ServerPlayer player, Guard guard, long now) {
        if (now - guard.chargedAt >= CHARGE_INTERVAL) {
            guard.chargedAt = now;
            ServerEvents.adjustThoughts(player, -1);
        }
    }

    /**
     * Charges an interval while refused control still presses.
     */
    public static void tick(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !hasProtection(player)) {
            return;
        }
        Guard guard = guard(player);
        long now = now(player);
        guard.pressure.values().removeIf(endsAt -> endsAt <= now);
        if (!guard.pressure.isEmpty()) {
            charge(serverPlayer, guard, now);
        }
    }

    /**
     * The daze of a player whose Thoughts ran out. It is the player's own and never presses on
     * recovered Thoughts; a longer daze from elsewhere keeps its time.
     */
    public static void applyExhaustion(Player player) {
        guard(player).exhaustionEndsAt = now(player) + EXHAUSTION_TICKS;
        player.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), EXHAUSTION_TICKS));
    }

    /**
     * Lifts the control that took hold at zero Thoughts. Its remaining time presses from a fresh
     * interval on, so the recovered Thoughts are not charged at once.
     */
    public static void recover(Player player) {
        Guard guard = guard(player);
        long now = now(player);
        guard.chargedAt = now;
        for (MobEffectInstance instance : List.copyOf(player.m_21221_().values())) {
            if (!isControl(instance)) {
                continue;
            }
            long endsAt = instance.m_19557_() < 0 ? Long.MAX_VALUE : now + instance.m_19557_();
            boolean ownExhaustion = instance.m_19544_() == ModEffects.DAZE.get()
                    && endsAt <= guard.exhaustionEndsAt;
            if (!ownExhaustion) {
                guard.pressure.put(source(instance.m_19544_()), endsAt);
            }
            player.m_21195_(instance.m_19544_());
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (event.getEntity() instanceof ServerPlayer player && isControl(instance)
                && resistForDuration(player, source(instance.m_19544_()), null, instance.m_19557_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            tick(event.player);
        }
    }
}
