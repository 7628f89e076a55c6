/*
 * Game tests for the gatherable alchemy herbs. The first places every herb in EXTRA_PLANTS with a
 * fake survival player and checks that placement uses one item and harvesting returns exactly that
 * item. It then checks that the herb vanishes when its soil is cleared and is not placed on an
 * invalid block. The second checks, for every herb name, that its configured and placed features
 * and its habitat biome tag load, and that no recipe has its id. It also checks that every tagged
 * biome has the feature in a generation stage and that the jade_pill_bottle recipe yields
 * BOTTLE_SLIP.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_alchemy")
@PrefixGameTestTemplate(false)
public final class AlchemyPlantGameTests {
    @GameTest(m_177046_="fate_test")
    public static void newHerbsPlaceHarvestAndRequireSoil(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "herb-test"));
        p.m_143403_(GameType.SURVIVAL);
        // Test coordinates are converted to world positions; the herb belongs in the block
        // directly above the soil.
        BlockPos soil = h.m_177449_(new BlockPos(2, 1, 2)); BlockPos plant = soil.m_7494_();
        for (var entry : AlchemyContent.EXTRA_PLANTS.entrySet()) {
            Item item = entry.getValue().get();
            AlchemyHerbBlock herb = (AlchemyHerbBlock)AlchemyContent.PLANT_BLOCKS.get(entry.getKey()).get();
            h.m_246336_(item instanceof BlockItem, "Herb uses its own placeable block");
            h.m_177100_().m_46597_(soil, Blocks.f_50493_.m_49966_());
            h.m_177100_().m_46597_(plant, Blocks.f_50016_.m_49966_());
            // Three items make consumption measurable: a successful placement must leave 2, and
            // the rejected placement later must still leave 2.
            ItemStack stack = new ItemStack(item, 3); p.m_21008_(InteractionHand.MAIN_HAND, stack);
            // The hit lands on the centre of the soil's top face, so placement targets the block
            // above it.
            UseOnContext context = new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(soil).m_82520_(0,.5,0), Direction.UP, soil, false));
            item.m_6225_(context);
            h.m_246336_(h.m_177100_().m_8055_(plant).m_60713_(herb), "Right-click places " + entry.getKey());
            h.m_246336_(stack.m_41613_() == 2, "Placement consumes exactly one herb");
            // Drops are rolled from the herb's default state with no block entity, not from the
            // block actually placed.
            var drops = Block.m_49869_(herb.m_49966_(), h.m_177100_(), plant, null);
            h.m_246336_(drops.size() == 1 && GameApi.getFirst(drops).m_150930_(item) && GameApi.getFirst(drops).m_41613_() == 1, "Harvest returns exactly the same alchemy ingredient");
            // The assertion expects the herb to break from the update this change sends, since the
            // herb is left without support.
            h.m_177100_().m_46597_(soil, Blocks.f_50016_.m_49966_());
            h.m_246336_(h.m_177100_().m_8055_(plant).m_60795_(), "Removing soil removes unsupported herb");
            // The plant position is already air here, so the second use of the same context tests
            // only the new support block.
            h.m_177100_().m_46597_(soil, Blocks.f_50069_.m_49966_());
            item.m_6225_(context);
            h.m_246336_(h.m_177100_().m_8055_(plant).m_60795_() && stack.m_41613_() == 2, "Invalid soil neither places nor consumes herb");
        }
        // The fake player is discarded before succeeding so it does not outlive the test.
        p.m_146870_(); h.m_177412_();
    }

    @GameTest(m_177046_="fate_test")
    public static void herbsHaveLoadedNaturalFeaturesWithoutCraftingRecipes(GameTestHelper h) {
        for (String name : AlchemyContent.EXTRA_PLANTS.keySet()) {
            // The features, the recipe check and the tag all share the herb's name under the mod
            // namespace.
            ResourceLocation id = new ResourceLocation("immortal_cultivation_mod", name);
            h.m_246336_(GameApi.registryAccess(h.m_177100_()).m_175515_(Registries.f_256911_).m_7745_(id) != null,
                    "Configured patch loads: " + name);
            h.m_246336_(GameApi.registryAccess(h.m_177100_()).m_175515_(Registries.f_256988_).m_7745_(id) != null,
                    "Placed patch loads: " + name);
            // An empty recipe lookup under the herb's id is taken to mean the herb is only
            // gathered.
            h.m_246336_(h.m_177100_().m_7465_().m_44043_(id).isEmpty(), "Herb is collected from the world, not crafted: " + name);
            // Each herb's habitats are a biome tag named has_feature/ followed by the herb name.
            var tag = TagKey.m_203882_(Registries.f_256952_,
                    new ResourceLocation("immortal_cultivation_mod", "has_feature/" + name));
            h.m_246336_(GameApi.registryAccess(h.m_177100_()).m_175515_(Registries.f_256952_).m_203431_(tag).isPresent(),
                    "Natural habitat tag loads: " + name);
            var habitats = GameApi.registryAccess(h.m_177100_()).m_175515_(Registries.f_256952_).m_203431_(tag).orElseThrow();
            h.m_246336_(habitats.m_203632_() > 0, "Herb has at least one natural habitat");
            for (var biome : habitats) {
                // Every decoration stage of the biome's generation settings is searched for a
                // feature holder whose registry key equals the herb's id; holders without a key
                // count as no match.
                h.m_246336_(biome.m_203334_().m_47536_().m_47818_().stream().anyMatch(stage ->
                        stage.m_203614_().anyMatch(feature -> feature.m_203543_().map(key -> key.m_135782_().equals(id)).orElse(false))),
                        "Herb patch is actually injected into its biome generation: " + name);
            }
        }
        // The recipe is looked up by id and must exist, or orElseThrow fails the test.
        h.m_246336_(h.m_177100_().m_7465_().m_44043_(new ResourceLocation("immortal_cultivation_mod", "jade_pill_bottle")).orElseThrow().m_8043_(GameApi.registryAccess(h.m_177100_())).m_150930_(AlchemyContent.BOTTLE_SLIP.get()), "Bottle recipe creates its reusable forge slip");
        h.m_177412_();
    }
}
