/*
 * Drives alchemy end to end through one shared host. player() resets the host's player, brew
 * builds a ding and ticks its menu until forging stops, and use applies an item from the main
 * hand. Each test then checks counts, doses, Qi, progress and health against numbers derived from
 * the formulas. Every test shares one player and one level, so each calls player() first, and each
 * ding or cow gets its own x. The last three tests hand named game test methods to
 * GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.alchemy;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * Alchemy through the host: the player brews in a ding from a formula slip, eats pills from the
 * hand and from the jade bottle, fights with their effects, and the herbs grow where their patch
 * feature plants them; the first commit's game tests check the chemistry's numbers.
 */
class AlchemyTest {
    /**
     * Started once when the class loads, so whatever a test leaves on the player or in this level
     * is still there for the next test.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    /** The host's player at full health with an empty inventory, no doses running, 1000 Qi. */
    private static ServerPlayer player() {
        ServerPlayer player = HOST.player;
        player.m_150109_().m_6211_();
        // Drops the AlchemyEffects.ACTIVE and NextCultivationPill entries, so doses or the wait
        // before another pill left by an earlier test don't change this test's numbers.
        player.getPersistentData().m_128473_(AlchemyEffects.ACTIVE);
        player.getPersistentData().m_128473_("NextCultivationPill");
        player.m_21153_(player.m_21233_());
        // The bottle test sets this flag to open the bottle's menu; clearing it means using the
        // bottle feeds a pill instead.
        player.m_20260_(false);
        // The ningqi check counts from this 1000 Qi: a 100 Qi spell at a tenth off leaves 910, and
        // the next one, at full price, leaves 810.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期")
                .withQi(1000).withCultivationProgress(0L));
        return player;
    }

    private static void tick(int ticks) {
        // Each pass is a whole server tick, given a time budget that never runs out. At 20 ticks a
        // second, tick(200) is the ten seconds the qingling Qi takes and tick(900) the 45 seconds
        // of the xumai regen.
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    private static ItemStack use(ServerPlayer player, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.f_8941_.m_6261_(player, level(), held, InteractionHand.MAIN_HAND);
        // Returns the hand afterwards rather than held, since the use may shrink the stack or put
        // another in its place.
        return player.m_21205_();
    }

    private static ItemStack pills(String formula) {
        AlchemyChemistry.Formula recipe = AlchemyChemistry.formula(formula);
        // Uses exactly the formula's required herbs; in these tests the batch is five pills, so
        // one eaten leaves four.
        return PillData.create(AlchemyChemistry.brew(recipe, recipe.required()));
    }

    private static ItemStack herbs(String herb, int count) {
        ItemStack stack = new ItemStack(AlchemyContent.EXTRA_PLANTS.get(herb).get(), count);
        CompoundTag data = new CompoundTag();
        // Every herb carries the same purity of 100, so batches here differ only in which herbs go
        // in.
        data.m_128405_("immortal_cultivation_mod.purity", 100);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /** A crude iron ding over a campfire, the formula's slip, its herbs and the extras, brewed by the player's menu. */
    private static ItemStack brew(ServerPlayer player, int x, String formula, Map<String, Integer> extra) {
        // Callers pass 9000, 9010 and 9020, so each brew gets a fresh ding.
        BlockPos pos = new BlockPos(x, 80, 40);
        level().m_46597_(pos.m_6630_(-2), Blocks.f_50069_.m_49966_());
        level().m_46597_(pos.m_7495_(), Blocks.f_50683_.m_49966_());
        level().m_46597_(pos, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) level().m_7702_(pos);
        // Slot 0 takes the slip, herbs follow from slot 1, and the spirit stones take the slot
        // after the last herb.
        ding.m_6836_(0, new ItemStack(AlchemyContent.FORMULAS.get(formula).get()));
        Map<String, Integer> all = new HashMap<>(AlchemyChemistry.formula(formula).required());
        // An extra herb that the formula already needs adds to that herb's count instead of taking
        // a second slot; for example, a required 2 plus an extra 1 becomes one stack of 3.
        extra.forEach((herb, count) -> all.merge(herb, count, Integer::sum));
        int slot = 1;
        for (Map.Entry<String, Integer> herb : all.entrySet()) ding.m_6836_(slot++, herbs(herb.getKey(), herb.getValue()));
        ding.m_6836_(slot, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 8));
        player.m_5893_(ding);
        DingMenu menu = (DingMenu) player.f_36096_;
        menu.startForging(player);
        assertTrue(menu.forging());
        // Capped at 400 ticks, so a brew that never finishes fails at the caller's assertions
        // instead of hanging. A heat pulse is given only while the temperature is under the
        // target, then the block entity ticks once.
        for (int tick = 0; tick < 400 && menu.forging(); tick++) {
            if (menu.temperature() < menu.targetTemperature()) ding.heatPulse(player);
            DingBlockEntity.serverTick(level(), pos, ding.m_58900_(), ding);
        }
        player.m_6915_();
        return ding.m_8020_(DingBlockEntity.OUTPUT_SLOT);
    }

    @Test
    void aFormulaSlipBrewsItsHerbsInTheDingWhereExtraHerbsStrengthenOrLengthenAndAForeignOneSpoilsTheBatch() {
        ServerPlayer player = player();
        AlchemyChemistry.Dose base = AlchemyChemistry.formula("huichun").effects().get(AlchemyChemistry.Effect.HEALTH);

        ItemStack stronger = brew(player, 9000, "huichun", Map.of("ninglu_zhi", 1));
        assertTrue(stronger.m_150930_(AlchemyContent.pill("huichun")));
        assertEquals(5, stronger.m_41613_());
        // One ninglu_zhi raises the amount by exactly one and keeps the duration, and the batch is
        // still five pills.
        assertEquals(new AlchemyChemistry.Dose(base.amount() + 1, base.ticks()),
                PillData.effects(stronger).get(AlchemyChemistry.Effect.HEALTH), "a dew fungus heals one percent more");

        ItemStack longer = brew(player, 9010, "huichun", Map.of("catalyst_blossom", 1));
        // A catalyst blossom changes only the duration and adds no effect of its own, hence the
        // size of one.
        assertEquals(new AlchemyChemistry.Dose(base.amount(), 150), PillData.effects(longer).get(AlchemyChemistry.Effect.HEALTH),
                "a catalyst blossom lengthens the healing by a quarter");
        assertEquals(1, PillData.effects(longer).size());

        ItemStack spoiled = brew(player, 9020, "huichun", Map.of("lingquan_leaf", 1));
        assertTrue(spoiled.m_150930_(ModItems.ASHES.get()), "a Qi herb has nothing to add to a healing pill");
        assertEquals(5, spoiled.m_41613_());
    }

    @Test
    void aPillEatenGivesItsInstantAndTimedDosesAndASecondInsideTheCooldownDoesNothing() {
        ServerPlayer player = player();
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(0));
        ItemStack left = use(player, pills("qingling"));
        assertEquals(4, left.m_41613_());
        long need = CultivationLevels.getTotalQiNeeded("筑基前期");
        // The instant part is a tenth of a percent of the Qi the level needs, cast down to long;
        // for example, a need of 50000 gives 50.
        assertEquals((long) (need * 0.001), ModAttachments.getData(player).cultivationProgress(), "a tenth of a percent at once");
        assertEquals(0, ModAttachments.getData(player).qi(), "the Qi comes over time");

        left = use(player, left);
        assertEquals(4, left.m_41613_(), "the next pill waits a second");
        assertEquals((long) (need * 0.001), ModAttachments.getData(player).cultivationProgress());

        tick(200);
        int maxQi = CultivationLevels.getLevelDef("筑基前期").maxQi() + ModAttachments.getData(player).maxQiBonus();
        // The timed Qi is three percent of max Qi, bonus included, rounded down; for example, a
        // max of 1050 gives 31.
        assertEquals((int) Math.floor(maxQi * 0.03), ModAttachments.getData(player).qi(), "three percent of max Qi over ten seconds");
    }

    @Test
    void theJadeBottleStoresThirtyTwoPillsFeedsOneAtATimeAndGivesThemOutInLooseStacks() {
        ServerPlayer player = player();
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        player.m_150109_().m_6836_(9, pills("qingling").m_255036_(16));
        // Two loose stacks of 16 make the 32 the bottle is filled to.
        player.m_150109_().m_6836_(10, pills("qingling").m_255036_(16));
        player.m_20260_(true);
        use(player, bottle);
        JadeBottleMenu menu = (JadeBottleMenu) player.f_36096_;
        // Moving menu slots 1 and 2 into the bottle empties inventory slots 9 and 10, as the
        // assertion after shows.
        menu.m_7648_(player, 1);
        menu.m_7648_(player, 2);
        assertEquals(32, JadeBottleItem.contents(bottle).m_41613_());
        assertTrue(player.m_150109_().m_8020_(9).m_41619_() && player.m_150109_().m_8020_(10).m_41619_());
        player.m_6915_();

        FriendlyByteBuf sent = new FriendlyByteBuf(Unpooled.buffer());
        // The client's menu is built from this buffer alone: it holds the selected slot, which is
        // where use put the bottle.
        sent.m_130130_(player.m_150109_().f_35977_);
        JadeBottleMenu client = AlchemyContent.BOTTLE_MENU.get().create(2, player.m_150109_(), sent);
        assertEquals(32, client.m_38853_(0).m_7993_().m_41613_(), "the client's menu opens on the slot the server sent");

        player.m_20260_(false);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationProgress(0L));
        // Without the flag, using the bottle eats one pill, so 32 becomes 31 and the progress
        // reset to zero just before moves up.
        use(player, bottle);
        assertEquals(31, JadeBottleItem.contents(bottle).m_41613_());
        assertTrue(ModAttachments.getData(player).cultivationProgress() > 0, "a pill from the bottle is eaten");

        player.m_20260_(true);
        use(player, bottle);
        menu = (JadeBottleMenu) player.f_36096_;
        // A pickup from the bottle's slot takes only 16 of the 31.
        menu.m_150399_(0, 0, ClickType.PICKUP, player);
        assertEquals(16, menu.m_142621_().m_41613_(), "a hand takes one loose stack");
        // The carried 16 go to the inventory and the cursor is emptied first; otherwise they would
        // not be in the count below.
        player.m_150109_().m_36054_(menu.m_142621_());
        menu.m_142503_(ItemStack.f_41583_);
        // The quick move then empties the bottle: 16 plus the 15 left make the 31 counted, with no
        // stack over 16.
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
        player.m_6915_();
        assertTrue(JadeBottleItem.contents(bottle).m_41619_());
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(AlchemyContent.pill("qingling"))) {
                assertTrue(stack.m_41613_() <= 16);
                total += stack.m_41613_();
            }
        }
        assertEquals(31, total);
        player.m_20260_(false);
    }

    @Test
    void aPillsCombatEffectsWardNextSpellNextBlowAndLowHealth() {
        ServerPlayer player = player();
        use(player, pills("bixie"));
        assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100)), "the ward keeps wither off");

        // Twenty ticks is the one-second wait before another pill is eaten; the same wait comes
        // before each pill below.
        tick(20);
        use(player, pills("ningqi"));
        assertTrue(ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), 100));
        assertEquals(910, ModAttachments.getData(player).qi(), "the next spell costs a tenth less");
        assertTrue(ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), 100));
        assertEquals(810, ModAttachments.getData(player).qi(), "once");

        tick(20);
        use(player, pills("pozhang"));
        // A cow has 10 health: a bare-hand blow of 1, a quarter harder, leaves 8.75, and the next,
        // back at 1, leaves 7.75.
        Cow cow = EntityType.f_20557_.m_20615_(level());
        cow.m_6034_(9100.5D, 80.0D, 40.5D);
        level().m_7967_(cow);
        player.m_5706_(cow);
        assertEquals(8.75F, cow.m_21223_(), 0.001F, "the next blow hits a quarter harder");
        tick(20);
        player.m_5706_(cow);
        assertEquals(7.75F, cow.m_21223_(), 0.001F, "once");
        cow.m_146870_();

        tick(20);
        use(player, pills("xumai"));
        float max = player.m_21233_();
        // Losing 90 percent of max health leaves the player below the fifth that the xumai dose
        // waits for.
        player.m_6469_(player.m_269291_().m_269264_(), max * 0.9F);
        float low = player.m_21223_();
        tick(900);
        // With a max of 20: 2 health is left, and 6 is expected after 45 seconds.
        assertEquals(low + max * 0.2F, player.m_21223_(), 0.02F, "below a fifth of health a fifth of it comes back over 45 seconds");
    }

    @Test
    void anHerbsPatchFeaturePlantsItOnDirtNeverOnStone() {
        ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
        BlockPos origin = new BlockPos(0, 65, 0);
        // Dirt where x is negative and stone from x 0 up, so any herb at x 0 to 3 would stand on
        // stone.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.m_46597_(new BlockPos(x, 64, z), (x < 0 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_());
            }
        }
        @SuppressWarnings("unchecked")
        Feature<NoneFeatureConfiguration> feature = (Feature<NoneFeatureConfiguration>) ForgeRegistries.FEATURES.getValue(
                new ResourceLocation("immortal_cultivation_mod", "qingling_grass"));
        // Seed 7 fixes the random source so each run picks the same cells, and placing must report
        // success.
        assertTrue(feature.m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, null, RandomSource.m_216335_(7L),
                origin, NoneFeatureConfiguration.f_67816_)));
        int planted = 0;
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                boolean herb = level.m_8055_(new BlockPos(x, 65, z)).m_60713_(AlchemyContent.PLANT_BLOCKS.get("qingling_grass").get());
                assertFalse(herb && x >= 0, "no herb on stone");
                planted += herb ? 1 : 0;
            }
        }
        assertTrue(planted > 0);
        run(AlchemyPlantGameTests::newHerbsPlaceHarvestAndRequireSoil);
    }

    @Test
    void brewingAndTheForgeFollowTheirGameTests() {
        // Each method gets a new level and up to 300 ticks to succeed, or the test fails.
        run(AlchemyGameTests::extraHerbsCannotIntroduceNewPillAbilities,
                AlchemyGameTests::baseRecipesRetainExactEffects,
                AlchemyGameTests::conflictsDestroyEntireBatchAndHarmonyRescuesIt,
                AlchemyGameTests::formulasUseForgeSlipsAndKeepPillChemistry,
                AlchemyGameTests::legacyPillsUseForgeRecipesAndRetiredItemsMigrate);
    }

    @Test
    void dosesAndTheirEffectsFollowTheirGameTests() {
        run(AlchemyGameTests::percentageRecoveryUsesActualMaximumsAndCarriesFractions,
                AlchemyGameTests::savedFixedDosesMigrateToPercentageTooltips,
                AlchemyGameTests::savedPillBalancePreservesBonusesAndSurvivesReload,
                AlchemyGameTests::batchDataStacksAndSurvivesSaving,
                AlchemyGameTests::timedRecoveryAndBuffExpiry,
                AlchemyGameTests::newProtectionAndPotionEffects,
                AlchemyGameTests::emergencyRegenTriggersOnce,
                AlchemyGameTests::qiSpellDiscountIsOneUseAndRequiresPayment,
                AlchemyGameTests::barrierBreakingAffectsOneMeleeHit);
    }

    @Test
    void theJadeBottleFollowsItsGameTests() {
        run(AlchemyGameTests::bottleCapacityMatchingAndSaveLoad,
                AlchemyGameTests::bottlePickupAndHotbarRespectLoosePillStackLimit,
                AlchemyGameTests::bottleThrowRespectsLoosePillStackLimit,
                AlchemyGameTests::bottleUseConsumesOnlyOneAndRetainsBottle);
    }
}
