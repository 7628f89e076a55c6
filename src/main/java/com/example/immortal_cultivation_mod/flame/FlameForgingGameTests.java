/*
 * Runs end-to-end game tests of the spirit-flame forging rules: flame blocks placed under a ding,
 * batches that are heated, saved and reloaded, and the stats, quality, durability and combat
 * effects that each flame writes into finished weapons. Most tests build a fresh ding with
 * forge(), load it with fill() using stacks from materials(), and open a Forger in
 * try-with-resources wherever a player or Qi is needed. Items and block entities are saved to NBT
 * and read back, which shows that flame identity and bonuses survive persistence without being
 * applied a second time. Each test ends with the helper's completion call once all its checks have
 * passed.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the public static test methods under the mod's namespace. With the prefix flag set to
 * false, each test's template name, "fate_test" here, is used as written.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameForgingGameTests {
    /**
     * Relative position of the ding inside the test structure. forge() puts the heat source one
     * block below it and a support block one block below that. Most placement calls here offset
     * from this position.
     */
    private static final BlockPos FORGE = new BlockPos(3, 2, 3);

    /**
     * Places each special flame kind under the ding and checks that it renders through an animated
     * block entity reporting the same kind. It then round-trips both the block state and the block
     * entity through NBT to show the kind is restored exactly. Finally it checks that the two
     * legacy fire blocks keep their own temperature ranges, and that True Fire gets no
     * spirit-flame block entity.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void everyAnimatedFlameBlockSavesKindAndKeepsLegacyHeatSeparate(GameTestHelper helper) {
        // forge() is called only for the ding it returns; the ding's range is read after each
        // legacy fire placement below.
        DingBlockEntity ding = forge(helper);
        // Absolute position of the flame cell, used for direct reads from the level. The helper's
        // own placement calls take the relative position instead.
        BlockPos firePos = helper.m_177449_(FORGE.m_7495_());
        for (FlameKind kind : FlameKind.values()) {
            // Only kinds marked special are placed and round-tripped; the rest are skipped.
            if (!kind.special()) continue;
            helper.m_177245_(FORGE.m_7495_(), kind.block());
            // The state and block entity are read straight from the level after placement, so
            // these checks see whatever the flame block actually created.
            BlockState state = helper.m_177100_().m_8055_(firePos);
            BlockEntity blockEntity = helper.m_177100_().m_7702_(firePos);
            helper.m_246336_(state.m_60799_() == RenderShape.ENTITYBLOCK_ANIMATED
                    && blockEntity instanceof SpiritFlameBlockEntity flame && flame.kind() == kind,
                    "Each placed flame uses its real animated block entity: " + kind);
            // Writes the block state to a tag and rebuilds it against the world's block registry,
            // so the lookup path is tested rather than the live state being reused.
            CompoundTag savedState = NbtUtils.m_129202_(state);
            BlockState loadedState = NbtUtils.m_247651_(
                    GameApi.registryAccess(helper.m_177100_()).m_255025_(Registries.f_256747_), savedState);
            // Saves the block entity together with its metadata and recreates it at the same
            // position from that tag alone. This is the path a reload takes.
            CompoundTag savedEntity = blockEntity.m_187482_();
            BlockEntity loadedEntity = BlockEntity.m_155241_(firePos, loadedState, savedEntity);
            // The reloaded block must match the kind's block and hold a flame entity of the same
            // kind, and the extra state check on the reloaded state must be false.
            helper.m_246336_(loadedState.m_60713_(kind.block())
                    && loadedEntity instanceof SpiritFlameBlockEntity loadedFlame
                    && loadedFlame.kind() == kind && !loadedState.m_60823_(),
                    "Saved block state and entity metadata restore the exact persistent flame kind: " + kind);
        }

        // Replaces the last special flame with the legacy Spirit Fire block. The assertion follows
        // at once with no tick in between, so the ding must read the block below it on demand.
        helper.m_177245_(FORGE.m_7495_(), ModBlocks.LING_FIRE.get());
        helper.m_246336_(ding.lowestFireTemp() == 0 && ding.highestFireTemp() == 4000,
                "Legacy Spirit Fire keeps its original 4000-degree ceiling");
        // True Fire keeps a zero floor but a 10000 ceiling, and the same cell must then hold no
        // spirit-flame block entity.
        helper.m_177245_(FORGE.m_7495_(), ModBlocks.ZHEN_FIRE.get());
        helper.m_246336_(ding.lowestFireTemp() == 0 && ding.highestFireTemp() == 10000
                && !(helper.m_177100_().m_7702_(firePos) instanceof SpiritFlameBlockEntity),
                "Legacy True Fire retains its separate behavior and ceiling with a zero-degree floor");
        helper.m_177412_();
    }

    /**
     * Checks the catalog values, then shows that each special flame block sets the ding's fire
     * range and Qi cost, needs a solid support, and disappears when that support is removed. It
     * ends by checking that lava and lit furnaces give only the ordinary 0 to 4000 range at cost
     * 10, and that an unlit furnace gives no heat.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void catalogBlocksSupplyTheirActualHeatAndRequireSupport(GameTestHelper helper) {
        DingBlockEntity ding = forge(helper);
        // Crimson's power and stability are fixed catalog values: 320 and 78.
        helper.m_246336_(FlameKind.CRIMSON.power() == 320 && FlameKind.CRIMSON.stability() == 78,
                "Crimson flame preserves the specified forge power and stability");
        for (FlameKind kind : FlameKind.values()) {
            // Every kind, special or not, must resolve back to itself from its saved id and have a
            // minimum strictly below its maximum, so a loaded flame id never gives an empty range.
            helper.m_246336_(FlameKind.fromId(kind.id()) == kind && kind.minTemperature() < kind.maxTemperature(),
                    "Saved flame IDs resolve to a usable temperature range: " + kind);
            // Non-special kinds are only checked for their id and range; the block checks below
            // apply to special kinds.
            if (!kind.special()) continue;

            // The ding's fire presence, range and cost must all match the placed kind's catalog
            // values, with no tick between placement and the check.
            helper.m_177245_(FORGE.m_7495_(), kind.block());
            helper.m_246336_(ding.hasFireBelow()
                            && ding.lowestFireTemp() == kind.minTemperature()
                            && ding.highestFireTemp() == kind.maxTemperature()
                            && ding.fireCost() == kind.qiCost(),
                    "A real flame block drives the ding's temperature and Qi cost: " + kind);
            // The placed block must be a spirit flame block of the same kind, and the state must
            // pass the level survival check at that position while the support is present.
            BlockState state = helper.m_177100_().m_8055_(helper.m_177449_(FORGE.m_7495_()));
            helper.m_246336_(state.m_60734_() instanceof SpiritFlameBlock flame && flame.kind() == kind
                            && state.m_60710_(helper.m_177100_(), helper.m_177449_(FORGE.m_7495_())),
                    "Placed flames retain their kind and survive on a solid support");
            // Clears the support two blocks below the forge. The flame must be gone at once, not
            // spread elsewhere. The support is then put back so the next kind starts from the same
            // layout.
            helper.m_177245_(FORGE.m_7495_().m_7495_(), Blocks.f_50016_);
            helper.m_246336_(helper.m_177100_().m_8055_(helper.m_177449_(FORGE.m_7495_())).m_60795_(),
                    "Removing the support removes the permanent flame without spreading it");
            helper.m_177245_(FORGE.m_7495_().m_7495_(), Blocks.f_50069_);
        }

        // Lava and the lit states of three furnace-type blocks form the fallback sources. Each
        // must give the same range, 0 to 4000, and a cost of 10.
        for (var source : List.of(
                Blocks.f_49991_.m_49966_(),
                Blocks.f_50094_.m_49966_().m_61124_(BlockStateProperties.f_61443_, true),
                Blocks.f_50620_.m_49966_().m_61124_(BlockStateProperties.f_61443_, true),
                Blocks.f_50619_.m_49966_().m_61124_(BlockStateProperties.f_61443_, true))) {
            // This placement call takes a full block state, so the lit property set above is kept.
            // The plain block placement used elsewhere would not keep it.
            helper.m_177252_(FORGE.m_7495_(), source);
            helper.m_246336_(ding.hasFireBelow() && ding.lowestFireTemp() == 0
                            && ding.highestFireTemp() == 4000 && ding.fireCost() == 10,
                    "Lava and burning furnaces reach Qi Refining forge heat without reaching Foundation heat");
        }
        // Placing the furnace by its block alone gives its default, unlit state, which must give
        // no fire at all.
        helper.m_177245_(FORGE.m_7495_(), Blocks.f_50094_);
        helper.m_246336_(!ding.hasFireBelow(), "An unlit furnace cannot supply forge heat");
        helper.m_177412_();
    }

    /**
     * Checks which special flames reach Foundation and Golden Core heat for native weapon recipes.
     * It then shows that shard reforging inherits the original weapon's Golden Core requirement.
     * Forging with too weak a flame must neither start nor spend Qi. It also shows that a running
     * Wood batch survives save and reload, and that an edited save with ordinary fire is rejected
     * without losing inputs.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void specialFlameCeilingGuardsNativeWeaponsAndOriginalShardRank(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe foundation = ForgingSystem.recipeById("black_iron_jian");
        ForgingSystem.ForgingRecipe goldenCore = ForgingSystem.recipeById("seven_star_sword");
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            // Expected Golden Core eligibility for each special flame. Kinds not listed, including
            // EARTH and CRIMSON used below, are expected to fall short.
            boolean goldenCoreEligible = switch (kind) {
                case WOOD, SOLAR, NETHER, THUNDER, DRAGON, HEAVENLY -> true;
                default -> false;
            };
            helper.m_246336_(ForgingSystem.canUseFire(foundation, kind.id()),
                    "Every catalog spirit flame reaches Foundation forging heat");
            helper.m_246336_(ForgingSystem.canUseFire(goldenCore, kind.id()) == goldenCoreEligible,
                    "Only flames reaching Golden Core heat qualify for its weapon recipe");
        }

        // Sets the sword to tier 7 before splitting, so the shards carry that rank. Two stacks of
        // 64 high spirit stones are then added to complete the reforge input list.
        ItemStack original = new ItemStack(ModItems.SEVEN_STAR_SWORD.get());
        WeaponRestrictionSystem.debugSetTier(original, 7);
        var shards = new ArrayList<>(WeaponShardSystem.split(original, GameApi.registryAccess(helper.m_177100_())));
        shards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        shards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        ForgingSystem.ForgingRecipe reforge = ForgingSystem.recipeById("weapon_shard_reforge");
        // This overload also receives the shards, so the heat rule comes from the original weapon.
        // EARTH, CRIMSON, normal_fire and ling_fire must fail; zhen_fire and WOOD must pass.
        helper.m_246336_(!ForgingSystem.canUseFire(reforge, FlameKind.EARTH.id(), shards)
                        && !ForgingSystem.canUseFire(reforge, FlameKind.CRIMSON.id(), shards)
                        && !ForgingSystem.canUseFire(reforge, "normal_fire", shards)
                        && !ForgingSystem.canUseFire(reforge, "ling_fire", shards)
                        && ForgingSystem.canUseFire(reforge, "zhen_fire", shards)
                        && ForgingSystem.canUseFire(reforge, FlameKind.WOOD.id(), shards),
                "Shard reforging cannot bypass its native Golden Core heat with ordinary or weaker flames");

        // try-with-resources closes the Forger, which discards the test player and closes its
        // channel even if a check fails partway.
        try (Forger forger = new Forger(helper)) {
            DingBlockEntity ding = forge(helper);
            fill(ding, goldenCore, materials(goldenCore));
            // EARTH is below Golden Core heat according to the eligibility switch above, so the
            // start attempt that follows must be refused.
            helper.m_177245_(FORGE.m_7495_(), FlameKind.EARTH.block());
            // Qi is captured before the refused start so the check can show that the refusal cost
            // nothing.
            int qi = ModAttachments.getData(forger.player).qi();
            ding.startForging(forger.player);
            helper.m_246336_(ding.data(4) == 0 && ModAttachments.getData(forger.player).qi() == qi,
                    "An insufficient flame cannot start the forge or spend player Qi");
            // Swapping the flame to WOOD without refilling reuses the inputs left in place by the
            // refused start.
            helper.m_177245_(FORGE.m_7495_(), FlameKind.WOOD.block());
            ding.startForging(forger.player);
            for (int i = 0; i < 26; i++) ding.heatPulse(forger.player);
            // The expected Qi covers 100 for starting plus one WOOD catalog cost for each of the
            // 26 pulses: qi - 100 - 26 * WOOD.qiCost(). The pulses must also have brought both the
            // current and the target temperature to exactly 6500.
            helper.m_246336_(ding.data(4) == 1 && ding.data(0) == 6500 && ding.data(1) == 6500
                            && ModAttachments.getData(forger.player).qi() == qi - 100 - 26 * FlameKind.WOOD.qiCost(),
                    "Wood flame really heats a Golden Core batch and charges its catalog pulse cost");

            // Saves the running ding, loads the tag into a fresh block entity at the same position
            // and gives it the test level. The menu built next therefore sees only what survived
            // serialization.
            var saved = ding.m_187480_();
            DingBlockEntity loaded = new DingBlockEntity(ding.m_58899_(), ding.m_58900_());
            loaded.m_142466_(saved);
            loaded.m_142339_(helper.m_177100_());
            // The menu is built directly on the reloaded entity, and its temperature, target,
            // range and cost must match both the saved values and WOOD's catalog values.
            DingMenu menu = new DingMenu(1, forger.player.m_150109_(), loaded);
            helper.m_246336_(saved.m_128461_("activeFireType").equals(FlameKind.WOOD.id())
                            && menu.temperature() == 6500 && menu.targetTemperature() == 6500
                            && menu.lowTemp() == FlameKind.WOOD.minTemperature()
                            && menu.highTemp() == FlameKind.WOOD.maxTemperature()
                            && menu.fireCost() == FlameKind.WOOD.qiCost(),
                    "A saved and reopened batch retains its actual flame identity, target and heat");

            // Calling forge() again first clears the ding cell, so the ding at this position is
            // replaced by a new, empty one.
            DingBlockEntity reforging = forge(helper);
            helper.m_177245_(FORGE.m_7495_(), FlameKind.WOOD.block());
            fill(reforging, reforge, shards);
            reforging.startForging(forger.player);
            helper.m_246336_(reforging.data(4) == 1,
                    "Start a real Golden Core shard reforge with sufficient heat");
            // Rewrites the saved flame id to normal_fire and places the ordinary block under the
            // forge. This mimics a save where the Golden Core reforge had only weak heat.
            var oldReforge = reforging.m_187480_();
            oldReforge.m_128359_("activeFireType", "normal_fire");
            helper.m_177245_(FORGE.m_7495_(), Blocks.f_50083_);
            DingBlockEntity weak = new DingBlockEntity(reforging.m_58899_(), reforging.m_58900_());
            weak.m_142466_(oldReforge);
            weak.m_142339_(helper.m_177100_());
            // One server tick on the reloaded ding must stop the batch and leave output slot 31
            // empty.
            DingBlockEntity.serverTick(helper.m_177100_(), weak.m_58899_(), weak.m_58900_(), weak);
            helper.m_246336_(weak.data(4) == 0 && weak.m_8020_(31).m_41619_(),
                    "An old ordinary-fire reforge cannot bypass the serialized Golden Core heat requirement");
            // Input slots start at 1, matching fill(). Each stack in the rejected ding must match
            // the one in the running ding, so nothing was melted when the batch was refused.
            for (int i = 0; i < shards.size(); i++) {
                helper.m_246336_(ItemStack.m_41728_(weak.m_8020_(1 + i), reforging.m_8020_(1 + i)),
                        "Rejected saved reforge preserves every unmelted shard and stone stack");
            }
        }
        helper.m_177412_();
    }

    /**
     * Shows that a reloaded batch cannot carry heat above the live flame's ceiling. It also shows
     * that quality sampling and the menu only see the clamped value, and that a save naming
     * Crimson with a Golden Core target is stopped once Crimson is the flame below.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void savedFlameBatchesRejectOldTargetsAndClampHeatBeforeSampling(GameTestHelper helper) {
        try (Forger forger = new Forger(helper)) {
            helper.m_177100_().m_8834_(forger.player);
            // seven_star_sword is the Golden Core recipe whose eligibility the earlier test
            // checks; WOOD is one of the flames that qualify.
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("seven_star_sword");
            DingBlockEntity ding = forge(helper);
            fill(ding, recipe, materials(recipe));
            helper.m_177245_(FORGE.m_7495_(), FlameKind.WOOD.block());
            ding.startForging(forger.player);
            helper.m_246336_(ding.data(4) == 1, "Create a valid saved Golden Core batch");

            // Builds a save with 20 progress ticks, a maximum of at least 200 and a temperature
            // 2000 above WOOD's ceiling. Math.max keeps a longer saved duration but never lets the
            // total drop below 200, so 20 ticks stay well short of it.
            var oversized = ding.m_187480_();
            oversized.m_128405_("progressTicks", 20);
            oversized.m_128405_("maxProgressTicks", Math.max(200, oversized.m_128451_("maxProgressTicks")));
            oversized.m_128405_("temperature", FlameKind.WOOD.maxTemperature() + 2000);
            DingBlockEntity loaded = new DingBlockEntity(ding.m_58899_(), ding.m_58900_());
            loaded.m_142466_(oversized);
            loaded.m_142339_(helper.m_177100_());
            DingBlockEntity.serverTick(helper.m_177100_(), loaded.m_58899_(), loaded.m_58900_(), loaded);
            // After one tick the heat must equal WOOD's ceiling minus 35: the saved value is
            // clamped first and then cools for the tick. With a ceiling of 7000, for example, the
            // reading would be 6965 rather than 8965.
            helper.m_246336_(loaded.data(4) == 1
                            && loaded.data(0) == FlameKind.WOOD.maxTemperature() - 35,
                    "Reloaded heat is clamped to the live flame ceiling before ordinary cooling");
            var ticked = loaded.m_187480_();
            // Quality is only sampled on ticks where game time is a multiple of 20, so this check
            // runs only then. The one sample must equal the clamped ceiling, not the saved
            // temperature 2000 above it.
            if (helper.m_177100_().m_46467_() % 20L == 0L) {
                helper.m_246336_(ticked.m_128454_("temperatureSamples") == 1L
                                && ticked.m_128454_("temperatureTotal") == FlameKind.WOOD.maxTemperature(),
                        "A quality sample receives the clamped heat, never the stale saved temperature");
            }
            // One pulse after cooling must bring the heat back to the ceiling and no higher. The
            // menu then reports WOOD's range and cost.
            loaded.heatPulse(forger.player);
            DingMenu menu = new DingMenu(1, forger.player.m_150109_(), loaded);
            helper.m_246336_(menu.temperature() == FlameKind.WOOD.maxTemperature()
                            && menu.lowTemp() == FlameKind.WOOD.minTemperature()
                            && menu.highTemp() == FlameKind.WOOD.maxTemperature()
                            && menu.fireCost() == FlameKind.WOOD.qiCost(),
                    "Heat pulses and reopened menu data obey the live flame range and Qi cost");

            // Copies the oversized save and rewrites it as a Crimson batch with target and
            // temperature at 6500. With the Crimson block placed below, one tick must stop the
            // batch because the live ceiling no longer reaches that target.
            var oldCrimson = oversized.m_6426_();
            oldCrimson.m_128359_("activeFireType", FlameKind.CRIMSON.id());
            oldCrimson.m_128405_("targetTemperature", 6500);
            oldCrimson.m_128405_("temperature", 6500);
            helper.m_177245_(FORGE.m_7495_(), FlameKind.CRIMSON.block());
            DingBlockEntity rejected = new DingBlockEntity(ding.m_58899_(), ding.m_58900_());
            rejected.m_142466_(oldCrimson);
            rejected.m_142339_(helper.m_177100_());
            DingBlockEntity.serverTick(helper.m_177100_(), rejected.m_58899_(), rejected.m_58900_(), rejected);
            helper.m_246336_(rejected.data(4) == 0,
                    "An old Crimson Golden Core target cannot continue after its flame ceiling is reduced");
        }
        helper.m_177412_();
    }

    /**
     * Shows that Crimson's durability and fire-storage bonuses change the real tempered weapon,
     * persist through NBT without compounding, and ignite a struck target. It also shows that
     * Earth raises the stored mold quality by 5.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void crimsonAndEarthBonusesChangeFinishedWeaponsAndQuality(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        // Both weapons use the same inputs and the same 3500-degree mold and differ only in flame
        // id, so any gap between them comes from the flame bonus.
        ItemStack plain = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack crimson = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.CRIMSON.id()));
        int max = crimson.m_41776_();
        helper.m_246336_(max > plain.m_41776_()
                        && ForgingSystem.forgedStat(crimson, "flame_durability_percent") == 5,
                "Crimson forging adds real maximum durability to the tempered weapon");
        // Durability is applied three times, then once more after reload; the maximum must stay
        // equal to the first reading. This shows the bonus is stored once and not multiplied on
        // each call.
        for (int i = 0; i < 3; i++) ForgingSystem.applyForgedDurability(crimson);
        // Round-trips the Crimson weapon through an item save and parse; a failed parse throws and
        // fails the test.
        ItemStack loaded = PersistenceCompat.parse(crimson.m_41739_(new CompoundTag()))
                .orElseThrow();
        ForgingSystem.applyForgedDurability(loaded);
        helper.m_246336_(loaded.m_41776_() == max
                        && ForgingSystem.adjustInjectedQiDamage(loaded, 100f)
                            > ForgingSystem.adjustInjectedQiDamage(plain, 100f),
                "Saved crimson bonuses persist and never repeatedly multiply durability");
        // The zombie is created but never added to the level; it serves only as the target of the
        // hit effects.
        Zombie target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Create a target for the actual on-hit fire bonus");
        ForgingSystem.applyWeaponHitEffects(loaded, target);
        helper.m_246336_(target.m_6060_(),
                "Crimson's existing fire-storage stat actually ignites its target");

        // Molds are compared without tempering: at the same 3200 degrees, Earth's stored quality
        // must be exactly the control's plus 5.
        ItemStack earth = ForgingSystem.createMold(recipe, inputs, 3200.0, FlameKind.EARTH.id());
        ItemStack control = ForgingSystem.createMold(recipe, inputs, 3200.0, "ling_fire");
        helper.m_246336_(data(earth).m_128451_("quality") == data(control).m_128451_("quality") + 5,
                "Earth flame improves the actual mold quality rather than only its tooltip");
        helper.m_177412_();
    }

    /**
     * Shows that a failed Wood-flame batch refunds part of each consumed non-stone ingredient
     * once, with its components intact. A second tick must not repeat the refund, and metal
     * recipes get no Wood salvage.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void woodFlameReturnsConsumedIngredientsOnceOnFailure(GameTestHelper helper) {
        try (Forger forger = new Forger(helper)) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("fuchen");
            DingBlockEntity ding = forge(helper);
            helper.m_177245_(FORGE.m_7495_(), FlameKind.WOOD.block());
            List<ItemStack> inputs = materials(recipe);
            // fill() copies each input, so the inputs list stays unchanged and can be used below
            // to compute what each slot should hold.
            fill(ding, recipe, inputs);
            ding.startForging(forger.player);
            helper.m_246336_(ding.data(4) == 1, "Start a real wood-flame staff batch");
            // Removes the flame during the batch. The next tick finds no fire and fails the batch,
            // leaving ashes in output slot 31.
            helper.m_177245_(FORGE.m_7495_(), Blocks.f_50016_);
            DingBlockEntity.serverTick(helper.m_177100_(), ding.m_58899_(),
                    ding.m_58900_(), ding);
            helper.m_246336_(ding.m_8020_(31).m_150930_(ModItems.ASHES.get()) && ding.data(4) == 0,
                    "An interrupted forge still fails normally");
            int returned = 0;
            for (int i = 0; i < inputs.size(); i++) {
                ItemStack ingredient = inputs.get(i);
                ItemStack remaining = ding.m_8020_(1 + i);
                // Spirit stones are never refunded. Other inputs get back a quarter of their
                // count, rounded up: a stack of 5 returns 2, a stack of 1 returns 1.
                int expected = ForgingSystem.isRecipeSpiritStone(ingredient)
                        ? 0 : (ingredient.m_41613_() + 3) / 4;
                // When anything is returned, it must equal the original ingredient in item and
                // components, so the purity 100 that materials() set is kept.
                helper.m_246336_(remaining.m_41613_() == expected
                                && (expected == 0 || ItemStack.m_150942_(
                                    ingredient, remaining)),
                        "Wood flame returns only consumed original ingredients, preserving purity and components");
                returned += remaining.m_41613_();
            }
            helper.m_246336_(returned > 0,
                    "Material-loss reduction returns real ingredient units");
            // A second tick on the already stopped ding must leave the refunded counts unchanged.
            DingBlockEntity.serverTick(helper.m_177100_(), ding.m_58899_(),
                    ding.m_58900_(), ding);
            int after = 0;
            for (int i = 0; i < inputs.size(); i++) after += ding.m_8020_(1 + i).m_41613_();
            helper.m_246336_(after == returned,
                    "Repeated stopped forge ticks cannot duplicate salvaged materials");

            ForgingSystem.ForgingRecipe metal = ForgingSystem.recipeById("heavy_iron_bracer");
            // Iron in any amount gets no refund under WOOD once the recipe is not wood-compatible;
            // here 8 units give 0.
            helper.m_246336_(!ForgingSystem.woodFlameCompatible(metal)
                            && ForgingSystem.woodFlameSalvageCount(metal, FlameKind.WOOD.id(),
                                new ItemStack(Items.f_42416_, 8)) == 0,
                    "Unrelated metal forging receives no wood-flame material discount");
        }
        helper.m_177412_();
    }

    /**
     * Compares Solar, Nether and Thunder weapons with a plain Spirit Fire weapon inside the damage
     * calculation. It checks Nether's thought damage on a real player, uses a seeded random to
     * show that Thunder's lightning affinity appears in both outcomes, and checks that Thunder
     * weapons wear less from tribulation.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void solarNetherAndThunderBonusesEnterRealCombatStats(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        ItemStack plain = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack solar = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.SOLAR.id()));
        ItemStack nether = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.NETHER.id()));
        Zombie target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Create an armored combat target");
        // Armor on the target gives armor penetration something to reduce, so Solar's penetration
        // bonus can show in the damage.
        target.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        helper.m_246336_(ForgingSystem.adjustWeaponDamage(solar, target, 20f)
                        > ForgingSystem.adjustWeaponDamage(plain, target, 20f)
                        && ForgingSystem.forgedStat(solar, "armor_pen_percent")
                            > ForgingSystem.forgedStat(plain, "armor_pen_percent"),
                "Solar sharpness and armor penetration affect the existing weapon damage pipeline");
        helper.m_246336_(ForgingSystem.adjustWeaponDamage(nether, target, 20f)
                        > ForgingSystem.adjustWeaponDamage(plain, target, 20f),
                "Nether spirit damage increases actual weapon damage");

        try (Forger forger = new Forger(helper)) {
            // Thoughts are set to 20 first so the 2-point loss can be seen in full and not hidden
            // by a floor at zero.
            ModAttachments.setData(forger.player, ModAttachments.getData(forger.player).withThoughts(20));
            int before = ModAttachments.getData(forger.player).thoughts();
            ForgingSystem.applyWeaponHitEffects(nether, forger.player);
            helper.m_246336_(ModAttachments.getData(forger.player).thoughts() == before - 2,
                    "Nether soul damage uses the real player thought damage path");
        }

        boolean affinity = false;
        boolean ordinary = false;
        // The fixed seed makes the 64 Thunder forges repeatable; for that seed they must give both
        // a weapon with affinity and one without.
        RandomSource random = RandomSource.m_216335_(894321L);
        for (int i = 0; i < 64; i++) {
            ItemStack thunder = ForgingSystem.temper(ForgingSystem.createMold(
                    recipe, inputs, 3500.0, FlameKind.THUNDER.id(), 3500, random));
            int lightning = ForgingSystem.forgedStat(thunder, "flame_lightning_damage_percent");
            // Tribulation resistance of 15 is unconditional; lightning affinity is either absent
            // or exactly 5, never any other value.
            helper.m_246336_(ForgingSystem.forgedStat(thunder, "tribulation_resistance_percent") == 15
                            && (lightning == 0 || lightning == 5),
                    "Every thunder forge gains resistance, with a bounded optional lightning affinity");
            if (lightning > 0) {
                affinity = true;
                helper.m_246336_(ForgingSystem.adjustWeaponDamage(thunder, target, 20f)
                                > ForgingSystem.adjustWeaponDamage(plain, target, 20f),
                        "Granted lightning affinity affects combat damage");
            } else ordinary = true;
        }
        helper.m_246336_(affinity && ordinary,
                "Seeded forging exercises both lightning-affinity outcomes");

        // A separate unseeded Thunder weapon is used for wear, so only its resistance matters
        // here, not its affinity outcome.
        ItemStack thunder = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.THUNDER.id()));
        // Both calls must return true. After one tribulation hit, the Thunder weapon's damage
        // value must then be below the plain one's.
        helper.m_246336_(WeaponTribulation.damageWeapon(thunder)
                        && WeaponTribulation.damageWeapon(plain)
                        && thunder.m_41773_() < plain.m_41773_(),
                "Thunder forging really reduces tribulation durability loss while plain weapons retain their old wear");
        helper.m_177412_();
    }

    /**
     * Checks the Crimson seed recipe found through its jade slip. It needs both beast drops, eight
     * stones and an average of 2000 degrees reachable with MORTAL flame. It must be refused
     * without its stones and, when forged, produce the seed item directly.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void crimsonSeedRecipeUsesBeastMaterialsAndOrdinaryHeat(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(
                new ItemStack(ModItems.CRIMSON_FLAME_SEED_YUJIAN.get()));
        helper.m_246336_(recipe != null && recipe.id().equals("crimson_flame_seed")
                        && recipe.directOutput()
                        && recipe.required().get(ModItems.CHI_LIN.get()) == 1
                        && recipe.required().get(ModItems.HUO_XI_BLOOD.get()) == 1
                        && recipe.spiritStoneCount() == 8
                        && recipe.averageTemp() == 2000
                        && ForgingSystem.canUseFire(recipe, FlameKind.MORTAL.id()),
                "The acquisition jade slip uses both fire-beast drops, eight stones and accessible mortal heat");
        List<ItemStack> ingredients = materials(recipe);
        helper.m_246336_(ForgingSystem.hasRequiredMaterials(recipe, ingredients),
                "The real seed recipe accepts its full finite ingredient batch");
        // Removing only the stone stack must make the otherwise complete batch insufficient.
        ingredients.removeIf(ForgingSystem::isRecipeSpiritStone);
        helper.m_246336_(!ForgingSystem.hasRequiredMaterials(recipe, ingredients),
                "The seed cannot bypass its stone cost");
        // materials() is called again because the previous list was changed by removeIf.
        ItemStack output = ForgingSystem.createMold(recipe, materials(recipe),
                2000.0, FlameKind.MORTAL.id());
        helper.m_246336_(output.m_150930_(ModItems.CRIMSON_FLAME_SEED.get()),
                "Successful forging creates the actual summonable crimson seed");
        helper.m_177412_();
    }

    /**
     * Checks the Dragon seed recipe and its horn requirement. It then checks Dragon's forged
     * stats, conditional fire-affinity damage, persistence through a shard reforge and effect on
     * tribulation power. It ends by checking the Qi-burn proc and a 2 percent Qi drain that cannot
     * be repeated within the same tick.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void dragonSeedRecipeAndWeaponBonusUseRealBeastMaterialsAndQiBurn(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe seedRecipe = ForgingSystem.recipe(
                new ItemStack(ModItems.DRAGON_FLAME_SEED_YUJIAN.get()));
        helper.m_246336_(seedRecipe != null && seedRecipe.id().equals("dragon_flame_seed")
                        && seedRecipe.directOutput()
                        && seedRecipe.required().get(ModItems.YUANYING_YAODAN.get()) == 1
                        && seedRecipe.required().get(ModItems.YANJIAO_HORN.get()) == 1
                        && seedRecipe.averageTemp() == 8500
                        && seedRecipe.spiritStoneCount() == 64,
                "Dragon seed refinement needs a Nascent Soul beast core, the flame dragon's horn and 64 stones");
        List<ItemStack> ingredients = materials(seedRecipe);
        // The seed is forged with THUNDER at 8500 degrees, matching the recipe's average
        // temperature.
        helper.m_246336_(ForgingSystem.hasRequiredMaterials(seedRecipe, ingredients)
                        && ForgingSystem.createMold(seedRecipe, ingredients, 8500.0,
                            FlameKind.THUNDER.id()).m_150930_(ModItems.DRAGON_FLAME_SEED.get()),
                "The actual Dragon recipe produces its summonable seed at accessible Nascent Soul flame heat");
        // Removing the horn alone must make the recipe fail, even though the beast core is still
        // present.
        ingredients.removeIf(stack -> stack.m_150930_(ModItems.YANJIAO_HORN.get()));
        helper.m_246336_(!ForgingSystem.hasRequiredMaterials(seedRecipe, ingredients),
                "An unrelated Nascent Soul core cannot replace the source dragon's horn");

        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        ItemStack plain = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack dragon = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.DRAGON.id()));
        helper.m_246336_(ForgingSystem.forgedStat(dragon, "qi_damage_percent") == 20
                        && ForgingSystem.forgedStat(dragon, "fire_storage") == 3
                        && ForgingSystem.forgedStat(dragon, "flame_fire_affinity_percent") == 35
                        && ForgingSystem.forgedStat(dragon, "flame_qi_burn_chance_percent") == 25
                        && ForgingSystem.adjustInjectedQiDamage(dragon, 100f)
                            > ForgingSystem.adjustInjectedQiDamage(plain, 100f),
                "Dragon's actual forged weapon carries stronger Fire storage, injected Qi and Qi-burning chance");

        // The zombie can burn; the Blaze is fire-immune. Neither is added to the level, and both
        // are discarded in the finally block.
        Zombie fireTarget = EntityType.f_20501_.m_20615_(helper.m_177100_());
        Blaze immuneTarget = EntityType.f_20551_.m_20615_(helper.m_177100_());
        try {
            float unlit = ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100f);
            fireTarget.m_7311_(200);
            float burning = ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100f);
            // The 0.001 tolerance allows for float rounding: with an unlit base of 100 the burning
            // damage must be 135, and with 120 it must be 162.
            helper.m_246336_(fireTarget.m_6060_()
                            && Math.abs(burning - unlit * 1.35f) < 0.001f,
                    "Dragon's Fire affinity adds exactly 35 percent damage against an already-burning nonimmune target");
            // Putting the fire out must bring the damage back to exactly the unlit value.
            fireTarget.m_20095_();
            helper.m_246336_(ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100f) == unlit,
                    "An unlit target receives no conditional Dragon Fire-affinity damage");
            float immune = ForgingSystem.adjustWeaponDamage(dragon, immuneTarget, 100f);
            immuneTarget.m_7311_(200);
            helper.m_246336_(immuneTarget.m_5825_()
                            && ForgingSystem.adjustWeaponDamage(dragon, immuneTarget, 100f) == immune,
                    "Fire-immune targets receive no Dragon Fire-affinity damage even with fire ticks");

            ItemStack restored = PersistenceCompat.parseOptional(dragon.m_41739_(new CompoundTag()));
            // The stack is set to tier 3 before splitting, and the two stone stacks added below
            // complete the reforge input.
            WeaponRestrictionSystem.debugSetTier(restored, 3);
            var parts = new ArrayList<>(WeaponShardSystem.split(
                    restored, GameApi.registryAccess(helper.m_177100_())));
            parts.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
            parts.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
            ItemStack reforged = WeaponShardSystem.reforge(
                    parts, GameApi.registryAccess(helper.m_177100_()));
            helper.m_246336_(
                    ForgingSystem.forgedStat(reforged, "flame_fire_affinity_percent") == 35,
                    "Tempering, item serialization and a complete paid shard reforge retain Dragon Fire affinity");
            // The control copy has only the affinity key removed from its forging tag, so any gap
            // in tribulation power can come only from that key.
            ItemStack control = reforged.m_41777_();
            CompoundTag controlTag = StackData.getOrDefault(control, DataComponents.CUSTOM_DATA,
                    CustomData.EMPTY).copyTag();
            controlTag.m_128469_("immortal_cultivation_mod.forging")
                    .m_128473_("flame_fire_affinity_percent");
            StackData.set(control, DataComponents.CUSTOM_DATA, CustomData.of(controlTag));
            helper.m_246336_(WeaponTribulation.power(reforged)
                            > WeaponTribulation.power(control),
                    "Weapon tribulation evaluates Dragon's real conditional attack potential");
        } finally {
            fireTarget.m_146870_();
            immuneTarget.m_146870_();
        }

        // Sets the Qi-burn chance to 100 so that one accepted hit always applies the effect.
        CompoundTag tag = StackData.getOrDefault(dragon, DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        tag.m_128469_("immortal_cultivation_mod.forging")
                .m_128405_("flame_qi_burn_chance_percent", 100);
        StackData.set(dragon, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        try (Forger target = new Forger(helper)) {
            int before = ModAttachments.getData(target.player).qi();
            ForgingSystem.applyAcceptedWeaponHitEffects(dragon, target.player);
            // The burn must be present with amplifier 1 after the accepted hit.
            helper.m_246336_(target.player.m_21023_(ModEffects.QI_FIRE_BURN.get())
                            && target.player.m_21124_(ModEffects.QI_FIRE_BURN.get())
                                .m_19564_() == 1,
                    "A deterministic accepted Dragon weapon hit applies the real stronger Qi-burn effect");
            var data = ModAttachments.getData(target.player);
            // Maximum Qi is the level's cap plus the bonus, at least 1. The drain is 2 percent
            // rounded up, (maximum + 49) / 50, at least 1 and capped at the int range. For a
            // maximum of 1000 the drain is 20; for 1001 it is 21.
            long maximum = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            int drain = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, (maximum + 49L) / 50L));
            ((BackportedEffectTick) ModEffects.QI_FIRE_BURN.get()).cultivation$applyEffectTick(target.player, 1);
            // One effect tick at amplifier 1 must lower Qi by exactly one drain, never below zero.
            helper.m_246336_(ModAttachments.getData(target.player).qi() == Math.max(0, before - drain),
                    "The real Dragon burn drains two percent of maximum Qi");
            ((BackportedEffectTick) ModEffects.QI_FIRE_BURN.get()).cultivation$applyEffectTick(target.player, 1);
            ((BackportedEffectTick) ModEffects.QI_FIRE_BURN.get()).cultivation$applyEffectTick(target.player, 0);
            // Two more ticks follow in the same game tick, one at amplifier 1 and one at 0. Qi
            // must still be exactly one drain below the starting value.
            helper.m_246336_(ModAttachments.getData(target.player).qi()
                            == Math.max(0, before - drain),
                    "Repeated same-tick burn and ordinary amplifier-zero contact cannot duplicate the Qi drain");
        }
        helper.m_177412_();
    }

    /**
     * Shows that Heavenly fire raises quality to 125 while legacy and Dragon fire stop at 100.
     * Higher quality must improve damage, injected Qi and durability, and all three must survive
     * saving and a shard reforge without being multiplied again. A recipe above 10000 degrees must
     * require Heavenly fire.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void heavenlyQualityExceedsOldCapAndGuardsNativeHighGradeHeat(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        ItemStack plain = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, "zhen_fire"));
        ItemStack heavenly = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.HEAVENLY.id()));
        // Each weapon's stored quality sits at its flame's cap: 100 for zhen_fire and 125 for
        // HEAVENLY. The extra 25 is also recorded as its own stat.
        helper.m_246336_(ForgingSystem.qualityCeiling("zhen_fire") == 100
                        && ForgingSystem.qualityCeiling(FlameKind.DRAGON.id()) == 100
                        && ForgingSystem.qualityCeiling(FlameKind.HEAVENLY.id()) == 125
                        && data(plain).m_128451_("quality") == 100
                        && data(heavenly).m_128451_("quality") == 125
                        && ForgingSystem.forgedStat(heavenly, "flame_heavenly_quality_percent") == 25,
                "Heavenly fire raises actual weapon quality to 125 while legacy and Dragon caps stay at 100");

        Zombie target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        try {
            helper.m_246336_(ForgingSystem.adjustWeaponDamage(heavenly, target, 100f)
                            > ForgingSystem.adjustWeaponDamage(plain, target, 100f)
                            && ForgingSystem.adjustInjectedQiDamage(heavenly, 100f)
                                > ForgingSystem.adjustInjectedQiDamage(plain, 100f)
                            && heavenly.m_41776_() > plain.m_41776_(),
                    "Quality beyond 100 improves real weapon damage, injected Qi and maximum durability");

            ItemStack saved = PersistenceCompat.parseOptional(heavenly.m_41739_(new CompoundTag()));
            // Applying durability to the reloaded stack must leave its maximum equal to the
            // original's.
            ForgingSystem.applyForgedDurability(saved);
            helper.m_246336_(data(saved).m_128451_("quality") == 125
                            && saved.m_41776_() == heavenly.m_41776_(),
                    "Saved Heavenly quality persists without multiplying durability again");

            WeaponRestrictionSystem.debugSetTier(saved, 3);
            var shards = new ArrayList<>(WeaponShardSystem.split(
                    saved, GameApi.registryAccess(helper.m_177100_())));
            shards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
            shards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
            // Reforging from the shards plus two stone stacks must give a non-empty weapon.
            // Quality, the Heavenly stat, maximum durability and injected Qi must all equal the
            // saved stack's values.
            ItemStack restored = WeaponShardSystem.reforge(
                    shards, GameApi.registryAccess(helper.m_177100_()));
            ForgingSystem.applyForgedDurability(restored);
            helper.m_246336_(!restored.m_41619_()
                            && data(restored).m_128451_("quality") == 125
                            && ForgingSystem.forgedStat(restored, "flame_heavenly_quality_percent") == 25
                            && restored.m_41776_() == saved.m_41776_()
                            && ForgingSystem.adjustInjectedQiDamage(restored, 100f)
                                == ForgingSystem.adjustInjectedQiDamage(saved, 100f),
                    "A complete paid shard reforge preserves Heavenly quality, bonus damage and exact maximum durability");
        } finally {
            target.m_146870_();
        }

        // A test-only recipe at 10500 degrees with a zhen_fire tag. Neither zhen_fire nor Dragon
        // may reach it; only Heavenly may.
        ForgingSystem.ForgingRecipe highGrade = new ForgingSystem.ForgingRecipe(
                "test_native_huashen", ModItems.WEAPON_MOLD.get(), 10500,
                Map.of(Items.f_42416_, 1), false, 64, "zhen_fire");
        helper.m_246336_(ForgingSystem.requiresHeavenlyFire(highGrade, materials(highGrade))
                        && !ForgingSystem.canUseFire(highGrade, "zhen_fire")
                        && !ForgingSystem.canUseFire(highGrade, FlameKind.DRAGON.id())
                        && ForgingSystem.canUseFire(highGrade, FlameKind.HEAVENLY.id()),
                "Native Hua Shen heat requires the new Heavenly flame rather than bypassing the old ceiling");
        helper.m_177412_();
    }

    /**
     * Shows that the Dragon Qi-burn proc depends on damage actually being accepted. A Forge
     * listener cancels the first hit, which must change neither health nor effects; the next hit,
     * with the listener removed, must deal damage and apply the burn.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void dragonQiBurnRequiresDamageAcceptedByTheRealProtectionPipeline(GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        ItemStack weapon = ForgingSystem.temper(ForgingSystem.createMold(
                recipe, materials(recipe), 3500.0, FlameKind.DRAGON.id()));
        // The burn chance is forced to 100, so whether the burn appears depends only on whether
        // the damage is accepted.
        CompoundTag tag = StackData.getOrDefault(weapon, DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        tag.m_128469_("immortal_cultivation_mod.forging")
                .m_128405_("flame_qi_burn_chance_percent", 100);
        StackData.set(weapon, DataComponents.CUSTOM_DATA, CustomData.of(tag));

        Zombie target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        target.m_21557_(true);
        // Unlike the targets in the other tests, this zombie is placed and added to the level, so
        // the hit goes through the real damage path.
        target.m_146884_(Vec3.m_82539_(
                helper.m_177449_(new BlockPos(5, 2, 5))));
        helper.m_177100_().m_7967_(target);
        try (Forger attacker = new Forger(helper)) {
            attacker.player.m_21008_(InteractionHand.MAIN_HAND, weapon);
            float before = target.m_21223_();
            // The listener cancels incoming damage only for this target, so the player and other
            // entities are unaffected.
            var protection = (Consumer<LivingIncomingDamageEvent>) event -> {
                if (event.getEntity() == target) event.setCanceled(true);
            };
            MinecraftForge.EVENT_BUS.addListener(protection);
            try {
                // hurtWithWeapon must report false when the event is canceled, and it is given a
                // player attack source with 2 damage.
                helper.m_246336_(!FlameWeaponEffects.hurtWithWeapon(weapon, target,
                                helper.m_177100_().m_269111_().m_269075_(attacker.player), 2f),
                        "The actual protection event cancels the Dragon weapon's damage");
            } finally {
                // The listener is removed in finally, so the second hit below and any later tests
                // see no cancellation.
                MinecraftForge.EVENT_BUS.unregister(protection);
            }
            helper.m_246336_(target.m_21223_() == before
                            && !target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                    "Canceled damage preserves health and cannot apply a Dragon Qi-burn proc");

            // With the listener gone, the same hit must return true, lower health below the
            // starting value and apply the burn at amplifier 1.
            helper.m_246336_(FlameWeaponEffects.hurtWithWeapon(weapon, target,
                            helper.m_177100_().m_269111_().m_269075_(attacker.player), 2f)
                            && target.m_21223_() < before
                            && target.m_21023_(ModEffects.QI_FIRE_BURN.get())
                            && target.m_21124_(ModEffects.QI_FIRE_BURN.get()).m_19564_() == 1,
                    "A subsequent accepted real damage event applies the deterministic Dragon Qi-burn proc");
        } finally {
            target.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Shows that Solar sharpness goes only to weapons whose body is metal. Seven metal recipes
     * gain 5 sharpness; seven wood, feather, silk or artifact recipes gain none, and their armor
     * penetration matches a zhen_fire control. It then checks which special flames reach 8500 and
     * 10000 degrees.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void solarAffinityFollowsMetalWeaponBodyRatherThanPreciousFittings(GameTestHelper helper) {
        for (String id : List.of("dao", "jingtie_spear", "tiegu_shan", "black_iron_jian",
                "moon_crescent_halberd", "soul_hook", "seven_star_sword")) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            // Each mold is made at its recipe's own average temperature, so heat is never the
            // reason a Solar bonus is missing.
            ItemStack mold = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(),
                    FlameKind.SOLAR.id());
            helper.m_246336_(ForgingSystem.solarFlameCompatible(recipe)
                            && ForgingSystem.forgedStat(mold, "flame_sharpness_percent") == 5,
                    "Solar forging benefits the real metal weapon body: " + id);
        }
        for (String id : List.of("thunderwood_sword", "wind_feather_fan", "spirit_silk_whip",
                "fuchen", "whip", "shihunfan", "fortune_mirror")) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            ItemStack solar = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(),
                    FlameKind.SOLAR.id());
            ItemStack control = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(),
                    "zhen_fire");
            helper.m_246336_(!ForgingSystem.solarFlameCompatible(recipe)
                            && ForgingSystem.forgedStat(solar, "flame_sharpness_percent") == 0
                            && ForgingSystem.forgedStat(solar, "armor_pen_percent")
                                == ForgingSystem.forgedStat(control, "armor_pen_percent"),
                    "Wood, feathers, silk and non-weapon artifacts gain no incidental Solar damage bonus: "
                            + id);
        }

        // A test recipe under the fuchen id: four spirit-wood hearts plus a single extra item. It
        // must still count as not Solar-compatible.
        ForgingSystem.ForgingRecipe decorative = new ForgingSystem.ForgingRecipe(
                "fuchen", ModItems.WEAPON_MOLD.get(), 2200,
                Map.of(
                        ModBlocks.QIANNIAN_LINGMU_HEART.get().m_5456_(), 4,
                        Items.f_42417_, 1),
                false, 64, "");
        helper.m_246336_(!ForgingSystem.solarFlameCompatible(decorative),
                "A gold fitting cannot change the primary material of a wooden staff");

        // Two test metal recipes at 8500 and 10000 degrees mark the Nascent Soul and higher
        // thresholds.
        ForgingSystem.ForgingRecipe nascent = new ForgingSystem.ForgingRecipe(
                "test_nascent_metal", ModItems.WEAPON_MOLD.get(), 8500,
                Map.of(Items.f_42416_, 1), false, 64, "zhen_fire");
        ForgingSystem.ForgingRecipe spirit = new ForgingSystem.ForgingRecipe(
                "test_huashen_metal", ModItems.WEAPON_MOLD.get(), 10000,
                Map.of(Items.f_42416_, 1), false, 64, "zhen_fire");
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            // At 8500, THUNDER, DRAGON and HEAVENLY must pass; at 10000, only DRAGON and HEAVENLY.
            // Every other special kind must fail both.
            helper.m_246336_(ForgingSystem.canUseFire(nascent, kind.id())
                            == (kind == FlameKind.THUNDER || kind == FlameKind.DRAGON || kind == FlameKind.HEAVENLY)
                            && ForgingSystem.canUseFire(spirit, kind.id())
                            == (kind == FlameKind.DRAGON || kind == FlameKind.HEAVENLY),
                    "Thunder, Dragon and Heavenly meet Nascent Soul heat; only the new flames reach 10000: "
                            + kind);
        }
        helper.m_177412_();
    }

    /**
     * Copies the stack's custom data and returns its forging sub-tag. When the stack has no such
     * tag, the result is an empty compound, so reading "quality" then gives 0.
     */
    private static CompoundTag data(ItemStack stack) {
        return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128469_("immortal_cultivation_mod.forging");
    }

    /**
     * Turns a recipe's required counts into input stacks. When the forging system allows stacking,
     * each count is split into stacks of at most the item's max size; otherwise into single items.
     * For example, 70 of a 64-stack item gives 64 and 6, and 3 of a non-stacking item gives three
     * stacks of 1. Every stack is tagged with purity 100, and one stone stack of spiritStoneCount
     * is appended last.
     */
    private static List<ItemStack> materials(ForgingSystem.ForgingRecipe recipe) {
        ArrayList<ItemStack> result = new ArrayList<>();
        recipe.required().forEach((item, count) -> {
            ItemStack sample = new ItemStack(item);
            // Non-stacking inputs use a capacity of 1, so each unit gets its own stack and its own
            // slot in fill().
            int capacity = ForgingSystem.canStackInForgingRecipe(sample) ? sample.m_41741_() : 1;
            for (int remaining = count; remaining > 0; remaining -= capacity) {
                ItemStack stack = new ItemStack(item, Math.min(remaining, capacity));
                CompoundTag tag = new CompoundTag();
                tag.m_128405_("immortal_cultivation_mod.purity", 100);
                StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
                result.add(stack);
            }
        });
        // The stone stack always comes last, which lets tests find it or drop it with removeIf
        // without disturbing the other entries.
        result.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                recipe.spiritStoneCount()));
        return result;
    }

    /**
     * Clears the ding cell, puts a support block two below it and a heat block directly below,
     * then places the ding and returns its block entity. Clearing first means each call creates a
     * new, empty ding even when one already stands here.
     */
    private static DingBlockEntity forge(GameTestHelper helper) {
        helper.m_177245_(FORGE, Blocks.f_50016_);
        helper.m_177245_(FORGE.m_7495_().m_7495_(), Blocks.f_50069_);
        helper.m_177245_(FORGE.m_7495_(), Blocks.f_50083_);
        helper.m_177245_(FORGE, ModBlocks.QINGTONG_YINHUO_DING.get());
        return (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(FORGE));
    }

    private static void fill(DingBlockEntity ding, ForgingSystem.ForgingRecipe recipe, List<ItemStack> inputs) {
        // Looks up the jade-slip item named after the recipe id plus "_yujian" in the mod
        // namespace and puts it in slot 0, the slot that chooses the recipe.
        var slip = BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation("immortal_cultivation_mod",
                        recipe.id() + "_yujian"));
        ding.m_6836_(0, new ItemStack(slip));
        // Inputs go into slots 1 and up in list order as copies, so the caller's stacks stay
        // unchanged for later comparisons.
        for (int i = 0; i < inputs.size(); i++) ding.m_6836_(1 + i, inputs.get(i).m_41777_());
    }

    /**
     * A server-side player for the tests that need Qi or a hit target. It is created with a random
     * id and must be closed to discard the player and release its channel.
     */
    private static final class Forger implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Forger(GameTestHelper helper) {
            // A fresh random UUID is used each time, so several Forgers can exist in one test
            // without clashing.
            player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "flame-forger"));
            var connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The anonymous listener is built only for its wiring to the player and connection;
            // its packet-send override is empty, so nothing is sent down the embedded channel.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                // Packets addressed to the test player are dropped.
                @Override
                public void m_9829_(Packet<?> packet) {
                }
            };
            BlockPos pos = helper.m_177449_(FORGE);
            // Stands the player at the centre of the ding's block, with its feet at the ding's
            // height.
            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // 20,000 Qi covers the start cost and the many heat-pulse costs the forging tests
            // spend.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20_000));
        }

        @Override
        public void close() {
            player.m_146870_();
            channel.close();
        }
    }
}
