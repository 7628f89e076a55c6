/*
 * Runs a table that turns one paper and one ink into a talisman. In the usual two-step flow,
 * beginDrawing checks the formula, materials, proficiency, output slot and qi, consumes the
 * materials, and stores a per-player DrawingAttempt. draw then scores the traced pattern against
 * that attempt, charges qi and places the result. A mastered recipe can instead be drawn instantly
 * in a single draw call. Every rejection or success ends in finishAttempt, whose recorded code,
 * accuracy and quality are read back through data; the four slots are saved to NBT while sessions
 * and last results stay in memory only.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.TalismanDrawingPatterns;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.TalismanMaterialItem;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Acts as its own four-slot container and menu provider, and also carries a GeckoLib animation
 * that plays once per successful drawing start or instant draw.
 */
public final class TalismanDrawingTableBlockEntity
        extends BlockEntity
        implements Container, MenuProvider, GeoBlockEntity {

    public static final int PAPER_SLOT = 0;
    public static final int INK_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int FORMULA_SLOT = 3;
    public static final int SLOT_COUNT = 4;
    public static final int OUTPUT_STACK_LIMIT = 16;

    /**
     * Result codes stored in lastResult by finishAttempt; RESULT_NONE is the value before any
     * attempt has finished.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_INVALID_FORMULA = 2;
    public static final int RESULT_NOT_LEARNED = 3;
    public static final int RESULT_PAPER_TOO_WEAK = 4;
    public static final int RESULT_INK_TOO_WEAK = 5;
    public static final int RESULT_PROFICIENCY_TOO_LOW = 6;
    public static final int RESULT_NOT_ENOUGH_QI = 7;
    public static final int RESULT_INACCURATE_DRAWING = 8;
    public static final int RESULT_OUTPUT_BLOCKED = 9;
    public static final int RESULT_NOT_MASTERED = 10;
    public static final int RESULT_DRAWING_NOT_STARTED = 11;

    /**
     * The four weights add up to 1.0, so a weighted sum of 0..100 scores stays within 0..100
     * before the final clamp.
     */
    private static final float DRAWING_QUALITY_WEIGHT = 0.60F;
    private static final float PAPER_QUALITY_WEIGHT = 0.15F;
    private static final float INK_QUALITY_WEIGHT = 0.15F;
    private static final float QI_CONTROL_WEIGHT = 0.10F;
    private static final String DRAW_CONTROLLER = "drawing";
    private static final String DRAW_TRIGGER = "draw";
    private static final RawAnimation DRAW_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.talisman_drawing_table.draw");

    private final NonNullList<ItemStack> items =
            NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);

    /**
     * One pending session per player UUID, so several players can draw at the same table at once;
     * a session is removed when its draw call consumes it or when it is cancelled or rejected.
     */
    private final Map<UUID, DrawingAttempt> activeDrawings = new HashMap<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * resultNonce increments on every finished attempt, so two identical results in a row still
     * look different to whoever polls data(0).
     */
    private int resultNonce;
    private int lastResult;
    private int lastAccuracy;
    private int lastQuality;

    public TalismanDrawingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TALISMAN_DRAWING_TABLE.get(), pos, state);
    }

    /**
     * Checks run in a fixed order and the first failure reports its code, so a player missing
     * several requirements sees only the earliest one; materials are consumed only after every
     * check passes.
     */
    public void beginDrawing(ServerPlayer player, String recipeId) {
        if (level == null || level.isClientSide || !stillValid(player)) {
            return;
        }

        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            rejectBeginning(player, RESULT_INVALID_FORMULA);
            return;
        }

        UUID playerId = player.getUUID();
        DrawingAttempt current = activeDrawings.get(playerId);
        // A repeated begin for the recipe already in progress returns without consuming a second
        // set of paper and ink.
        if (current != null && current.recipeId().equals(recipe.id())) {
            return;
        }
        // Any session for a different recipe is dropped before the new checks, so a failed check
        // leaves the player with no session at all.
        activeDrawings.remove(playerId);

        if (!recipe.id().equals(TalismanFormulaItem.recipeId(getItem(FORMULA_SLOT)))) {
            rejectBeginning(player, RESULT_NOT_LEARNED);
            return;
        }

        ItemStack paper = getItem(PAPER_SLOT);
        ItemStack ink = getItem(INK_SLOT);
        if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
            rejectBeginning(player, RESULT_PAPER_TOO_WEAK);
            return;
        }
        if (!TalismanRecipes.acceptsInk(recipe, ink)) {
            rejectBeginning(player, RESULT_INK_TOO_WEAK);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Setting player.m_150110_().f_35937_ skips the proficiency and qi checks and the
        // consumption of materials.
        if (!player.m_150110_().f_35937_
                && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            rejectBeginning(player, RESULT_PROFICIENCY_TOO_LOW);
            return;
        }

        // Unlike the instant path in draw, starting a session needs a completely empty output
        // slot.
        if (!getItem(OUTPUT_SLOT).isEmpty()) {
            rejectBeginning(player, RESULT_OUTPUT_BLOCKED);
            return;
        }

        // Qi is only checked here; it is deducted in draw once the drawing succeeds.
        if (!player.m_150110_().f_35937_ && data.qi() < recipe.qiCost()) {
            rejectBeginning(player, RESULT_NOT_ENOUGH_QI);
            return;
        }

        // The seed mixes the player, the block position, the game time truncated to int and the
        // recipe; the ink gets the same seed rotated by 13 bits so it receives a different value
        // from the paper.
        int seed = playerId.hashCode()
                ^ worldPosition.hashCode()
                ^ (int) level.getGameTime()
                ^ recipe.id().hashCode();
        ForgingSystem.ensurePurity(paper, seed);
        ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));

        // Qualities are captured now because the stacks are shrunk just below, so draw can no
        // longer read them from the slots.
        int paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
        int inkQuality = effectiveMaterialQuality(ink, recipe.minInkTier());

        if (!player.m_150110_().f_35937_) {
            paper.shrink(1);
            ink.shrink(1);
        }

        activeDrawings.put(
                playerId,
                new DrawingAttempt(recipe.id(), paperQuality, inkQuality));
        triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        setChanged();
        player.f_36096_.broadcastChanges();
    }

    /**
     * Cancels only the given player's drawing session; other players' sessions
     * at the same table are kept.
     */
    public void cancelDrawing(ServerPlayer player) {
        activeDrawings.remove(player.getUUID());
    }

    private void rejectBeginning(ServerPlayer player, int result) {
        activeDrawings.remove(player.getUUID());
        finishAttempt(result, 0, 0, player);
    }

    /**
     * Finishes a drawing: instant mode (mastered recipes only) reads the current slots directly,
     * while normal mode takes the DrawingAttempt stored by beginDrawing; both then share the
     * accuracy, output, qi, quality and reward steps.
     */
    public void draw(
            ServerPlayer player,
            String recipeId,
            List<Integer> encodedTrace,
            int qiControl,
            boolean instant
    ) {
        if (level == null || level.isClientSide || !stillValid(player)) {
            return;
        }

        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            activeDrawings.remove(player.getUUID());
            finishAttempt(RESULT_INVALID_FORMULA, 0, 0, player);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean mastered = TalismanRecipes.isMastered(data, recipe.id());
        if (instant && !mastered) {
            finishAttempt(RESULT_NOT_MASTERED, 0, 0, player);
            return;
        }

        DrawingAttempt drawingAttempt = null;
        ItemStack paper = ItemStack.EMPTY;
        ItemStack ink = ItemStack.EMPTY;
        // Instant mode does not check the formula slot or need a session, only that the slots hold
        // acceptable paper and ink.
        if (instant) {
            paper = getItem(PAPER_SLOT);
            ink = getItem(INK_SLOT);
            if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
                finishAttempt(RESULT_PAPER_TOO_WEAK, 0, 0, player);
                return;
            }
            if (!TalismanRecipes.acceptsInk(recipe, ink)) {
                finishAttempt(RESULT_INK_TOO_WEAK, 0, 0, player);
                return;
            }
        } else {
            if (!recipe.id().equals(TalismanFormulaItem.recipeId(getItem(FORMULA_SLOT)))) {
                activeDrawings.remove(player.getUUID());
                finishAttempt(RESULT_NOT_LEARNED, 0, 0, player);
                return;
            }
            // The session is removed before the remaining checks, so any later failure in this
            // call means the player must begin again.
            drawingAttempt = activeDrawings.remove(player.getUUID());
            if (drawingAttempt == null || !drawingAttempt.recipeId().equals(recipe.id())) {
                finishAttempt(RESULT_DRAWING_NOT_STARTED, 0, 0, player);
                return;
            }
        }

        if (!player.m_150110_().f_35937_
                && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            finishAttempt(RESULT_PROFICIENCY_TOO_LOW, 0, 0, player);
            return;
        }

        // Instant draws count as a perfect 100 trace; otherwise the encoded trace is scored
        // against the recipe's pattern.
        int drawingQuality = instant
                ? 100
                : TalismanDrawingPatterns.score(recipe.id(), encodedTrace);
        // For example, a strength tier 3 recipe needs a score of at least 55.
        if (drawingQuality < minimumDrawingAccuracy(recipe.strengthTier())) {
            finishAttempt(RESULT_INACCURATE_DRAWING, drawingQuality, 0, player);
            return;
        }

        ItemStack currentOutput = getItem(OUTPUT_SLOT);
        // Normal draws need an empty output slot, while instant draws may stack onto an existing
        // output that still holds fewer than OUTPUT_STACK_LIMIT items.
        if (!currentOutput.isEmpty() && (!instant || currentOutput.getCount() >= OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, drawingQuality, 0, player);
            return;
        }

        if (!player.m_150110_().f_35937_ && data.qi() < recipe.qiCost()) {
            finishAttempt(RESULT_NOT_ENOUGH_QI, drawingQuality, 0, player);
            return;
        }

        int paperQuality;
        int inkQuality;
        if (instant) {
            int seed = player.getUUID().hashCode()
                    ^ worldPosition.hashCode()
                    ^ (int) level.getGameTime()
                    ^ recipe.id().hashCode();
            ForgingSystem.ensurePurity(paper, seed);
            ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));
            paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
            inkQuality = effectiveMaterialQuality(ink, recipe.minInkTier());
        } else {
            paperQuality = drawingAttempt.paperQuality();
            inkQuality = drawingAttempt.inkQuality();
        }

        // qiControl is clamped to 0..100; instant draws always use 100.
        int qiScore = instant ? 100 : Mth.clamp(qiControl, 0, 100);
        // Worked example: trace 80, paper 60, ink 60 and qi 70 give 48 + 9 + 9 + 7 = 73, which
        // qualityFor maps to HIGH; the clamp keeps the result within 1..100.
        int quality = Mth.clamp(Math.round(
                drawingQuality * DRAWING_QUALITY_WEIGHT
                        + paperQuality * PAPER_QUALITY_WEIGHT
                        + inkQuality * INK_QUALITY_WEIGHT
                        + qiScore * QI_CONTROL_WEIGHT), 1, 100);
        TalismanItem.Quality outputQuality = qualityFor(quality);
        ItemStack result = recipe.result();
        TalismanItem.setQuality(result, outputQuality);
        TalismanItem.setDrawingData(
                result,
                recipe.id(),
                paperQuality,
                inkQuality,
                drawingQuality,
                qiScore,
                quality);

        // Checked after the result is built because stacking also needs matching item and tags;
        // for example, 15 items in output plus a result of 2 gives 17, which exceeds the limit and
        // is rejected.
        if (!currentOutput.isEmpty()
                && (!ItemStack.isSameItemSameTags(currentOutput, result)
                || currentOutput.getCount() + result.getCount() > OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, drawingQuality, 0, player);
            return;
        }

        ModAttachments.CultivationData updated = data;
        if (!player.m_150110_().f_35937_) {
            if (instant) {
                paper.shrink(1);
                ink.shrink(1);
            }
            // Proficiency gain is at least 1, calculated as tier times 4 plus trace score divided
            // by 20; for example, tier 2 with score 73 gives 8 + 3 = 11, and instant draws score
            // 100 and so add 5.
            updated = updated.withQi(data.qi() - recipe.qiCost())
                    .withAddedMethodProficiency(
                            "craft_talisman",
                            Math.max(1, recipe.strengthTier() * 4 + drawingQuality / 20));
        }

        // The success count is read from the data before it is updated, so the check below can
        // detect the draw that crosses the mastery threshold.
        int successesBefore = TalismanRecipes.successCount(data, recipe.id());
        int masterySuccesses = TalismanRecipes.masterySuccesses(recipe);
        // Only normal draws add to the per-recipe success counter, and they do so even when the
        // f_35937_ flag skips the qi cost.
        if (!instant) {
            updated = updated.withAddedMethodProficiency(
                    TalismanRecipes.successKey(recipe.id()), 1);
        }

        // Stores and syncs only when updated is no longer the same object as data, as happens when
        // the flag is set on an instant draw.
        if (updated != data) {
            ModAttachments.setData(player, updated);
            ServerEvents.syncPlayerData(player);
        }
        // Fires exactly once, on the draw that takes the success count from below the threshold to
        // reaching it; for example, with a threshold of 10 it fires when successesBefore is 9.
        if (!instant && successesBefore < masterySuccesses
                && successesBefore + 1 >= masterySuccesses) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.talisman_mastery.unlocked",
                    recipe.result().getHoverName()), true);
        }

        placeResult(result);
        // Normal draws already played the animation in beginDrawing, so only instant draws trigger
        // it here.
        if (instant) {
            triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        }
        setChanged();
        playSuccessEffects(outputQuality);
        finishAttempt(RESULT_SUCCESS, drawingQuality, outputQuality.id(), player);
    }

    /**
     * Either puts the stack into an empty output slot or grows the existing one, relying on the
     * match and limit checks done in draw.
     */
    private void placeResult(ItemStack result) {
        ItemStack output = items.get(OUTPUT_SLOT);
        if (output.isEmpty()) {
            items.set(OUTPUT_SLOT, result);
        } else {
            output.grow(result.getCount());
        }
    }

    /**
     * Each tier above the recipe minimum adds 8; for example, purity 70 with tier 3 and a minimum
     * of 1 gives 70 + 16 = 86, and a tier below the minimum subtracts points, with the result
     * clamped to at least 1.
     */
    private static int effectiveMaterialQuality(ItemStack stack, int minimumTier) {
        int tierBonus = (TalismanMaterialItem.tier(stack) - minimumTier) * 8;
        return Mth.clamp(ForgingSystem.purity(stack) + tierBonus, 1, 100);
    }

    /**
     * Tiers outside 1..6 are clamped first, so tier 0 needs 45 and tier 9 needs 70.
     */
    private static int minimumDrawingAccuracy(int strengthTier) {
        return switch (Mth.clamp(strengthTier, 1, 6)) {
            case 1 -> 45;
            case 2 -> 50;
            case 3 -> 55;
            case 4 -> 60;
            case 5 -> 65;
            default -> 70;
        };
    }

    /**
     * Bands: below 50 is LOW, 50 to 69 is MID, 70 to 87 is HIGH, and 88 or more is SUPREME.
     */
    private static TalismanItem.Quality qualityFor(int quality) {
        if (quality < 50) return TalismanItem.Quality.LOW;
        if (quality < 70) return TalismanItem.Quality.MID;
        if (quality < 88) return TalismanItem.Quality.HIGH;
        return TalismanItem.Quality.SUPREME;
    }

    /**
     * Every outcome of beginDrawing and draw ends here; accuracy is clamped to 0..100 and quality
     * to 0..3, and rejections pass 0 as quality.
     */
    private void finishAttempt(
            int result,
            int accuracy,
            int quality,
            ServerPlayer player
    ) {
        lastResult = result;
        lastAccuracy = Mth.clamp(accuracy, 0, 100);
        lastQuality = Mth.clamp(quality, 0, 3);
        resultNonce++;
        setChanged();
        player.f_36096_.broadcastChanges();
    }

    /**
     * Effects scale with the quality id; for example, id 2 gives 28 enchant particles, 10 end rod
     * particles and a sound pitch of 1.31.
     */
    private void playSuccessEffects(TalismanItem.Quality quality) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 1.05D;
        double z = worldPosition.getZ() + 0.5D;
        int count = 14 + quality.id() * 7;
        serverLevel.sendParticles(
                ParticleTypes.ENCHANT,
                x, y, z,
                count,
                0.38D, 0.18D, 0.38D,
                0.04D);
        serverLevel.sendParticles(
                ParticleTypes.END_ROD,
                x, y + 0.12D, z,
                6 + quality.id() * 2,
                0.18D, 0.12D, 0.18D,
                0.01D);
        serverLevel.playSound(
                null,
                worldPosition,
                SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS,
                0.8F,
                1.15F + quality.id() * 0.08F);
    }

    /**
     * Indexes 0 to 3 give the nonce, the result code, the accuracy and the quality; any other
     * index returns 0.
     */
    public int data(int index) {
        return switch (index) {
            case 0 -> resultNonce;
            case 1 -> lastResult;
            case 2 -> lastAccuracy;
            case 3 -> lastQuality;
            default -> 0;
        };
    }

    @Override
    public Component m_5446_() {
        return Component.translatable("container.immortal_cultivation_mod.talisman_drawing_table");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new TalismanDrawingMenu(id, inventory, this);
    }

    @Override
    public int m_6643_() {
        return SLOT_COUNT;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    /**
     * Marks the block changed only when something was actually removed.
     */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    /**
     * Stores the stack first, then trims its count in place to the lower of the container limit
     * and the item's own limit.
     */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (stack.getCount() > Math.min(getMaxStackSize(), stack.getMaxStackSize())) {
            stack.setCount(Math.min(getMaxStackSize(), stack.getMaxStackSize()));
        }
        setChanged();
    }

    /**
     * Fails once the block entity is no longer at its position; otherwise it allows players within
     * 8 blocks of the block centre (64 is 8 squared), or those for whom QiPouchWorld reports a
     * remote interaction.
     */
    @Override
    public boolean m_6542_(Player player) {
        if (level == null || level.getBlockEntity(worldPosition) != this) {
            return false;
        }
        return player.distanceToSqr(
                worldPosition.getX() + 0.5D,
                worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D) <= 64.0D
                || QiPouchWorld.isRemoteInteraction(player, level, worldPosition);
    }

    /**
     * Clears pending sessions along with the slots, so materials already consumed by beginDrawing
     * are not tracked afterwards.
     */
    @Override
    public void m_6211_() {
        activeDrawings.clear();
        items.clear();
        setChanged();
    }

    /**
     * Saves only the slots; sessions, the nonce and last results are not written.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.saveAllItems(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clears the slots first so that any slot missing from the tag ends up empty rather than
        // keeping an old stack.
        items.clear();
        ContainerHelper.loadAllItems(tag, items);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The state handler always returns STOP, so the controller plays nothing until triggerAnim
        // fires the draw animation, with no transition delay.
        controllers.add(new AnimationController<TalismanDrawingTableBlockEntity>(
                this,
                DRAW_CONTROLLER,
                0,
                state -> PlayState.STOP)
                .triggerableAnim(DRAW_TRIGGER, DRAW_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Renders within the block's own cube expanded by 0.25 on each side.
        return new AABB(getBlockPos()).inflate(0.25D);
    }

    /**
     * Snapshot of the material qualities computed when the session began, matched by recipe id in
     * draw.
     */
    private record DrawingAttempt(
            String recipeId,
            int paperQuality,
            int inkQuality) {
    }
}
