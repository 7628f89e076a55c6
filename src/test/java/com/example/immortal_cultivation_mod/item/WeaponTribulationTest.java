/*
 * Runs weapon tribulations on the hosted server and checks each strike by tick counts, then passes
 * the trial and editor game tests to the runner. fullTier builds an iron dao with 72 Qi storage
 * layers, enough for a trial to start. tick advances the server, and hopperPull calls the hopper
 * mixin's handler by reflection with a callback that records any answer. The tests follow one
 * trial from holder to thrown weapon to evolution, kill a fake player holding a weapon in trial,
 * and drive the editor menu's buttons. The host's player is shared, so tests restore its health,
 * hands and slots at the end.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.GameTestRuns;
import com.example.immortal_cultivation_mod.mixin.WeaponTribulationHopperMixin;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorGameTests;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weapon tribulations through the host: the server's ticks bring a trial's strikes, first on the
 * owner holding the weapon, then on the weapon thrown down, which a hopper leaves lying (its mixin's
 * handler is asked as the hopper would); the weapon evolves at the end, and a death drops it to go
 * on alone. The debug editor, opened by its item, edits a weapon but not one
 * in its trial. The first commit's game tests check the numbers, the weapon's custody through
 * death, logout, pickup and cursor moves, and the saved trials.
 */
class WeaponTribulationTest {
    /**
     * One host for the class, whose player every test here shares.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * The trial game tests share one level, as they say, and look their weapons up among the
     * server's levels: they run in the server's overworld.
     */
    private static void runShared(GameTestRuns.Method... tests) {
        // Each test gets the server's overworld as its level, because the trial tests find their
        // weapons among the server's levels, where a separate level would not be.
        run(HOST.server::m_129783_, tests);
    }

    private static ItemStack fullTier() {
        ItemStack dao = new ItemStack(ModItems.DAO.get());
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        // Only QI_STORAGE gets its 72 layers. The assertion stops the test at once if they are
        // refused.
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        assertTrue(WeaponRestrictionSystem.addRestrictions(dao, layers));
        return dao;
    }

    private static void tick(int ticks) {
        // Each call runs one server tick, with a condition that is always true.
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    /** What the hopper mixin answers for a hopper's pull of the item, or null when it lets the pull go on. */
    private static Boolean hopperPull(ItemEntity item) throws ReflectiveOperationException {
        // The handler is found by name and parameter types and made accessible, because the mixin
        // does not expose it.
        Method keep = WeaponTribulationHopperMixin.class.getDeclaredMethod("immortalCultivation$keepTrialItem",
                Container.class, ItemEntity.class, CallbackInfoReturnable.class);
        keep.setAccessible(true);
        // A one-cell array lets the anonymous callback write the answer. It stays null when the
        // handler sets no return value, which is how a pull allowed to go on shows.
        Boolean[] answer = {null};
        // Invoked with a null target, as a static handler, and a fresh five-slot container as the
        // hopper.
        keep.invoke(null, new SimpleContainer(5), item, new CallbackInfoReturnable<Boolean>() {
            @Override
            public void setReturnValue(Boolean value) {
                answer[0] = value;
            }
        });
        return answer[0];
    }

    @Test
    void theServerTicksStrikeTheHolderThenTheThrownWeaponWhichEvolvesAtTheEnd() throws ReflectiveOperationException {
        ServerPlayer player = HOST.player;
        player.m_6034_(9000.5D, 80.0D, 0.5D);
        // Maximum health and health are raised to 1000, so each strike shows as an exact drop
        // without killing the player.
        player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        player.m_21153_(1000.0F);
        ItemStack dao = fullTier();
        player.m_21008_(InteractionHand.MAIN_HAND, dao);
        assertTrue(WeaponTribulation.start(player, dao));
        // A second start on the same stack is refused while the first trial runs.
        assertFalse(WeaponTribulation.start(player, dao), "one trial at a time");
        assertTrue(player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance").m_128469_("Observed")
                .m_128451_("guide_weapon_trial_started") > 0, "the Dao guidance saw the trial start");
        // evolve is refused mid-trial even though the tier is full.
        assertFalse(WeaponRestrictionSystem.evolve(dao), "no evolving before the trial is over");

        // After 64 ticks health is still 1000 and the 65th brings the first strike, so strikes
        // come 65 ticks apart.
        tick(64);
        assertEquals(1000.0F, player.m_21223_(), "the first strike comes at the 65th tick");
        tick(1);
        // 1000 − 983 = 17 damage: the holder's share of an iron dao's power of 100. The held
        // weapon itself takes no damage.
        assertEquals(983.0F, player.m_21223_(), 0.001F, "an iron dao has power 100: 17 on its holder");
        assertEquals(0, dao.m_41773_());

        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The hand is emptied first, then the stack is thrown as an item entity, so the trial now
        // follows the dropped stack.
        ItemEntity thrown = player.m_36176_(dao, false);
        assertEquals(Boolean.FALSE, hopperPull(thrown), "a hopper leaves it lying");
        tick(65);
        assertEquals(983.0F, player.m_21223_(), 0.001F);
        // 25 damage is a tenth of 250, taken by the weapon on the ground, while the holder's
        // health no longer changes.
        assertEquals(25, thrown.m_32055_().m_41773_(), "a tenth of 250 off the weapon on the ground");

        // Six more strikes of 25 after the first make 7 × 25 = 175 damage. After the seventh the
        // weapon evolves to tier 1 with progress 0.
        tick(6 * 65);
        assertEquals(List.of(1, 0, 175), List.of(WeaponRestrictionSystem.tier(thrown.m_32055_()),
                WeaponRestrictionSystem.tierProgress(thrown.m_32055_()), thrown.m_32055_().m_41773_()),
                "seven strikes on the weapon, then it evolves, its layers merged");
        // Once evolved, the trial is no longer active and the item entity flag checked here is
        // off.
        assertFalse(WeaponTribulation.active(thrown.m_32055_()) || thrown.m_20147_(), "and is free again");
        // Free again, the weapon gets no answer from the hopper handler, so a pull would go on.
        assertNull(hopperPull(thrown));
        // The item is removed and health refilled, so later tests on the shared player start
        // fresh.
        thrown.m_146870_();
        player.m_21153_(player.m_21233_());
    }

    @Test
    void deathDropsTheWeaponAndItsTrialGoesOnWithIt() {
        // A fake player in the overworld, so its death does not touch the shared host player.
        FakePlayer player = new FakePlayer(HOST.server.m_129783_(), new GameProfile(UUID.randomUUID(), "tried"));
        player.m_6034_(9100.5D, 80.0D, 0.5D);
        ItemStack dao = fullTier();
        player.m_21008_(InteractionHand.MAIN_HAND, dao);
        assertTrue(WeaponTribulation.start(player, dao));
        // The token names the trial. It is read again from dropped stacks to pick out this weapon
        // among the item entities near the body.
        UUID id = WeaponTribulation.token(dao);
        // Health is set to 0 and the death handler is called with a damage source from the
        // player's own sources. The hand must come out empty.
        player.m_21153_(0.0F);
        player.m_6667_(player.m_269291_().m_269548_());
        assertTrue(player.m_21205_().m_41619_());
        ItemEntity dropped = HOST.server.m_129783_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(1.0D))
                .stream().filter(item -> id.equals(WeaponTribulation.token(item.m_32055_()))).findFirst().orElseThrow();
        tick(65);
        assertEquals(25, dropped.m_32055_().m_41773_(), "the strike falls on the dropped weapon");
        // Aborting by token on the server stops the strikes, and the dropped item is then removed.
        WeaponTribulation.abort(HOST.server, id);
        assertFalse(WeaponTribulation.active(dropped.m_32055_()));
        dropped.m_146870_();
    }

    @Test
    void theEditorOpenedByItsItemSetsRankLayersAndDurabilityButNotDuringATrial() {
        ServerPlayer player = HOST.player;
        ItemStack editor = new ItemStack(ModItems.DEBUG_STAT_EDITOR.get());
        player.m_21008_(InteractionHand.OFF_HAND, editor);
        // Using the editor item from the off hand opens its menu as the player's container menu.
        player.f_8941_.m_6261_(player, player.m_9236_(), editor, InteractionHand.OFF_HAND);
        DebugWeaponEditorMenu menu = (DebugWeaponEditorMenu) player.f_36096_;
        player.m_150109_().m_6836_(9, fullTier());
        // Quick-moving menu slot 1 draws the dao from inventory slot 9 into the editor, leaving
        // slot 9 empty.
        menu.m_150399_(1, 0, ClickType.QUICK_MOVE, player);
        ItemStack dao = menu.weapon();
        assertTrue(dao.m_150930_(ModItems.DAO.get()) && player.m_150109_().m_8020_(9).m_41619_());

        // Damage 50 is set before the buttons, so button 2's repair shows as 0.
        dao.m_41721_(50);
        // Button 0 raises the rank, and a full QI_STORAGE tier evolves, counting its 72 layers as
        // merged. Layer buttons are 10 + 2 × ordinal to add and 11 + 2 × ordinal to remove, so ten
        // adds and one removal leave 9 sharpness layers.
        menu.m_6366_(player, 0);
        for (int i = 0; i < 10; i++) menu.m_6366_(player, 10 + 2 * WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal());
        menu.m_6366_(player, 11 + 2 * WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal());
        menu.m_6366_(player, 2);
        assertEquals(List.of(1, 72, 9, 0), List.of(WeaponRestrictionSystem.tier(dao),
                WeaponRestrictionSystem.mergedCount(dao, WeaponRestrictionSystem.RestrictionType.QI_STORAGE),
                WeaponRestrictionSystem.count(dao, WeaponRestrictionSystem.RestrictionType.SHARPNESS),
                dao.m_41773_()), "the buttons: a full tier evolves on the way up, layers go on and off, a repair");
        player.m_6915_();
        // Closing returns the weapon to an inventory slot. That slot is found by item, and its
        // index is kept for the steps below.
        int back = player.m_150109_().f_35974_.indexOf(player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(ModItems.DAO.get())).findFirst().orElseThrow());
        ItemStack tried = player.m_150109_().m_8020_(back);
        assertEquals(1, WeaponRestrictionSystem.tier(tried), "closing gives the weapon back");

        // A new menu with id 1 is set as the container menu directly, without using the editor
        // item.
        menu = new DebugWeaponEditorMenu(1, player.m_150109_());
        player.f_36096_ = menu;
        // 63 QI_STORAGE layers are added through the debug call, after which a trial starts on the
        // tier-1 weapon.
        WeaponRestrictionSystem.debugAdjustLayers(tried, WeaponRestrictionSystem.RestrictionType.QI_STORAGE, 63);
        assertTrue(WeaponTribulation.start(player, tried));
        // The weapon leaves its slot and goes into menu slot 0, so the edits below target a weapon
        // in its trial.
        player.m_150109_().m_6836_(back, ItemStack.f_41583_);
        menu.m_38853_(0).m_5852_(tried);
        // The rank edit and the repair edit each run once, yet the tier stays 1 and the damage 0.
        menu.edit(player, 0, 0, 1);
        menu.edit(player, 2, 0, 1);
        assertEquals(List.of(1, 0), List.of(WeaponRestrictionSystem.tier(tried), tried.m_41773_()),
                "a weapon in its trial is left alone");
        // Closing puts the weapon back in slot back. Its token is read there to abort the trial,
        // and then that slot and the off hand are emptied.
        player.m_6915_();
        WeaponTribulation.abort(HOST.server, WeaponTribulation.token(player.m_150109_().m_8020_(back)));
        player.m_150109_().m_6836_(back, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
    }

    @Test
    void trialGameTestsRunInTheSharedLevel() {
        // Every trial game test runs in the overworld through runShared.
        runShared(WeaponTribulationGameTests::powerUsesActualModifiersAndScalesSequence,
                WeaponTribulationGameTests::forgedThunderResistanceReducesRealHeldStrikesAndPersists,
                WeaponTribulationGameTests::strengthenedLightningDoublesKnownDamageWithoutExtendingSequence,
                WeaponTribulationGameTests::versionOneRankedSavesMigrateOnceAndVersionTwoKeepsItsSnapshot,
                WeaponTribulationGameTests::higherRankGroundedLightningStillCostsTenPercentDurability,
                WeaponTribulationGameTests::lethalDurabilityStrikeShattersWithoutPromotion,
                WeaponTribulationGameTests::heldTrialDamagesHolderAndLeavesWeaponIntact,
                WeaponTribulationGameTests::deathForcesExactlyOneDropWithKeepInventory,
                WeaponTribulationGameTests::savedProgressAndLogoutCannotResetLightning,
                WeaponTribulationGameTests::disappearingItemFailsWithoutRecreatingWeapon,
                WeaponTribulationGameTests::nativeDeathKeepsOtherItemsButDropsTrialWeapon,
                WeaponTribulationGameTests::restrictionTableStartsTrialAndTransfersOneWeapon,
                WeaponTribulationGameTests::nativePickupKeepsStoredWeaponAndHeldRecoveryContinuesTrial,
                WeaponTribulationGameTests::cursorRearrangementRetainsWeaponAndDamagesOnlyDurability,
                WeaponTribulationGameTests::deathAndLogoutWeaponsCanBeRecoveredWithoutResetOrDuplication,
                WeaponTribulationGameTests::groundTrialOwnerDeathPersistsAndRespawnCannotReward,
                WeaponTribulationGameTests::lethalStoredWeaponStrikeShattersItsActualStackOnce);
    }

    @Test
    void editorGameTestsRunInFreshLevels() {
        // Each editor test gets a new ServerLevel on the host's server under the overworld key, so
        // one test's edits stay out of the next.
        run(() -> new ServerLevel(HOST.server, Level.f_46428_),
                DebugWeaponEditorGameTests::weaponEditorEditsRealSlotAndReturnsOnce,
                DebugWeaponEditorGameTests::weaponEditorRejectsMissingToolAndClosedMenu,
                DebugWeaponEditorGameTests::mergedRestrictionRemovalUpdatesCombatAndDurability,
                DebugWeaponEditorGameTests::completedCycleDebugRankAdvancesImmediatelyAndClampsWithoutTrial,
                DebugWeaponEditorGameTests::instantDebugRankCannotAlterAlreadyTribulatingWeapon);
    }
}
