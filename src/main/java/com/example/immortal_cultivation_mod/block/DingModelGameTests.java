/*
 * These game tests place each ding block in a test structure and drive its block entity through a
 * series of changes. Those changes are viewer opens and closes, heat under the block, inventory
 * edits, save and reload, and client sync tags. The tests then assert the animation stages, slot
 * limits, collision boxes and flags that result. Each test method is independent, loads the
 * "fate_test" structure, uses fake players as viewers, and calls succeed after its assertions; any
 * failed assertion ends that test. Animation loop rules are checked against each model's animation
 * JSON, read from the classpath.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * With template prefixing turned off, each test loads the structure named in its annotation as
 * written, not one prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_ding_models")
@PrefixGameTestTemplate(false)
public final class DingModelGameTests {
    /**
     * For both heated dings, five open/close cycles must each end in a held open pose, then a
     * two-stage close and a looping burn, and must return the same cached animation on an
     * unchanged repeat call. Then heat is removed while the lid is open and later restored. The
     * lidless iron ding is checked last.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void heatedDingsResumeBurningAfterRepeatedLidCycles(GameTestHelper helper) throws Exception {
        BlockPos dingPos = new BlockPos(3, 2, 3);
        // One viewer is reused for every open and close, so each close balances the open before
        // it.
        FakePlayer viewer = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ding-heat-loop"));
        for (Block block : new Block[]{ModBlocks.QINGTONG_YINHUO_DING.get(), ModBlocks.CHI_JIN_SANYANG_DING.get()}) {
            helper.m_177245_(dingPos, block);
            // The block placed under the ding is the heat source that decides whether it burns.
            helper.m_177245_(dingPos.m_7495_(), Blocks.f_49991_);
            // The cast assumes each ding block placed here creates a DingBlockEntity.
            DingBlockEntity ding = (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(dingPos));
            // The resource path is built from the entity's model name, so every heated ding needs
            // a matching animation file or the reader gets no stream.
            try (InputStreamReader reader = new InputStreamReader(DingModelGameTests.class.getResourceAsStream(
                    "/assets/immortal_cultivation_mod/animations/block/" + ding.modelName() + ".animation.json"),
                    StandardCharsets.UTF_8)) {
                JsonObject clips = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
                JsonObject closeJson = clips.getAsJsonObject("close");
                // The JSON length is in seconds and is multiplied by 20 to get ticks, so 1.5
                // seconds becomes 30.
                Animation close = new Animation("close",
                        closeJson.get("animation_length").getAsDouble() * 20.0,
                        Animation.LoopType.fromJson(closeJson.get("loop")), null, null);
                // This controller exists only to be passed to shouldPlayAgain; its state handler
                // always continues and its transition length is 0.
                @SuppressWarnings({"unchecked", "rawtypes"})
                AnimationController<DingBlockEntity> closeController = new AnimationController(ding, "test", 0,
                        state -> PlayState.CONTINUE);
                // With heat below and no viewer yet, the last stage must already be the burn clip.
                helper.m_246336_(GameApi.getLast(ding.updateDingAnimation().getAnimationStages()).animationName().equals("ignite"),
                        "Heat animates before the first lid opening");

                // Repeating the cycle five times shows that no stage is left running in a way that
                // blocks the next open.
                for (int i = 0; i < 5; i++) {
                    ding.m_5856_(viewer);
                    List<RawAnimation.Stage> open = ding.updateDingAnimation().getAnimationStages();
                    // The open stage must hold its last frame so the lid stays up until the viewer
                    // leaves.
                    helper.m_246336_(GameApi.getLast(open).animationName().equals("open")
                                    && GameApi.getLast(open).loopType() == Animation.LoopType.HOLD_ON_LAST_FRAME,
                            "Lid opens and stays raised while its viewer remains");

                    ding.m_5785_(viewer);
                    RawAnimation closingAnimation = ding.updateDingAnimation();
                    List<RawAnimation.Stage> closing = closingAnimation.getAnimationStages();
                    // Exactly two stages are expected: close first, then the heat clip. If close
                    // asked to play again, the burn stage after it would never be reached.
                    helper.m_246336_(closing.size() == 2
                                    && GameApi.getFirst(closing).animationName().equals("close")
                                    && !GameApi.getFirst(closing).loopType()
                                    .shouldPlayAgain(ding, closeController, close),
                            "Closing finishes instead of holding forever and blocking the next animation");
                    RawAnimation.Stage heatAfterClose = GameApi.getLast(closing);
                    // Only the loop type from the ignite JSON entry affects shouldPlayAgain here,
                    // and it must allow replay so burning continues after the lid closes.
                    Animation igniteClip = new Animation("ignite", 40.0, Animation.LoopType.fromJson(
                            clips.getAsJsonObject("ignite").get("loop")), null, null);
                    helper.m_246336_(heatAfterClose.animationName().equals("ignite")
                                    && heatAfterClose.loopType().shouldPlayAgain(ding, closeController, igniteClip),
                            "Burning runs continuously after closing on both heated ding models");
                    // Reference equality requires that an unchanged state return the cached
                    // RawAnimation rather than a new one that would restart the clips.
                    helper.m_246336_(ding.updateDingAnimation() == closingAnimation,
                            "Repeated render frames do not restart closing or burning");
                }

                // Remove the heat source while the lid is open, then restore it after closing.
                ding.m_5856_(viewer);
                // Applying the open state first makes the heat change happen while the lid is up.
                ding.updateDingAnimation();
                // Replacing the block below removes the heat source.
                helper.m_177245_(dingPos.m_7495_(), Blocks.f_50016_);
                ding.m_5785_(viewer);
                List<RawAnimation.Stage> heatChanged = ding.updateDingAnimation().getAnimationStages();
                // After closing with no heat, the last stage must be idle rather than ignite.
                helper.m_246336_(GameApi.getLast(heatChanged).animationName().equals("idle"),
                        "Removing heat while open returns to idle after closing");
                // Putting the heat block back must switch to burning on the next update, with no
                // viewer involved.
                helper.m_177245_(dingPos.m_7495_(), Blocks.f_49991_);
                helper.m_246336_(GameApi.getLast(ding.updateDingAnimation().getAnimationStages()).animationName().equals("ignite"),
                        "Restoring heat restarts burning without reopening the menu");
            }
        }

        // The heat block restored above is still under this position, so the iron ding is tested
        // while heated.
        helper.m_177245_(dingPos, ModBlocks.CU_TIE_XIAODING.get());
        DingBlockEntity iron = (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(dingPos));
        iron.m_5856_(viewer);
        // Even with a viewer present, the first stage must be ignite, because this ding has no lid
        // clips to request.
        helper.m_246336_(GameApi.getFirst(iron.updateDingAnimation().getAnimationStages()).animationName().equals("ignite"),
                "The lidless iron ding keeps burning without requesting nonexistent lid clips");
        // Closing balances the earlier open so no viewer is left counted.
        iron.m_5785_(viewer);
        helper.m_177412_();
    }

    /**
     * For each ding in array order, capacity is 10 + 5 × index, so 10, 15 and 20. The menu and the
     * entity must report the same capacity, the last material slot must open and the next must
     * stay shut, and a filled last slot must survive a save and load.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void sanyangCapacitySyncAndSaveRetainTwentySlots(GameTestHelper helper) {
        Block[] dings = {ModBlocks.CU_TIE_XIAODING.get(), ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get()};
        BlockPos dingPos = new BlockPos(3, 2, 3);
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "sanyang-capacity"));
        for (int i = 0; i < dings.length; i++) {
            helper.m_177245_(dingPos, dings[i]);
            DingBlockEntity ding = (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(dingPos));
            int expectedCapacity = 10 + i * 5;
            // Each menu gets its own container id, i + 1.
            DingMenu menu = new DingMenu(i + 1, player.m_150109_(), ding);
            helper.m_246336_(ding.materialSlotCount() == expectedCapacity
                            && menu.materialSlotCount() == expectedCapacity,
                    "Server and menu agree on each ding's capacity");

            // The same upgrade slip is placed in slot 0 of every ding before slot acceptance is
            // tested.
            ding.m_6836_(0, new ItemStack(ModItems.CHI_JIN_SANYANG_DING_YUJIAN.get()));
            ItemStack ingredient = new ItemStack(ModBlocks.CHITONG_SUI.get());
            // Material slots start at index 1, after the slip slot.
            int lastMaterial = 1 + expectedCapacity - 1;
            helper.m_246336_(menu.m_38853_(lastMaterial).m_6659_()
                            && menu.m_38853_(lastMaterial).m_5857_(ingredient)
                            && ding.m_7013_(lastMaterial, ingredient),
                    "Final material slot accepts recipe ingredients");
            // Both the menu slot and the entity's own placement check must refuse the slot one
            // past capacity.
            helper.m_246336_(!menu.m_38853_(lastMaterial + 1).m_6659_()
                            && !menu.m_38853_(lastMaterial + 1).m_5857_(ingredient)
                            && !ding.m_7013_(lastMaterial + 1, ingredient),
                    "Slot above capacity stays closed");

            ding.m_6836_(lastMaterial, ingredient);
            // The copy is built from the same position and state but is not added to the level. It
            // is loaded from the saved tag, so only saved data can carry the item over.
            DingBlockEntity restored = new DingBlockEntity(ding.m_58899_(), ding.m_58900_());
            restored.m_142466_(ding.m_187480_());
            helper.m_246336_(restored.m_8020_(lastMaterial).m_150930_(ingredient.m_41720_()),
                    "Final slot survives save and reload");
            // The menu is closed for the player before the next ding replaces this block.
            menu.m_6877_(player);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void sanyangUpgradeFitsBronzeAndGoldenCoreRecipesAllowTwentySlots(GameTestHelper helper) {
        // The lookup is keyed by the slip item; the first assertion also covers a missing recipe.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(
                new ItemStack(ModItems.CHI_JIN_SANYANG_DING_YUJIAN.get()));
        // A slot count of 15 matches the bronze ding's capacity, which is why the upgrade fits it.
        helper.m_246336_(recipe != null && recipe.directOutput()
                        && recipe.moldItem() == ModBlocks.CHI_JIN_SANYANG_DING.get()
                        && recipe.ingredientSlotCount() == 15,
                "Upgrade uses the existing slip system and fits the bronze ding");
        helper.m_246336_(recipe.requiredFireType().equals("zhen_fire") && recipe.averageTemp() == 6500,
                "Golden Core upgrade requires true fire at 6500 degrees");

        // An ingredient quantity of slots - 1 is expected to yield a slot count of slots; for
        // example, 19 items gives 20, the Three-Sun capacity.
        for (int slots = 15; slots <= 20; slots++) {
            ForgingSystem.ForgingRecipe largeRecipe = new ForgingSystem.ForgingRecipe(
                    "test_golden_core_" + slots, ModBlocks.CHI_JIN_SANYANG_DING.get(), 6500,
                    Map.of(ModItems.JINDAN_YAODAN.get(), slots - 1), true, 64, "zhen_fire");
            helper.m_246336_(largeRecipe.ingredientSlotCount() == slots,
                    "All Golden Core recipe sizes from 15 to 20 are valid");
        }
        // A quantity of 20 would go past 20 slots, so the constructor must throw
        // IllegalArgumentException. Any other exception escapes and fails the test.
        boolean rejectedOversize = false;
        try {
            new ForgingSystem.ForgingRecipe("test_oversized", ModBlocks.CHI_JIN_SANYANG_DING.get(),
                    6500, Map.of(ModItems.JINDAN_YAODAN.get(), 20), true, 64, "zhen_fire");
        } catch (IllegalArgumentException expected) {
            rejectedOversize = true;
        }
        helper.m_246336_(rejectedOversize, "Recipes beyond 20 slots are rejected");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void latestDingsKeepTheirOwnSizeAtEveryFacingAndScale(GameTestHelper helper) {
        // Shape queries take the absolute position.
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // This value is set on the first iteration and compared on the second, so the array order
        // of the dings matters.
        double ironHeight = 0.0;
        for (Block block : new Block[]{ModBlocks.CU_TIE_XIAODING.get(), ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get()}) {
            BlockState base = block.m_49966_();
            // The block state must not render a model itself.
            helper.m_246336_(base.m_60799_() == RenderShape.INVISIBLE,
                    "Only the animated block-entity renderer draws the ding");
            // The default state's box is the reference every facing and scale is compared against.
            AABB north = base.m_60808_(helper.m_177100_(), pos).m_83215_();
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState rotated = base.m_61124_(DingBlock.FACING, facing);
                AABB facingBox = rotated.m_60808_(helper.m_177100_(), pos).m_83215_();
                // A tolerance of 1.0E-6 absorbs floating-point error from the rotated shapes.
                helper.m_246336_(Math.abs(facingBox.m_82376_() - north.m_82376_()) < 1.0E-6,
                        "Facing must preserve model height");
                // Each scale from 1 to 5 must multiply all three box dimensions; at scale 3, for
                // example, a height of 1.2 must become 3.6.
                for (int scale = 1; scale <= 5; scale++) {
                    BlockState scaled = rotated.m_61124_(GeoRockBlock.SCALE, scale);
                    AABB scaledBox = scaled.m_60808_(helper.m_177100_(), pos).m_83215_();
                    helper.m_246336_(Math.abs(scaledBox.m_82362_() - facingBox.m_82362_() * scale) < 1.0E-6
                                    && Math.abs(scaledBox.m_82376_() - facingBox.m_82376_() * scale) < 1.0E-6
                                    && Math.abs(scaledBox.m_82385_() - facingBox.m_82385_() * scale) < 1.0E-6,
                            "Collision dimensions follow the rendered scale");
                }
            }
            // The branch depends on which ding this is, matching the array order above.
            if (block == ModBlocks.CU_TIE_XIAODING.get()) {
                ironHeight = north.f_82292_;
            } else if (block == ModBlocks.QINGTONG_YINHUO_DING.get()) {
                // The bronze box must rise higher than the iron one, with the iron box capped at
                // 1.5 and the bronze one at 2.0.
                helper.m_246336_(ironHeight < north.f_82292_
                                && ironHeight <= 1.5 && north.f_82292_ <= 2.0,
                        "Compact iron remake remains smaller than the bronze ding");
            } else {
                // The Three-Sun box must stay within 2.25 at its top and not go below 0 at its
                // bottom.
                helper.m_246336_(north.f_82292_ <= 2.25 && north.f_82289_ >= 0.0,
                        "Three-Sun Ding fits its render bounds and stands above the ground");
            }
        }
        helper.m_177412_();
    }

    /**
     * With two viewers, the lid stays open until the second one leaves, and the sync tag reports
     * the lid state without carrying any items.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void lidWaitsForLastViewerAndSyncDoesNotSendInventory(GameTestHelper helper) {
        BlockPos pos = new BlockPos(3, 2, 3);
        helper.m_177245_(pos, ModBlocks.QINGTONG_YINHUO_DING.get());
        DingBlockEntity ding = (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(pos));
        FakePlayer first = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ding-first"));
        FakePlayer second = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ding-second"));

        // Three items in slot 1 let the test confirm that viewer changes leave the inventory
        // alone.
        ding.m_6836_(1, new ItemStack(Items.f_42416_, 3));
        ding.m_5856_(first);
        ding.m_5856_(second);
        // Only the first viewer leaves, so one viewer still holds the lid open.
        ding.m_5785_(first);
        CompoundTag partialSync = ding.m_5995_();
        helper.m_246336_(ding.isLidOpen() && partialSync.m_128471_("MeshLidOpen"),
                "Another viewer keeps the lid open and the visual state is synchronized");
        // Both key spellings are checked so an inventory written under either name would fail.
        helper.m_246336_(!partialSync.m_128441_("Items") && !partialSync.m_128441_("items"),
                "Animation packets do not copy the inventory");

        // Once the last viewer leaves, the lid must close.
        ding.m_5785_(second);
        CompoundTag closedSync = ding.m_5995_();
        helper.m_246336_(!ding.isLidOpen() && !closedSync.m_128471_("MeshLidOpen"),
                "The final viewer closes and synchronizes the lid");
        helper.m_246336_(ding.m_8020_(1).m_41613_() == 3,
                "Opening and closing preserve forge ingredients");
        helper.m_177412_();
    }

    /**
     * The 60-tick limit leaves room for the delayed check below.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void trackingUpdatesRestoreForgingAndExpireCompletion(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // The entity is built directly rather than placed in the world, so its level is set by
        // hand before it needs game time.
        DingBlockEntity ding = new DingBlockEntity(pos, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        ding.m_142339_(helper.m_177100_());
        ding.m_6836_(1, new ItemStack(Items.f_42417_, 2));

        // The tag is filled by hand the way a client tracking the block would receive it.
        CompoundTag trackingSync = new CompoundTag();
        trackingSync.m_128379_("Forging", true);
        trackingSync.m_128379_("MeshLidOpen", true);
        ding.handleUpdateTag(trackingSync);
        helper.m_246336_(ding.isForging() && ding.isLidOpen() && !ding.isFinishingAnimation(),
                "A newly tracking client restores current forging state");

        trackingSync.m_128379_("Forging", false);
        // Completion is due to end 18 ticks after the current game time.
        trackingSync.m_128356_("FinishAnimationUntil", helper.m_177100_().m_46467_() + 18L);
        ding.handleUpdateTag(trackingSync);
        // Applying a tag without items must keep the two items in slot 1.
        helper.m_246336_(!ding.isForging() && ding.isFinishingAnimation()
                        && ding.m_8020_(1).m_41613_() == 2,
                "Completion state reaches clients without clearing inventory");

        // The check runs 20 ticks later, after the 18-tick end, with no further tag applied, so
        // the entity must expire the completion state on its own.
        helper.m_177306_(20L, () -> {
            helper.m_246336_(!ding.isFinishingAnimation(),
                    "Completion expires without another network packet");
            helper.m_177412_();
        });
    }
}
