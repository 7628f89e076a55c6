/*
 * Drives the ding forge on a launched server. Helpers build a ding on a fire over stone, fill it
 * with a slip plus its recipe's materials at full purity, and open its menu and screen for the
 * host player. Tests press the screen's buttons or call the menu and block entity directly, then
 * run server ticks by hand to advance a batch. They check Qi costs, refusals, outputs and the heat
 * range each fire gives. The rest hand game-test methods to run, then check true fire and realm
 * scroll drops. Each test builds at its own x coordinate so blocks in the shared level never
 * overlap.
 */
package com.example.immortal_cultivation_mod.block;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.MenuButtons;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.HigherWeaponRecipes;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class DingForgeTest {
    /**
     * One launcher, server and player serve every test in the class, so attachment data carries
     * between tests; each test sets Qi itself before relying on it.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    /** A bronze ding over the fire, on stone. */
    private static DingBlockEntity ding(BlockPos pos, Block fire) {
        // The stone two blocks down sits under the fire block, giving it a solid block beneath.
        level().m_46597_(pos.m_6630_(-2), Blocks.f_50069_.m_49966_());
        level().m_46597_(pos.m_7495_(), fire.m_49966_());
        level().m_46597_(pos, ModBlocks.QINGTONG_YINHUO_DING.get().m_49966_());
        // The cast relies on the placed ding block creating a DingBlockEntity at that position.
        return (DingBlockEntity) level().m_7702_(pos);
    }

    /** The slip and every material of its recipe, all of full purity. */
    private static void fill(DingBlockEntity ding, Item slip) {
        ding.m_6836_(0, new ItemStack(slip));
        // The recipe is read from the slip already in slot 0, so the slip must be placed first.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(ding.m_8020_(0));
        // Materials fill slots 1 onward in the map's iteration order, one stack per required item
        // at its exact count. The spirit stones take the slot after the last material.
        int slot = 1;
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            ding.m_6836_(slot++, pure(new ItemStack(entry.getKey(), entry.getValue())));
        }
        ding.m_6836_(slot, pure(new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), recipe.spiritStoneCount())));
    }

    private static ItemStack pure(ItemStack stack) {
        CompoundTag data = new CompoundTag();
        // Purity lives under a namespaced key in the stack's custom data; 100 is the full purity
        // these tests use.
        data.m_128405_("immortal_cultivation_mod.purity", 100);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    private static int qi(ServerPlayer player) {
        return ModAttachments.getData(player).qi();
    }

    /** Opens the ding's menu and screen for the player beside it; the screen's buttons, start and heat pulse. */
    private static List<Button> screen(ServerPlayer player, DingBlockEntity ding) {
        // Placing the player at the ding's x centre, height 80 and z 2.5 puts them next to dings
        // built at z 0 before the menu opens.
        player.m_6034_(ding.m_58899_().m_123341_() + 0.5D, 80.0D, 2.5D);
        player.m_5893_(ding);
        return MenuButtons.show(player, new DingScreen((DingMenu) player.f_36096_, player.m_150109_(), Component.m_237113_("ding")));
    }

    @Test
    void aSlipsRecipeIsForgedFromTheDingsButtonsAndRefusedWithoutItsQiOrOnTooWeakAFire() {
        ServerPlayer player = HOST.player;
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(1_000));
        DingBlockEntity weak = ding(new BlockPos(5000, 80, 0), Blocks.f_50683_);
        fill(weak, ModItems.CHI_JIN_SANYANG_DING_YUJIAN.get());
        // Start on a recipe hotter than this fire allows must neither begin a batch nor spend Qi,
        // so Qi stays at 1,000.
        screen(player, weak).get(0).m_5691_();
        assertFalse(weak.isForging(), "a campfire cannot reach 6500");
        assertEquals(1_000, qi(player));
        // The buffer carries only the material slot count, which the client-side menu factory
        // reads to size its slots. Slot 0 holds the slip and slots 1..15 the materials, so slot 16
        // must be inactive.
        FriendlyByteBuf sent = new FriendlyByteBuf(Unpooled.buffer());
        sent.m_130130_(weak.materialSlotCount());
        DingMenu client = ModScreens.DING.get().create(2, player.m_150109_(), sent);
        assertFalse(client.m_38853_(16).m_6659_(), "the client's menu has the bronze ding's fifteen material slots");

        DingBlockEntity ding = ding(new BlockPos(5010, 80, 0), Blocks.f_50683_);
        fill(ding, ModItems.CRIMSON_FLAME_SEED_YUJIAN.get());
        List<Button> buttons = screen(player, ding);
        // Qi drops to 99 only after the screen is open, so the refusal comes from the 100 Qi start
        // cost.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(99));
        buttons.get(0).m_5691_();
        assertFalse(ding.isForging(), "a batch takes 100 Qi to start");
        assertEquals(99, qi(player));
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(1_000));
        // Start then one heat pulse: 1,000 − 100 − 10 = 890 Qi left, with the temperature reading
        // 250.
        buttons.get(0).m_5691_();
        buttons.get(1).m_5691_();
        DingMenu menu = (DingMenu) player.f_36096_;
        assertTrue(menu.forging());
        assertEquals(250, menu.temperature());
        assertEquals(1_000 - 100 - 10, qi(player));
        // Ticks are driven by hand, one serverTick per unit of maxProgress, with no further heat
        // pulses.
        for (int tick = 0; tick < menu.maxProgress(); tick++) {
            DingBlockEntity.serverTick(level(), ding.m_58899_(), ding.m_58900_(), ding);
        }
        assertTrue(ding.m_8020_(DingBlockEntity.OUTPUT_SLOT).m_150930_(ModItems.CRIMSON_FLAME_SEED.get()));
        assertTrue(ding.m_8020_(1).m_41619_(), "the materials are spent");
        // Closing the container and clearing the client screen keep this menu from carrying into
        // the next test on the shared player.
        player.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void aHigherWeaponSlipForgesAMoldInTrueFireThatTheSmithTempersByUsingIt() {
        ServerPlayer player = HOST.player;
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(10_000));
        BlockPos pos = new BlockPos(5020, 80, 0);
        DingBlockEntity ding = ding(pos, ModBlocks.ZHEN_FIRE.get());
        fill(ding, HigherWeaponRecipes.item("black_iron_jian_yujian"));
        player.m_5893_(ding);
        DingMenu menu = (DingMenu) player.f_36096_;
        // The batch is started through the menu directly, without the screen.
        menu.startForging(player);
        // The loop heats only while below target and stops once forging ends, bounded by
        // maxProgress passes.
        for (int pulse = 0; pulse < menu.maxProgress() && menu.forging(); pulse++) {
            if (menu.temperature() < menu.targetTemperature()) ding.heatPulse(player);
            DingBlockEntity.serverTick(level(), ding.m_58899_(), ding.m_58900_(), ding);
        }
        player.m_6915_();
        ItemStack mold = ding.m_8020_(DingBlockEntity.OUTPUT_SLOT);
        assertTrue(mold.m_150930_(ModItems.SWORD_MOLD.get()));
        assertFalse(ForgingSystem.isForgedWeapon(mold), "a mold is no weapon yet");

        // The mold is used from the main hand, and the weapon that replaces it there must count as
        // forged.
        player.m_21008_(InteractionHand.MAIN_HAND, mold);
        player.f_8941_.m_6261_(player, level(), mold, InteractionHand.MAIN_HAND);
        ItemStack weapon = player.m_21205_();
        assertTrue(weapon.m_150930_(HigherWeaponRecipes.item("black_iron_jian")));
        assertTrue(ForgingSystem.isForgedWeapon(weapon));
    }

    @Test
    void theFireUnderTheDingSetsItsHeatRange() {
        BlockPos pos = new BlockPos(5100, 80, 0);
        DingBlockEntity ding = ding(pos, Blocks.f_49991_);
        // The fire below sets the range and cost, and these values are read live. Swapping to true
        // fire raises the top from 4000 to 10000 and the cost from 10 to 40 without rebuilding the
        // ding.
        assertEquals(List.of(0, 4000, 10), List.of(ding.lowestFireTemp(), ding.highestFireTemp(), ding.fireCost()));
        level().m_46597_(pos.m_7495_(), ModBlocks.ZHEN_FIRE.get().m_49966_());
        assertEquals(List.of(0, 10000, 40), List.of(ding.lowestFireTemp(), ding.highestFireTemp(), ding.fireCost()));
        // With stone in the fire's place the ding has no fire below at all.
        level().m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        assertFalse(ding.hasFireBelow());
    }

    @Test
    void dingModelsLidsAndBodyClicksFollowTheirGameTests() {
        run(DingModelGameTests::heatedDingsResumeBurningAfterRepeatedLidCycles,
                DingModelGameTests::sanyangCapacitySyncAndSaveRetainTwentySlots,
                DingModelGameTests::sanyangUpgradeFitsBronzeAndGoldenCoreRecipesAllowTwentySlots,
                DingModelGameTests::latestDingsKeepTheirOwnSizeAtEveryFacingAndScale,
                DingModelGameTests::lidWaitsForLastViewerAndSyncDoesNotSendInventory,
                DingModelGameTests::trackingUpdatesRestoreForgingAndExpireCompletion,
                DingInteractionGameTests::sanyangBodyClicksOpenItsMenuAtNativeAndEnlargedSizes,
                DingInteractionGameTests::nativeSanyangBodyClicksStillRespectWallsReachAndActualGeometry);
    }

    @Test
    void forgingPoseAndBatchesFollowTheirGameTests() {
        run(ForgingVisualGameTests::closingStopsPoseImmediatelyWhileBatchContinuesAndReopeningResumes,
                ForgingVisualGameTests::onlyOwnersExactForgeMenuActivatesOrClearsItsPose,
                ForgingVisualGameTests::realCompletionAndFireInterruptionStopPoseBeforeFurtherTicks,
                ForgingVisualGameTests::forgeCloseAndInterruptionPreserveExplicitCultivationMeditation);
    }

    @Test
    void trueFireBurnsWhatStandsInItNeedsSupportAndNeverSpreads() {
        run(TrueFireGameTests::removedTinderHasNoItemOrCraftingRecipe,
                TrueFireGameTests::legacyTrueFirePersistsWithoutSpreading,
                TrueFireGameTests::legacyTrueFireRequiresSolidSupport);
        // An item is spawned inside true fire resting on stone, and one server tick must set it
        // burning.
        BlockPos fire = new BlockPos(5200, 81, 0);
        level().m_46597_(fire.m_7495_(), Blocks.f_50069_.m_49966_());
        level().m_46597_(fire, ModBlocks.ZHEN_FIRE.get().m_49966_());
        ItemEntity standing = new ItemEntity(level(), 5200.5, 81.0, 0.5, new ItemStack(net.minecraft.world.item.Items.f_42415_));
        level().m_7967_(standing);
        HOST.server.m_5705_(() -> true);
        assertTrue(standing.m_6060_(), "what stands in true fire burns");
    }

    @Test
    void aRealmScrollOpenedOrBrokenGivesOneScrollOfItsRealmAndIsGone() {
        ServerPlayer player = HOST.player;
        // The Foundation realm's scroll block is picked from the registered scroll list by the
        // enum's ordinal.
        Block zhuji = ModBlocks.REALM_SPELL_SCROLLS.get(RealmSpellScrollBlock.Realm.ZHUJI.ordinal()).get();
        BlockPos opened = new BlockPos(5300, 80, 0);
        BlockPos broken = new BlockPos(5310, 80, 0);
        for (BlockPos pos : List.of(opened, broken)) level().m_46597_(pos, zhuji.m_49966_());
        // One scroll block is used with an empty hand and the other is broken.
        player.f_8941_.m_7179_(player, level(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(opened), Direction.UP, opened, false));
        player.f_8941_.m_9280_(broken);
        // Both must leave air and exactly one dropped scroll within a block's margin, whose spell
        // needs a Foundation-stage level.
        for (BlockPos pos : List.of(opened, broken)) {
            assertTrue(level().m_8055_(pos).m_60795_());
            List<ItemEntity> drops = level().m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
            assertEquals(1, drops.size());
            String spell = ((ModItems.SpellScrollItem) drops.get(0).m_32055_().m_41720_()).spellId();
            assertTrue(ModSpells.get(spell).requiredLevel().startsWith("筑基"));
        }
    }
}
