package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's combat state: in combat for ten seconds after entering it, a posture pool that hits
 * wear down, and the locks on movement and spells. When posture runs out a Thought is spent to
 * hold it; at zero Thoughts it breaks, and the player can neither move freely nor cast until a
 * Thought returns or the break runs out. An interrupted spell preparation locks casting for a
 * second.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatStateManager {
    private static final int COMBAT_TICKS = 200;
    private static final float MAX_POSTURE = 100.0F;
    private static final int POSTURE_BREAK_TICKS = 60;
    private static final int SPELL_LOCK_TICKS = 20;
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    /** Takes all movement speed while the posture is broken. */
    private static final ResourceLocation POSTURE_LOCK_ID =
            new ResourceLocation("immortal_cultivation_mod", "posture_lock");

    private static final class State {
        long combatUntil;
        float posture = MAX_POSTURE;
        long postureBrokenUntil;
        long spellLockedUntil;
    }

    private CombatStateManager() {
    }

    private static synchronized State state(Player player) {
        return STATES.computeIfAbsent(player, key -> new State());
    }

    private static long now(Player player) {
        return player.m_9236_().m_46467_();
    }

    public static void enterCombat(Player player) {
        state(player).combatUntil = now(player) + COMBAT_TICKS;
    }

    public static boolean inCombat(Player player) {
        return state(player).combatUntil > now(player);
    }

    /** Wears posture; spent, it costs a Thought, or breaks when none is left. */
    public static void damagePosture(Player player, float amount) {
        State state = state(player);
        enterCombat(player);
        state.posture -= amount;
        if (state.posture > 0.0F) {
            return;
        }
        state.posture = MAX_POSTURE;
        if (!ThoughtControlGuard.resistForDuration(player, "posture", null, POSTURE_BREAK_TICKS)) {
            state.postureBrokenUntil = now(player) + POSTURE_BREAK_TICKS;
        }
    }

    /** Broken only while no Thought has come back. */
    public static boolean isPostureBroken(Player player) {
        return state(player).postureBrokenUntil > now(player) && ModAttachments.getData(player).thoughts() == 0;
    }

    /**
     * Lifts a broken posture when Thoughts come back; the rest of the break presses on as refused
     * control. Called after ThoughtControlGuard.recover, so the lift costs no Thought.
     */
    public static void liftPostureBreak(Player player) {
        State state = state(player);
        long remaining = state.postureBrokenUntil - now(player);
        state.postureBrokenUntil = 0L;
        if (remaining > 0L) {
            ThoughtControlGuard.resistForDuration(player, "posture", null, (int) remaining);
        }
    }

    /**
     * A broken posture, a repel stun, a control effect that took hold (the spirit seal only makes
     * spells dearer), or an interrupted preparation.
     */
    public static boolean isSpellcastingBlocked(Player player) {
        if (isPostureBroken(player) || UndeadControl.isRepelStunned(player)
                || state(player).spellLockedUntil > now(player)) {
            return true;
        }
        for (MobEffectInstance effect : player.m_21220_()) {
            if (ThoughtControlGuard.isControl(effect) && effect.m_19544_() != ModEffects.SPIRIT_SEAL.get()) {
                return true;
            }
        }
        return false;
    }

    public static void interruptSpellPreparation(ServerPlayer player) {
        state(player).spellLockedUntil = now(player) + SPELL_LOCK_TICKS;
    }

    public static synchronized void clear(Player player) {
        STATES.remove(player);
    }

    /** A player who is hit, or hits, is in combat; an attacker's hit wears posture by its damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            enterCombat(player);
            if (event.getSource().m_7639_() != null) {
                damagePosture(player, event.getAmount());
            }
        }
        if (event.getSource().m_7639_() instanceof Player attacker) {
            enterCombat(attacker);
        }
    }

    /** Out of combat, posture comes back in full. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!inCombat(event.player)) {
            state(event.player).posture = MAX_POSTURE;
        }
        AttributeInstance speed = event.player.m_21051_(Attributes.f_22279_);
        boolean locked = isPostureBroken(event.player);
        if (locked != AttributeBridge.hasModifier(speed, POSTURE_LOCK_ID)) {
            if (locked) {
                speed.m_22118_(AttributeBridge.modifier(POSTURE_LOCK_ID, -1.0D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            } else {
                AttributeBridge.removeModifier(speed, POSTURE_LOCK_ID);
            }
        }
    }
}
