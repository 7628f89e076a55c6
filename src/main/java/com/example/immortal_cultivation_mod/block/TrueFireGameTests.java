/*
 * Game tests under the mod namespace, using the unprefixed fate_test template. One test confirms
 * that the zhen_fire_tinder id has neither an item nor a recipe. Two tests check the behaviour of
 * an already placed ZHEN_FIRE block: it stays in place on stone without spreading to nearby
 * planks, and it clears once its support is removed.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class TrueFireGameTests {

    @GameTest(template = "fate_test")
    public static void removedTinderHasNoItemOrCraftingRecipe(GameTestHelper helper) {
        // The same id is used for both the item registry lookup and the recipe manager lookup.
        ResourceLocation id = new ResourceLocation("immortal_cultivation_mod",
                "zhen_fire_tinder");
        helper.assertTrue(
                !BuiltInRegistries.ITEM.containsKey(id),
                "True Fire Tinder is no longer a registered item");
        helper.assertTrue(
                helper.getLevel().getRecipeManager().byKey(id).isEmpty(),
                "The removed tinder has no crafting recipe");
        helper.succeed();
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void legacyTrueFirePersistsWithoutSpreading(GameTestHelper helper) {
        // The fire sits directly on a stone block placed at relative position (3, 2, 3).
        BlockPos support = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos firePos = support.above();

        helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos, ModBlocks.ZHEN_FIRE.get().defaultBlockState());
        // Oak planks placed beside the fire, with air above them, reveal any spreading: a burnt
        // plank or a new fire block above would fail the later check.
        helper.getLevel().setBlockAndUpdate(firePos.east(), Blocks.OAK_PLANKS.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos.east().above(), Blocks.AIR.defaultBlockState());

        BlockState state = helper.getLevel().getBlockState(firePos);
        // Checked immediately after placement: the block must be supported and must not take
        // random ticks, so it has no random tick to spread from.
        helper.assertTrue(
                state.canSurvive(helper.getLevel(), firePos) && !state.isRandomlyTicking(),
                "Previously placed True Fire remains supported and has no random fire ticks");

        // Waits 80 ticks, which fits within the 100-tick timeout, before checking that the fire,
        // planks and air are unchanged.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(
                    helper.getLevel().getBlockState(firePos).is(ModBlocks.ZHEN_FIRE.get()),
                    "Legacy True Fire persists after world ticks without requiring its removed item");
            helper.assertTrue(
                    helper.getLevel().getBlockState(firePos.east()).is(Blocks.OAK_PLANKS)
                            && helper.getLevel().getBlockState(firePos.east().above()).isAir(),
                    "Legacy True Fire does not burn or ignite nearby wood");
            helper.succeed();
        });
    }

    @GameTest(template = "fate_test")
    public static void legacyTrueFireRequiresSolidSupport(GameTestHelper helper) {
        BlockPos support = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos firePos = support.above();
        BlockState state = ModBlocks.ZHEN_FIRE.get().defaultBlockState();

        helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos, state);

        helper.assertTrue(
                helper.getLevel().getBlockState(firePos).is(ModBlocks.ZHEN_FIRE.get()),
                "Existing True Fire survives above a solid support block");

        // Removing the stone under the fire should update the fire block straight away, since the
        // assertion below runs in the same tick.
        helper.getLevel().setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());

        // Uses the state captured before placement to confirm that the default state cannot
        // survive over air.
        helper.assertTrue(
                helper.getLevel().getBlockState(firePos).isAir()
                        && !state.canSurvive(helper.getLevel(), firePos),
                "Removing its support clears legacy True Fire instead of leaving a floating flame");
        helper.succeed();
    }
}
