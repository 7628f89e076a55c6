/*
 * Tests ThoughtControlGuard on players that are built fresh and never added to the level, so the
 * test moves them forward by itself. player(n) stores n Thoughts in the mod attachment, thoughts
 * reads them back, and advance runs the server loop to move game time. After advancing, the
 * player's own tick or ThoughtControlGuard.tick lets the guard act at the new time. While Thoughts
 * remain, control is refused and paid for at one Thought an interval; at zero it takes hold.
 */
package com.example.immortal_cultivation_mod.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ControlEffect;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * Each test checks one rule of the guard: the paced charge, recovery against remaining pressure,
 * and which effects count as control.
 */
class ThoughtControlGuardTest {
    /**
     * This is the shared host; these tests use only its server and level.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerPlayer player(int thoughts) {
        ServerPlayer player = new ServerPlayer(HOST.server, HOST.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "thinker"));
        // The Thoughts are written through the attachment's withThoughts and setData, the same
        // store that thoughts() reads back.
        ModAttachments.setData(player, ModAttachments.getData(player).withThoughts(thoughts));
        return player;
    }

    private static int thoughts(ServerPlayer player) {
        return ModAttachments.getData(player).thoughts();
    }

    /**
     * Each call runs the server's task loop once; the test treats one call as one tick.
     */
    private static void advance(int ticks) {
        for (int i = 0; i < ticks; i++) {
            HOST.server.m_5705_(() -> true);
        }
    }

    @Test
    void thoughtsRefuseControlOneChargeAnIntervalUntilTheyRunOut() {
        // Three different control effects are offered to a player with 2 Thoughts. All three are
        // refused and none takes hold, yet only one Thought is spent (2 to 1), because they fall
        // in the same interval.
        ServerPlayer player = player(2);
        for (MobEffect control : new MobEffect[]{ModEffects.DAZE.get(), ModEffects.DINGSHEN.get(),
                ModEffects.FROZEN.get()}) {
            assertFalse(player.m_7292_(new MobEffectInstance(control, 100)));
            assertFalse(player.m_21023_(control));
        }
        assertEquals(1, thoughts(player));

        // After 19 ticks the player's tick still leaves 1 Thought. The 20th tick spends the last
        // one, which makes the interval 20 ticks.
        advance(19);
        player.m_8119_();
        assertEquals(1, thoughts(player));
        advance(1);
        player.m_8119_();
        assertEquals(0, thoughts(player));
        // Reaching zero applies a daze of the guard's own, and from then on control such as frozen
        // Qi is accepted.
        assertTrue(player.m_21023_(ModEffects.DAZE.get()), "exhaustion dazes");
        assertTrue(player.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 100)));
    }

    @Test
    void recoveryLiftsControlWhoseRemainingTimeStillPressesButNotOwnExhaustion() {
        // Three players at zero Thoughts reach recovery with different pressure. frozen carries a
        // 45-tick frozen Qi. exhausted had its 1-tick daze refused for its only Thought. longDazed
        // carries a 100-tick daze on top of its own exhaustion.
        ServerPlayer frozen = player(0);
        frozen.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 45));
        ServerPlayer exhausted = player(1);
        exhausted.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 1));
        ServerPlayer longDazed = player(0);
        ThoughtControlGuard.applyExhaustion(longDazed);
        longDazed.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 100));
        assertEquals(0, thoughts(exhausted));

        for (ServerPlayer player : new ServerPlayer[]{frozen, exhausted, longDazed}) {
            // Adding 3 to each player at zero gives 3 Thoughts and strips every active effect.
            ServerEvents.adjustThoughts(player, 3);
            assertEquals(3, thoughts(player));
            assertTrue(player.m_21221_().isEmpty());
        }
        // At 20 ticks, frozen's 45-tick control and longDazed's 100-tick daze still press and cost
        // a Thought each (3 to 2). exhausted's refused daze had only 1 tick, so it costs nothing
        // and stays at 3.
        advance(20);
        for (ServerPlayer player : new ServerPlayer[]{frozen, exhausted, longDazed}) {
            ThoughtControlGuard.tick(player);
        }
        assertEquals(2, thoughts(frozen));
        assertEquals(3, thoughts(exhausted));
        assertEquals(2, thoughts(longDazed));
        // At 60 ticks frozen's 45 ticks are over, so the guard takes nothing more.
        advance(40);
        ThoughtControlGuard.tick(frozen);
        assertEquals(2, thoughts(frozen), "pressure ends when the control would have");
    }

    @Test
    void controlIsTheListedEffectsImmobilizingSlownessAndHarmfulEffectsNamedForControl() {
        ServerPlayer player = player(100);
        // Slowness at amplifier 0 is accepted as an ordinary debuff and then removed. At amplifier
        // 10 it is refused, and 1 of the 100 Thoughts is spent.
        assertTrue(player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0)));
        player.m_21195_(MobEffects.f_19597_);
        assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 10)));
        assertEquals(99, thoughts(player));

        // A ControlEffect registered under another mod's namespace is still refused as control.
        MobEffect stun = new ControlEffect(0x555555);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("other_mod", "deep_paralysis"), stun);
        assertFalse(player.m_7292_(new MobEffectInstance(stun, 100)));
        // Control can also be recognised by name alone: a name like magic_silenced matches, while
        // frost_resistance does not.
        assertTrue(ThoughtControlGuard.matchesControlName("magic_silenced"));
        assertFalse(ThoughtControlGuard.matchesControlName("frost_resistance"));
    }
}
