/*
 * Drives the terrain-damage settings through the booted host. Serverbound payloads carry a mask in
 * which each set bit turns one category off, and real attacks and a spell impact then show whether
 * blocks fall. A helper repeats one wall-cutting attack at whatever x it is given, so each call
 * works on fresh ground. Tests that change the shared player's mask, crouch or outward Qi switches
 * put them back in finally blocks, because later tests use the same player. The last two tests
 * replay the game-test suites through the shared run helper.
 */
package com.example.immortal_cultivation_mod.config;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.CultivationKeys;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.example.immortal_cultivation_mod.spell.SpellDestructionGameTests;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Terrain-damage settings: the player's choices arrive as the mod sends them, an outward Qi blade
 * and a spell's impact break blocks in the booted level, a respawn goes through the host's clone
 * event; the first commit's game tests check every category, the queue and the source scopes.
 */
class BlockBreakingTest {
    /**
     * One host per class; its player and server are reused by every test below.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** A crouching attack at a cow sends a heavy blade at a wall 12 blocks on; whether the wall is gone. */
    private static boolean heavyBladeCutsWall(ServerPlayer player, int x) {
        ServerLevel level = player.m_284548_();
        // Each caller passes its own x (7500 and 7510 here), so two calls in one test never meet
        // the other call's wall or cow. The wall stands at z 12, one block up at y 81, while the
        // player is at z 0.5.
        player.m_6034_(x + 0.5D, 80.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // The held stack is given 100 Qi before each attack, so a blade fired by an earlier call
        // does not drain the next one.
        QiInfusedWeapon.setQi(player.m_21205_(), 100.0D);
        Cow near = EntityType.f_20557_.m_20615_(level);
        near.m_6034_(x + 0.5D, 80.0D, 1.5D);
        near.m_21557_(true);
        level.m_7967_(near);
        BlockPos wall = new BlockPos(x, 81, 12);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        player.m_5706_(near);
        // Twenty server ticks run before the wall is read; the supplier answers true on each tick.
        for (int tick = 0; tick < 20; tick++) HOST.server.m_5705_(() -> true);
        // The cow is removed so that later calls and tests do not find it.
        near.m_146870_();
        return level.m_8055_(wall).m_60795_();
    }

    @Test
    void aCategorySwitchedOffStopsItsBreakingAndTheChoiceSurvivesRespawn() {
        ServerPlayer player = HOST.player;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // The player gets a cultivation level and 100,000 Qi before the outward Qi switches are
        // sent.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(100_000));
        // This payload with three trues is undone in finally by one with false, false, true.
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(true, true, true));
        // The crouch flag is set here and cleared in finally; the helper's heavy blade is a
        // crouching attack.
        player.m_20260_(true);
        try {
            // Only the WEAPONS bit is set, so weapons are off and every other category stays on.
            // The blade still cuts the wall.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(
                    BlockBreakingSettings.Category.WEAPONS.bit()));
            assertTrue(heavyBladeCutsWall(player, 7500), "weapons off leaves outward Qi its terrain");
            // A new mask replaces the old one rather than adding to it. The check after the clone
            // finds only the EXTERNAL_QI bit, with the WEAPONS bit gone.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(
                    BlockBreakingSettings.Category.EXTERNAL_QI.bit()));
            assertFalse(heavyBladeCutsWall(player, 7510), "outward Qi off keeps the wall");
            assertFalse(QiInfusedWeapon.outwardQiBlockBreakingEnabled(player), "and the old switch with it");

            // A fresh ServerPlayer acts as the body after respawn. Clone is posted with the old
            // player as the original and true for a death, so the mask has to be carried over by
            // the mod's clone handling.
            ServerPlayer respawned = new ServerPlayer(HOST.server, player.m_284548_(), player.m_36316_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
            assertEquals(BlockBreakingSettings.Category.EXTERNAL_QI.bit(), BlockBreakingSettings.disabledMask(respawned));
            assertFalse(BlockBreakingSettings.enabled(respawned, BlockBreakingSettings.Category.EXTERNAL_QI));
        } finally {
            // The host's player plays on in the other tests; an old body after a real respawn is gone.
            player.reviveCaps();
            player.m_20260_(false);
            // A mask of 0 turns every category back on for the other tests.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(0));
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(false, false, true));
        }
    }

    @Test
    void theSettingsScreenShowsTheServersChoicesAfterLoginAndAClickSwitchesOnlyItsCategory() {
        ServerPlayer player = HOST.player;
        // The starting mask is restored in finally, so other tests see it unchanged.
        int before = BlockBreakingSettings.disabledMask(player);
        Minecraft client = Minecraft.m_91087_();
        // The client needs a local player in the same level for the settings screen; it is cleared
        // in finally.
        client.f_91074_ = new LocalPlayer(player.m_284548_(), player.m_36316_());
        try {
            // The mask is set on the server before the login event is posted, so the screen has to
            // show what the server holds.
            BlockBreakingSettings.setDisabledMask(player, BlockBreakingSettings.Category.SPELLS.bit());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            press(CultivationKeys.BLOCK_BREAKING);
            // Every child widget of the opened screen is cast to Button and indexed by Category
            // ordinal. A screen with a different widget order or a non-button child would fail
            // here.
            List<Button> toggles = client.f_91080_.m_6702_().stream().map(Button.class::cast).toList();
            assertEquals("options.off", state(toggles.get(BlockBreakingSettings.Category.SPELLS.ordinal())));
            assertEquals("options.on", state(toggles.get(BlockBreakingSettings.Category.WEAPONS.ordinal())));
            // Clicking the WEAPONS toggle must add its bit to the mask, leaving the SPELLS bit in
            // place.
            toggles.get(BlockBreakingSettings.Category.WEAPONS.ordinal()).m_5691_();
            assertEquals(BlockBreakingSettings.Category.SPELLS.bit() | BlockBreakingSettings.Category.WEAPONS.bit(),
                    BlockBreakingSettings.disabledMask(player), "spells stay off");
            // The screen's children are read again, because the toggle's label only changes once
            // the server's answer arrives.
            assertEquals("options.off", state((Button) client.f_91080_.m_6702_().get(
                    BlockBreakingSettings.Category.WEAPONS.ordinal())), "the answer redraws the toggle");
        } finally {
            // The screen is closed and the local player dropped, so the client holds no state from
            // this test.
            client.m_91152_(null);
            client.f_91074_ = null;
            BlockBreakingSettings.setDisabledMask(player, before);
        }
    }

    /** The on or off a toggle's label shows. */
    private static String state(Button toggle) {
        return ((TranslatableContents) ((Component) ((TranslatableContents) toggle.m_6035_().m_214077_())
                .m_237523_()[0]).m_214077_()).m_237508_();
    }

    @Test
    void aSpellsImpactBreaksUpToItsLimitAndSparesBedrockAndChests() {
        ServerLevel level = HOST.server.m_129783_();
        BlockPos corner = new BlockPos(7600, 80, 0);
        for (BlockPos pos : BlockPos.m_121940_(corner, corner.m_7918_(2, 2, 2))) {
            level.m_46597_(pos, Blocks.f_50069_.m_49966_());
        }
        // The centre of the cube becomes bedrock and the block above it a chest. That leaves 27
        // positions less these two, the 25 stones the message counts.
        BlockPos bedrock = corner.m_7918_(1, 1, 1);
        BlockPos chest = corner.m_7918_(1, 2, 1);
        level.m_46597_(bedrock, Blocks.f_50752_.m_49966_());
        level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        // Starts at -1, so a callback that never ran cannot pass for a count of ten.
        int[] removed = {-1};
        // The box from corner to corner plus 3 encloses the whole cube, centred on the bedrock. 10
        // is the limit, and the filter accepts every position, so only the limit and the protected
        // blocks hold removal back.
        int accepted = SpellDestruction.area(level, HOST.player,
                new AABB(Vec3.m_82528_(corner), Vec3.m_82528_(corner.m_7918_(3, 3, 3))), Vec3.m_82512_(bedrock),
                10, Float.MAX_VALUE, pos -> true, null, count -> removed[0] = count);
        // Ten are accepted, although 25 stones could be broken.
        assertEquals(10, accepted);
        // One server tick runs before counting; the checks after it expect both the removal and
        // its callback to have happened by then.
        HOST.server.m_5705_(() -> true);
        int air = 0;
        for (BlockPos pos : BlockPos.m_121940_(corner, corner.m_7918_(2, 2, 2))) {
            if (level.m_8055_(pos).m_60795_()) air++;
        }
        assertEquals(10, removed[0]);
        assertEquals(10, air, "ten of the 25 stones");
        assertTrue(level.m_8055_(bedrock).m_60713_(Blocks.f_50752_) && level.m_8055_(chest).m_60713_(Blocks.f_50087_));
    }

    @Test
    void categoriesScopesQueueAndRespawnDoAsTheGameTestsSay() throws Exception {
        // Each method reference is handed to the imported run helper, which plays that game test
        // in the host.
        run(BlockBreakingGameTests::categoriesIndependentlyGateActualTerrainRemoval,
                BlockBreakingGameTests::masterDisableBlocksEveryCategoryWithoutErasingChoices,
                BlockBreakingGameTests::defaultSpellsAndExplicitSourcesKeepExistingBlockProtections,
                BlockBreakingGameTests::queuedPointsRecheckCategoryAndRetainScopedActor,
                BlockBreakingGameTests::queuedAreasRecheckMasterAndDiscardCanceledWork,
                BlockBreakingGameTests::queuedImpactRechecksSettingsBeforeEachMutation,
                BlockBreakingGameTests::legacyExternalQiChoiceStillBlocksTerrainUntilExplicitlyEnabled,
                BlockBreakingGameTests::projectileAttributionUsesOwnerChoicesWithoutCompanionMisclassification,
                BlockBreakingGameTests::ownedCompanionProjectilesUseBothCompanionAndAttackChoices,
                BlockBreakingGameTests::masterTerrainEffectDisableDoesNotBlockOrdinaryManualMining,
                BlockBreakingGameTests::saveLoadAndClonePreserveIndependentAndLegacyChoices,
                BlockBreakingGameTests::invalidMaskBitsCannotDisableUnrelatedChoicesOrSurviveCloning,
                BlockBreakingGameTests::nestedAndThrowingSourceScopesCannotLeakTerrainAttribution);
    }

    @Test
    void impactsAndBeastBudgetsDoAsTheSpellDestructionGameTestsSay() throws Exception {
        // Same as above, for the spell-destruction suite: beast budgets, impact coverage, crater
        // shape, overlapping attacks, deferred updates and water clearing.
        run(SpellDestructionGameTests::beastDestructionAmplifiesOnlyGoldenCoreAndHigher,
                SpellDestructionGameTests::impactCoversFootprintWithoutSkippingOrRepeatingBlocks,
                SpellDestructionGameTests::fracturedCraterHasSolidCoreAndUnevenEdges,
                SpellDestructionGameTests::denseOverlappingAttacksAreBoundedAndPreserveProtectedBlocks,
                SpellDestructionGameTests::largeVolumeAndDeferredSupportUpdates,
                SpellDestructionGameTests::impactClearsAllWaterBeyondSolidLimit);
    }
}
