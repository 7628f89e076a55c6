/*
 * Tests how Thoughts guard the host's player against control and how the spirit seal taxes spells.
 * player(n) resets the shared HOST.player to early Foundation with 1000 Qi, n Thoughts and cleared
 * combat state. freshPlayer builds an unlisted player that the test ticks itself. cast spends
 * spell Qi through ServerEvents, and it returns false when a spell is blocked. Time moves by
 * running the server loop. The last test registers the fixture effect on a private bus before
 * running fourteen game tests.
 */
package com.example.immortal_cultivation_mod.combat;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/**
 * The host's player under control: hits wear posture and cost a Thought before it breaks, control
 * that took hold blocks spells until a Thought returns, and the spirit seal makes spells dearer until
 * a large spend breaks it; the first commit's game tests check the shared one-Thought interval.
 */
class ThoughtControlTest {
    /**
     * This host is shared by all tests in the class, so player(n) must reset everything a test
     * depends on.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** The host's player at early Foundation (1,000 max Qi), full of Qi, with the given Thoughts. */
    private static ServerPlayer player(int thoughts) {
        ServerPlayer player = HOST.player;
        // Maximum and current health are raised to 1000, so the 150-point hits below wear posture
        // without killing the player.
        player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        player.m_21153_(1000.0F);
        // Clearing combat state here lets a mid-test call like player(0) start again from an
        // unbroken posture on the same object.
        CombatStateManager.clear(player);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期")
                .withQi(1000).withThoughts(thoughts));
        return player;
    }

    private static boolean cast(ServerPlayer player, int cost) {
        // The attachment is read at call time, so a spell cast after any Thoughts or Qi change
        // sees the current data.
        return ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), cost);
    }

    private static int qi(ServerPlayer player) {
        return ModAttachments.getData(player).qi();
    }

    private static void advance(int ticks) {
        for (int i = 0; i < ticks; i++) {
            HOST.server.m_5705_(() -> true);
        }
    }

    @Test
    void hitsWearPostureAThoughtHoldsItAndABrokenPostureBlocksSpellsTillAThoughtReturns() {
        ServerPlayer player = player(2);
        Zombie attacker = EntityType.f_20501_.m_20615_(player.m_284548_());
        player.m_6469_(player.m_269291_().m_269333_(attacker), 150.0F);
        assertEquals(1, ModAttachments.getData(player).thoughts(), "a Thought held the posture");
        assertFalse(CombatStateManager.isPostureBroken(player));
        assertTrue(cast(player, 100));

        // Resetting to zero Thoughts clears the posture worn by the first hit. The 20 ticks then
        // let the interval started by the first charge run out.
        player(0);
        advance(20);
        // With no Thought to spend, the same 150-point hit breaks the posture. The spell is
        // refused and Qi stays at 1000.
        player.m_6469_(player.m_269291_().m_269333_(attacker), 150.0F);
        assertTrue(CombatStateManager.isPostureBroken(player));
        assertFalse(cast(player, 100));
        assertEquals(1000, qi(player), "a blocked spell costs nothing");
        advance(1);
        // One tick after the break, movement speed reads 0.
        assertEquals(0.0D, player.m_21133_(Attributes.f_22279_), "a broken posture holds the player in place");
        // Regaining a single Thought lifts the break at once, before any tick. Movement returns
        // one tick later.
        ServerEvents.adjustThoughts(player, 1);
        assertFalse(CombatStateManager.isPostureBroken(player));
        assertTrue(cast(player, 100));
        advance(1);
        assertTrue(player.m_21133_(Attributes.f_22279_) > 0.0D, "and lets go when a Thought returns");
    }

    @Test
    void frozenQiAndARepelStunTakeHoldOnlyAtZeroThoughtsAndBlockSpellsTillAThoughtReturns() {
        ServerPlayer player = player(3);
        // With 3 Thoughts the repel stun is refused for one Thought (3 to 2), so the spell still
        // goes through.
        UndeadControl.stunFromRepel(player, 45);
        assertEquals(2, ModAttachments.getData(player).thoughts());
        assertTrue(cast(player, 100));

        player(0);
        // At zero Thoughts the stun takes hold and blocks the spell until one Thought is added
        // back.
        UndeadControl.stunFromRepel(player, 45);
        assertFalse(cast(player, 100));
        ServerEvents.adjustThoughts(player, 1);
        assertTrue(cast(player, 100));

        player(0);
        // Frozen Qi follows the same rule: it is accepted at zero, it blocks spells, and one
        // regained Thought unblocks them.
        assertTrue(player.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 100)));
        assertFalse(cast(player, 100));
        ServerEvents.adjustThoughts(player, 1);
        assertTrue(cast(player, 100));
    }

    /** A player of its own at early Foundation, full of Qi, with the given Thoughts; ticked by the test. */
    private static ServerPlayer freshPlayer(int thoughts) {
        // This player is not HOST.player and is never added to the level, so the pill test drives
        // its ticks by hand.
        ServerPlayer player = new ServerPlayer(HOST.server, HOST.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "thinker"));
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期")
                .withQi(1000).withThoughts(thoughts));
        return player;
    }

    @Test
    void aSensePillAfterFrozenQiAtZeroThoughtsLetsASpellThrough() {
        ServerPlayer player = freshPlayer(0);
        assertTrue(player.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 200)));
        assertFalse(cast(player, 100));
        // The pill is brewed from the yangshen formula with exactly its required ingredients, then
        // used from the main hand through the player's game mode.
        AlchemyChemistry.Formula yangshen = AlchemyChemistry.formula("yangshen");
        ItemStack pill = PillData.create(AlchemyChemistry.brew(yangshen, yangshen.required()));
        player.m_21008_(InteractionHand.MAIN_HAND, pill);
        player.f_8941_.m_6261_(player, player.m_284548_(), pill, InteractionHand.MAIN_HAND);
        // Forty player ticks are enough for the pill to give its first Thought, and that Thought
        // lifts the frozen Qi so the spell passes.
        for (int tick = 0; tick < 40; tick++) player.m_8119_();
        assertEquals(1, ModAttachments.getData(player).thoughts(), "the pill's first Thought");
        assertTrue(cast(player, 100), "lifted the frozen Qi");
    }

    @Test
    void aControlRefusedForAThoughtAndThoughtsRegainedMoveTheirChapter() {
        ServerPlayer player = freshPlayer(1);
        // Step 1 of the thought_control chapter is acknowledged first, so the refused frozen Qi
        // (at 1 Thought) moves the objective index to 2.
        DaoGuidanceSystem.acknowledge(player, "read:thought_control:step_1");
        assertFalse(player.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 100)));
        assertEquals(2, player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance")
                .m_128469_("ObjectiveIndex").m_128451_("thought_control"), "past the refused control");
        // Regaining the Thought then marks the chapter completed in the same persistent compound.
        ServerEvents.adjustThoughts(player, 1);
        assertTrue(player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance")
                .m_128469_("Completed").m_128471_("thought_control"), "and the Thought regained");
    }

    @Test
    void theSealLastsByRealmGapMakesSpellsDearerAndBreaksAtAQuarterOfMaxQi() {
        // The target is early Foundation. The zombie counts as two realms below it, the apprentice
        // at 练气前期 as one realm below, and the sealer at 金丹前期 as one realm above. The seal lasts
        // 60, 160 and 300 ticks for these three.
        ServerPlayer target = player(0);
        ServerPlayer golden = new ServerPlayer(HOST.server, HOST.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "sealer"));
        ModAttachments.setData(golden, ModAttachments.getData(golden).withCultivationLevel("金丹前期"));
        ServerPlayer refiner = new ServerPlayer(HOST.server, HOST.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "apprentice"));
        ModAttachments.setData(refiner, ModAttachments.getData(refiner).withCultivationLevel("练气前期"));
        SpiritSealSystem.apply(EntityType.f_20501_.m_20615_(target.m_284548_()), target);
        assertEquals(60, target.m_21124_(ModEffects.SPIRIT_SEAL.get()).m_19557_(), "two realms below");
        SpiritSealSystem.apply(refiner, target);
        assertEquals(160, target.m_21124_(ModEffects.SPIRIT_SEAL.get()).m_19557_(), "one realm below");
        SpiritSealSystem.apply(golden, target);
        assertEquals(300, target.m_21124_(ModEffects.SPIRIT_SEAL.get()).m_19557_(), "a realm above");
        // A spell cast right after sealing is refused.
        assertFalse(cast(target, 100), "the seal interrupts a spell's preparation");

        // After 20 ticks spells pass but cost more. A 100 spell costs 130 (1000 to 870) and a 100
        // sustained spell costs 120 (870 to 750).
        advance(20);
        assertTrue(cast(target, 100));
        assertEquals(870, qi(target), "30% more for a spell");
        assertTrue(ServerEvents.spendSustainedQiOrBlood(target, ModAttachments.getData(target), 100));
        assertEquals(750, qi(target), "20% more for a sustained spell");
        assertTrue(target.m_21023_(ModEffects.SPIRIT_SEAL.get()));
        // A 200 spell costs 260, which reaches a quarter of the 1000 maximum Qi and breaks the
        // seal.
        assertTrue(cast(target, 200));
        assertFalse(target.m_21023_(ModEffects.SPIRIT_SEAL.get()), "260 of 1,000 broke it");
        // The seal's persistent flag is cleared one tick after the break, not in the same call.
        advance(1);
        assertFalse(target.getPersistentData().m_128471_("immortal_cultivation_mod:spirit_seal_active"));
    }

    @Test
    void oneThoughtAnIntervalHoldsOffEveryKindOfControl() {
        // The game test server registers the fixture effect at the mod's start; here the test does.
        System.setProperty("forge.enableGameTest", "true");
        // Only the MOB_EFFECTS RegisterEvent is posted to this bus, so the fixture effect is
        // registered without reaching the game's main bus.
        EventBus fixtures = new EventBus("fixtures");
        ThoughtControlGameTests.registerFixtures(fixtures);
        fixtures.post(new RegisterEvent(ForgeRegistries.MOB_EFFECTS));
        // Fourteen ThoughtControlGameTests run in order against the host.
        run(ThoughtControlGameTests::sharedControlPressureMustEmptyThoughtsBeforeLockingActions,
                ThoughtControlGameTests::vanillaImmobilizationIsGuardedButOrdinaryDebuffsAreNot,
                ThoughtControlGameTests::auraRefreshesChargeAtMostOncePerSecond,
                ThoughtControlGameTests::forcedEffectsAndThoughtRecoveryRespectTheSameGate,
                ThoughtControlGameTests::unlistedExternalStunUsesTheGenericEffectPath,
                ThoughtControlGameTests::naturalImmunityDoesNotLoseThoughts,
                ThoughtControlGameTests::nativePostureAndRepelCannotSkipThoughts,
                ThoughtControlGameTests::spiritSealDoesNotInstallItsSideEffectsWhenResisted,
                ThoughtControlGameTests::mixedSourcesAmplifiersAndAttackStatsShareOneFixedCharge,
                ThoughtControlGameTests::oneRejectedEffectDrainsEachSecondUntilItsOriginalExpiry,
                ThoughtControlGameTests::recoveryLiftsLockImmediatelyAndRetainsItsRemainingPressureDuration,
                ThoughtControlGameTests::exhaustionDazeDoesNotBecomeNewControlPressureAfterRecovery,
                ThoughtControlGameTests::nativeControlAppliedAtZeroKeepsOnlyItsRemainingTimedPressure,
                ThoughtControlGameTests::shortExternalDazeCannotInheritExhaustionDurationButLongDazeStillDrains);
    }
}
