/*
 * Forge game tests that pin down how the Thought count shields a player from control. Each test
 * builds a survival fake player with a set Thought count, applies mod, vanilla, foreign or native
 * control, then checks the Thought count, the installed effects, and the spellcasting and posture
 * locks. The asserted rule is that positive Thoughts reject control for one fixed Thought charge
 * per twenty-tick interval, shared by every source. At zero Thoughts control installs, and
 * recovery through ServerEvents.adjustThoughts lifts it at once. Timed checks call
 * ThoughtControlGuard.tick from scheduled callbacks, so the results depend on which tick each
 * callback runs at.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ThoughtControlGameTests {
    /**
     * Register for effects that exist only for these tests; it is attached to a bus only when game
     * tests are enabled.
     */
    private static final DeferredRegister<MobEffect> TEST_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "immortal_cultivation_mod");
    /**
     * A harmful effect this mod does not list as control, used to show that foreign stuns still
     * reach the generic effect path.
     */
    private static final RegistryObject<MobEffect> EXTERNAL_STUN =
            TEST_EFFECTS.register("backport_test_external_stun", ExternalStunEffect::new);

    /**
     * Must be given the mod event bus during setup so EXTERNAL_STUN is registered before any test
     * calls get(); outside game-test runs the register is never attached.
     */
    public static void registerFixtures(IEventBus bus) {
        if (ForgeGameTestHooks.isGametestEnabled()) TEST_EFFECTS.register(bus);
    }

    /**
     * Each call makes a new fake player with a random profile id, so players in one test never
     * share attachment data.
     */
    private static FakePlayer player(GameTestHelper h, int thoughts) {
        FakePlayer player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "thought-test"));
        player.m_143403_(GameType.SURVIVAL);
        // The attachment record is not changed in place: withThoughts yields a new value that has
        // to be written back with setData.
        ModAttachments.setData(player, ModAttachments.getData(player).withThoughts(thoughts));
        return player;
    }
    private static int thoughts(FakePlayer player) { return ModAttachments.getData(player).thoughts(); }

    /**
     * The longer timeout leaves room for the callback scheduled at tick 20.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void sharedControlPressureMustEmptyThoughtsBeforeLockingActions(GameTestHelper h) {
        // Two Thoughts: the first interval's charge takes one, and the tick at 20 takes the other,
        // reaching zero.
        FakePlayer p = player(h, 2);
        MobEffect[] controls = {ModEffects.DAZE.get(), ModEffects.DINGSHEN.get(), ModEffects.FROZEN.get()};
        // Three different controls in the same interval: each must be rejected while Thoughts are
        // positive, and the spell lock must stay off.
        for (MobEffect effect : controls) {
            h.m_246336_(!p.m_7292_(new MobEffectInstance(effect, 100)), "A resisted control effect is not installed");
            h.m_246336_(!p.m_21023_(effect) && !CombatStateManager.isSpellcastingBlocked(p),
                    "Positive Thoughts keep actions usable");
        }
        // Worked count: 2 Thoughts minus one shared charge for all three effects leaves 1, not -1.
        h.m_246336_(thoughts(p) == 1, "Different controls in one interval share a single Thought charge");
        h.m_177306_(20L, () -> {
            // Twenty ticks after the first charge the next interval opens, so the tick spends the
            // last Thought.
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 0, "Sustained pressure spends the next Thought after twenty ticks");
            // With Thoughts at zero the guard lets control through, so FROZEN_QI installs and the
            // spellcasting lock engages.
            h.m_246336_(p.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 100)),
                    "Incoming control applies after Thoughts reach zero");
            h.m_246336_(p.m_21023_(ModEffects.FROZEN_QI.get()) && CombatStateManager.isSpellcastingBlocked(p),
                    "Zero Thoughts permits the original spell lock");
            // The fake player is removed before the test succeeds, so it does not linger in the
            // test level.
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void vanillaImmobilizationIsGuardedButOrdinaryDebuffsAreNot(GameTestHelper h) {
        // Starting at 100 makes any single charge show as exactly 99.
        FakePlayer p = player(h, 100);
        // A damaging effect and a slowing effect at amplifier 0 are both outside the guard and
        // must not charge.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0));
        h.m_246336_(thoughts(p) == 100 && p.m_21023_(MobEffects.f_19614_),
                "Damage and ordinary slowing effects are unaffected");
        // The low-amplifier slowdown is removed first, so the next application is judged on its
        // own.
        p.m_21195_(MobEffects.f_19597_);
        // The same slowing effect at amplifier 10 counts as immobilising, so it is rejected for
        // one Thought.
        h.m_246336_(!p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 10)),
                "Vanilla immobilizing modifiers are intercepted");
        // Movement speed staying above zero shows that the rejected effect left no speed modifier
        // behind.
        h.m_246336_(thoughts(p) == 99 && p.m_21133_(Attributes.f_22279_) > 0.0,
                "The rejected freeze cannot install its zero-speed modifier");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void auraRefreshesChargeAtMostOncePerSecond(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // One hundred DAZE applications in one tick: only the first charges, and the rest fall
        // inside the interval that is already paid for.
        for (int i = 0; i < 100; i++) p.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 40));
        h.m_246336_(thoughts(p) == 99, "One hundred aura refreshes consume a single Thought");
        // Querying and fetching the effect must not touch the Thought count.
        for (int i = 0; i < 100; i++) {
            p.m_21023_(ModEffects.DAZE.get());
            p.m_21124_(ModEffects.DAZE.get());
        }
        h.m_246336_(thoughts(p) == 99, "Effect reads never charge Thoughts");
        // Tick 21 is past the twenty-tick interval, so the tick charges once (99 to 98), and the
        // refresh in the same tick reuses that charge.
        h.m_177306_(21L, () -> {
            ThoughtControlGuard.tick(p);
            p.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 40));
            h.m_246336_(thoughts(p) == 98 && !p.m_21023_(ModEffects.DAZE.get()),
                    "Tick and aura refresh share the next single-Thought interval");
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void forcedEffectsAndThoughtRecoveryRespectTheSameGate(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // A forced application with no source still passes through the guard, so it is rejected
        // for one Thought.
        p.m_147215_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 100), null);
        h.m_246336_(thoughts(p) == 99 && !p.m_21023_(ModEffects.DINGSHEN.get()),
                "Forced effects cannot bypass the fixed one-Thought guard");
        // Thoughts are set straight to zero to get around the guard and obtain a really installed
        // effect.
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(0));
        p.m_147215_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 100), null);
        h.m_246336_(p.m_21023_(ModEffects.DINGSHEN.get()), "At zero the original effect really exists");
        // Recovering one Thought must remove the installed control from the active effect map
        // without spending the Thought just gained.
        ServerEvents.adjustThoughts(p, 1);
        h.m_246336_(thoughts(p) == 1 && !p.m_21023_(ModEffects.DINGSHEN.get())
                        && !p.m_21221_().containsKey(ModEffects.DINGSHEN.get()),
                "Recovery releases existing effects and keeps the recovered Thought");
        h.m_177412_();
    }

    /**
     * Carries no behaviour of its own; the test expects the guard to recognise it through its
     * effect class alone, as the assertion message states.
     */
    private static final class ExternalStunEffect extends MobEffect {
        ExternalStunEffect() {
            super(MobEffectCategory.HARMFUL, 0x555555);
        }
    }

    @GameTest(m_177046_ = "fate_test")
    public static void unlistedExternalStunUsesTheGenericEffectPath(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // Wraps the registered fixture in a direct holder so it can be checked against the
        // CONTROL_EFFECTS tag.
        Holder<MobEffect> external = Holder.m_205709_(EXTERNAL_STUN.get());
        // The fixture is absent from the tag, so any rejection must come from the generic path.
        h.m_246336_(!external.m_203656_(ThoughtControlGuard.CONTROL_EFFECTS),
                "Fixture is not explicitly listed by this mod");
        h.m_246336_(!p.m_7292_(new MobEffectInstance(external.m_203334_(), 100)),
                "An unlisted foreign stun is identified by its effect class");
        h.m_246336_(thoughts(p) == 99 && !p.m_21023_(external.m_203334_()),
                "External control drains one Thought without blocking input");
        // Name matching must accept control words such as paralysis and silenced, but must reject
        // a resistance buff name.
        h.m_246336_(ThoughtControlGuard.matchesControlName("deep_paralysis")
                        && ThoughtControlGuard.matchesControlName("magic_silenced")
                        && !ThoughtControlGuard.matchesControlName("frost_resistance"),
                "External names recognize control, not resistance buffs");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void naturalImmunityDoesNotLoseThoughts(GameTestHelper h) {
        // The override returns false for every effect, which the assertion treats as natural
        // immunity rejecting the effect before the guard can charge.
        FakePlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "immune-test")) {
            @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
        };
        // Thoughts are set directly here because this player is built without the player helper.
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(100));
        h.m_246336_(!p.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 100))
                        && thoughts(p) == 100,
                "An attack already rejected by natural immunity cannot spend the shield");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void nativePostureAndRepelCannotSkipThoughts(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // Posture damage is dealt inside combat and is large enough to exhaust posture outright.
        CombatStateManager.enterCombat(p);
        CombatStateManager.damagePosture(p, 100_000f);
        // The guard spends one Thought and keeps posture intact instead of letting it break.
        h.m_246336_(thoughts(p) == 99 && !CombatStateManager.isPostureBroken(p),
                "Posture exhaustion spends one Thought before movement can lock");
        // A repel stun in the same interval must neither charge again nor write its stun-until
        // timer to persistent data.
        UndeadControl.stunFromRepel(p, 20);
        h.m_246336_(thoughts(p) == 99 && !p.getPersistentData().m_128441_("icmRepelStunUntil"),
                "Repel stun shares the same interval without an extra charge or installed timer");
        // At zero Thoughts the same damage really breaks posture; the adjustThoughts call below
        // must then clear the break.
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(0));
        CombatStateManager.damagePosture(p, 100_000f);
        h.m_246336_(CombatStateManager.isPostureBroken(p), "A real posture lock works when Thoughts are empty");
        ServerEvents.adjustThoughts(p, 1);
        h.m_246336_(!CombatStateManager.isPostureBroken(p), "Recovery immediately lifts the native movement lock");
        // Clears combat state so it does not carry into later tests.
        CombatStateManager.clear(p);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void spiritSealDoesNotInstallItsSideEffectsWhenResisted(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // The player seals itself; because the seal is resisted, neither the effect nor the
        // persistent active flag may be set.
        SpiritSealSystem.apply(p, p);
        h.m_246336_(thoughts(p) == 99 && !p.m_21023_(ModEffects.SPIRIT_SEAL.get())
                        && !p.getPersistentData().m_128471_("immortal_cultivation_mod:spirit_seal_active"),
                "Resisting a seal also prevents its independent activation/interrupt path");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void mixedSourcesAmplifiersAndAttackStatsShareOneFixedCharge(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // Two attackers with large mental stats, paired below with different amplifiers, show that
        // attacker strength never raises the charge.
        FakePlayer first = player(h, 100);
        FakePlayer second = player(h, 100);
        ModAttachments.setData(first, ModAttachments.getData(first).debugAdjustStat("mental", 10_000));
        ModAttachments.setData(second, ModAttachments.getData(second).debugAdjustStat("mental", 5_000));
        // Confirms that the stat change reached the Thought Damage bonus, so the fixture attacker
        // really is strong.
        h.m_246336_(ThoughtDamageHelper.bonus(first) == 10_000,
                "Fixture attacker really has a large Thought Damage bonus");
        h.m_246336_(!p.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 60, 9), first),
                "Strong amplified control is resisted");
        for (MobEffect effect : List.of(ModEffects.DINGSHEN.get(), ModEffects.FROZEN.get(),
                ModEffects.FROZEN_QI.get())) {
            h.m_246336_(!p.m_147207_(new MobEffectInstance(effect, 60, 10), second),
                    "Other attackers and controls remain resisted");
        }
        // A foreign stun forced at amplifier 20 with a source, still inside the same interval.
        p.m_147215_(new MobEffectInstance(EXTERNAL_STUN.get(), 60, 20), second);
        for (int i = 0; i < 12; i++) {
            // Twelve direct resist calls with distinct source ids, alternating attackers and
            // Integer.MAX_VALUE as the last argument must all succeed without an extra charge.
            h.m_246336_(ThoughtControlGuard.resist(p, "test/input/" + i, i % 2 == 0 ? first : second,
                    Integer.MAX_VALUE), "Different compatibility and input sources use the same protection budget");
        }
        CombatStateManager.enterCombat(p);
        CombatStateManager.damagePosture(p, 100_000f);
        UndeadControl.stunFromRepel(p, 60);
        // Everything since the first resisted DAZE shares one charge: 100 to 99.
        h.m_246336_(thoughts(p) == 99 && !CombatStateManager.isSpellcastingBlocked(p)
                        && !CombatStateManager.isPostureBroken(p),
                "Amplifiers, attack bonuses, native locks and many source IDs cannot multiply the single Thought charge");
        h.m_177306_(20L, () -> {
            // The tick at 20 opens the next interval and charges once; the new attacker's timed
            // resist and the forced refresh reuse it, ending at 98.
            ThoughtControlGuard.tick(p);
            h.m_246336_(ThoughtControlGuard.resistForDuration(p, "test/new_attacker", second, 30),
                    "Another sustained source still shares the current interval");
            p.m_147215_(new MobEffectInstance(ModEffects.DAZE.get(), 30, 30), first);
            for (int i = 0; i < 100; i++) {
                p.m_21023_(ModEffects.DAZE.get());
                p.m_21124_(ModEffects.DAZE.get());
            }
            h.m_246336_(thoughts(p) == 98,
                    "Tick, new attackers, forced refresh and effect reads consume only one additional Thought");
            CombatStateManager.clear(p);
            p.m_146870_(); first.m_146870_(); second.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 80)
    public static void oneRejectedEffectDrainsEachSecondUntilItsOriginalExpiry(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        // A 45-tick DINGSHEN is rejected at tick 0 for one Thought, but its duration keeps
        // counting as pressure.
        h.m_246336_(!p.m_7292_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 45))
                        && thoughts(p) == 99,
                "A single rejected effect immediately consumes one Thought without being installed");
        // Tick 19 is still inside the first interval, so there is no charge.
        h.m_177306_(19L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 99,
                    "Sustained control cannot drain again before twenty ticks");
        });
        // Tick 20 starts the second interval while the 45-tick duration is still running: 99 to
        // 98, with the effect still not installed.
        h.m_177306_(20L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 98 && !p.m_21023_(ModEffects.DINGSHEN.get()),
                    "The rejected effect drains once at its first full second without refresh");
        });
        // Tick 39 is inside the second interval, so the count stays at 98.
        h.m_177306_(39L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 98, "Intermediate ticks cannot add extra charges");
        });
        // Tick 40 is below the 45-tick expiry, so pressure is still live: 98 to 97.
        h.m_177306_(40L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 97,
                    "The still-active original duration drains once at the next second");
        });
        // Tick 45 reaches the original expiry, so there is no charge.
        h.m_177306_(45L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 97, "Pressure stops at the rejected effect's original expiry");
        });
        // Tick 60 would open a new interval, but the pressure has expired: the count stays at 97
        // and no effect appears.
        h.m_177306_(60L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 97 && !p.m_21221_().containsKey(ModEffects.DINGSHEN.get()),
                    "Expired hidden pressure neither drains later nor creates a stale control lock");
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 80)
    public static void recoveryLiftsLockImmediatelyAndRetainsItsRemainingPressureDuration(
            GameTestHelper h
    ) {
        // Starting empty lets the control install for real at tick 0.
        FakePlayer p = player(h, 0);
        p.m_147215_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 45), null);
        h.m_246336_(p.m_21023_(ModEffects.DINGSHEN.get()),
                "The existing control can apply while Thoughts are empty");
        // Recovery to 3 removes the effect and keeps all three Thoughts; the rest of the 45-tick
        // duration carries on as pressure.
        ServerEvents.adjustThoughts(p, 3);
        h.m_246336_(thoughts(p) == 3 && !p.m_21023_(ModEffects.DINGSHEN.get()),
                "Recovery removes the installed control without spending the recovered Thoughts immediately");
        // Tick 19 is still inside the interval that recovery started, so the count stays at 3.
        h.m_177306_(19L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 3,
                    "Recovered control pressure waits for its next full interval");
        });
        // Trace: 3 to 2 at tick 20, then 2 to 1 at tick 40; tick 60 is past the 45-tick expiry, so
        // 1 remains.
        h.m_177306_(20L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 2,
                    "Remaining control duration resumes fixed one-Thought pressure after twenty ticks");
        });
        h.m_177306_(40L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Recovered Thoughts preserve usable actions while the next interval drains one");
        });
        // After expiry the final recovered Thought must stay, and no DINGSHEN entry may remain.
        h.m_177306_(60L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1
                            && !p.m_21221_().containsKey(ModEffects.DINGSHEN.get()),
                    "Removed control pressure expires normally instead of consuming the final recovered Thought forever");
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void exhaustionDazeDoesNotBecomeNewControlPressureAfterRecovery(
            GameTestHelper h
    ) {
        // Adjusting by zero while already at zero triggers the exhaustion path, which installs
        // DAZE.
        FakePlayer p = player(h, 0);
        ServerEvents.adjustThoughts(p, 0);
        h.m_246336_(p.m_21023_(ModEffects.DAZE.get()),
                "Thought exhaustion still installs its normal daze");
        // Recovering one Thought lifts the exhaustion daze and keeps that Thought.
        ServerEvents.adjustThoughts(p, 1);
        h.m_246336_(thoughts(p) == 1 && !p.m_21023_(ModEffects.DAZE.get()),
                "Recovery immediately lifts exhaustion daze and preserves the recovered Thought");
        // The exhaustion daze is the player's own, so the tick at 20 must not treat it as external
        // pressure.
        h.m_177306_(20L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Own exhaustion cannot masquerade as external pressure and spend the recovered Thought again");
        });
        // By tick 40 no DAZE entry remains, so exhaustion has not restarted itself.
        h.m_177306_(40L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1 && !p.m_21221_().containsKey(ModEffects.DAZE.get()),
                    "Exhaustion alone cannot create a repeating zero-Thought daze loop");
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 80)
    public static void nativeControlAppliedAtZeroKeepsOnlyItsRemainingTimedPressure(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 0);
        // The repel stun at zero Thoughts writes a stun-until game time later than the current
        // game time into persistent data.
        UndeadControl.stunFromRepel(p, 45);
        h.m_246336_(thoughts(p) == 0
                        && p.getPersistentData().m_128454_("icmRepelStunUntil")
                                > p.m_9236_().m_46467_(),
                "Timed native restraint applies normally at zero Thoughts");
        // Recovery to 3 restores protection and lifts the spell lock at once; the remaining stun
        // time drains later.
        ServerEvents.adjustThoughts(p, 3);
        h.m_246336_(thoughts(p) == 3 && ThoughtControlGuard.hasProtection(p)
                        && !CombatStateManager.isSpellcastingBlocked(p),
                "Recovery restores usable controls without immediately spending recovered Thoughts");
        // Trace: 3 to 2 at tick 20, then 2 to 1 at tick 40; tick 45 is the expiry, so ticks 45 and
        // 60 leave 1.
        h.m_177306_(20L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 2,
                    "Native restraint remembered at zero drains one after recovery's full interval");
        });
        h.m_177306_(40L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1 && ThoughtControlGuard.hasProtection(p),
                    "Remaining native pressure drains once per second without reinstalling a lock");
        });
        h.m_177306_(45L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1,
                    "Native pressure stops at its original expiry");
        });
        h.m_177306_(60L, () -> {
            ThoughtControlGuard.tick(p);
            h.m_246336_(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Expired native restraint cannot keep charging recovered Thoughts");
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void shortExternalDazeCannotInheritExhaustionDurationButLongDazeStillDrains(
            GameTestHelper h
    ) {
        // First case: exhaustion is applied first, then a one-tick DAZE, then recovery.
        FakePlayer alreadyEmpty = player(h, 0);
        ThoughtControlGuard.applyExhaustion(alreadyEmpty);
        alreadyEmpty.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 1));
        ServerEvents.adjustThoughts(alreadyEmpty, 1);

        // Second case: a one-tick DAZE takes the last Thought (1 to 0), which nests the exhaustion
        // daze.
        FakePlayer exhaustedByHit = player(h, 1);
        exhaustedByHit.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 1));
        h.m_246336_(thoughts(exhaustedByHit) == 0
                        && exhaustedByHit.m_21023_(ModEffects.DAZE.get()),
                "A short external daze exhausting the last Thought triggers normal nested exhaustion daze");
        ServerEvents.adjustThoughts(exhaustedByHit, 1);

        // Third case: a 100-tick external DAZE over exhaustion keeps its own 100-tick duration.
        FakePlayer longerExternal = player(h, 0);
        ThoughtControlGuard.applyExhaustion(longerExternal);
        longerExternal.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 100));
        h.m_246336_(longerExternal.m_21124_(ModEffects.DAZE.get()).m_19557_() == 100,
                "Long external daze retains its actual duration over the shorter exhaustion effect");
        ServerEvents.adjustThoughts(longerExternal, 3);
        // All three recoveries must keep their Thoughts and remove every DAZE variant at once.
        h.m_246336_(thoughts(alreadyEmpty) == 1
                        && thoughts(exhaustedByHit) == 1
                        && thoughts(longerExternal) == 3
                        && !alreadyEmpty.m_21023_(ModEffects.DAZE.get())
                        && !exhaustedByHit.m_21023_(ModEffects.DAZE.get())
                        && !longerExternal.m_21023_(ModEffects.DAZE.get()),
                "Recovery lifts all daze variants immediately without a fresh Thought charge");
        // At tick 20 only the long daze still has pressure left, so it goes 3 to 2 while the short
        // cases stay at 1.
        h.m_177306_(20L, () -> {
            ThoughtControlGuard.tick(alreadyEmpty);
            ThoughtControlGuard.tick(exhaustedByHit);
            ThoughtControlGuard.tick(longerExternal);
            h.m_246336_(thoughts(alreadyEmpty) == 1 && thoughts(exhaustedByHit) == 1,
                    "One-tick incoming daze cannot acquire the exhaustion effect's forty-tick pressure");
            h.m_246336_(thoughts(longerExternal) == 2,
                    "Exhaustion provenance cannot suppress a genuinely longer external daze's pressure");
        });
        // At tick 40 the long daze drains again (2 to 1), and the short cases stay at 1.
        h.m_177306_(40L, () -> {
            ThoughtControlGuard.tick(alreadyEmpty);
            ThoughtControlGuard.tick(exhaustedByHit);
            ThoughtControlGuard.tick(longerExternal);
            h.m_246336_(thoughts(alreadyEmpty) == 1
                            && thoughts(exhaustedByHit) == 1
                            && thoughts(longerExternal) == 1,
                    "Short daze stays expired while real longer external pressure retains the fixed interval");
            alreadyEmpty.m_146870_(); exhaustedByHit.m_146870_(); longerExternal.m_146870_();
            h.m_177412_();
        });
    }
}
