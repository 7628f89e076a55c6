package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A ding's forge. Slot 0 holds the slip, the material slots follow it, and what a batch gives
 * comes out in slot 31. A batch runs on the heat of the fire under the ding: it starts at the
 * fire's lowest heat, each paid pulse of Qi raises it, and it cools a little every tick. A batch
 * whose fire goes out burns to ashes. Without a slip, the whole set of a weapon's shards with 128
 * spirit stones reforges the weapon over any fire; when its fire goes out, it stops with them kept.
 */
public class DingBlockEntity extends GeoRockBlockEntity implements Container, MenuProvider {
    public static final int SLIP_SLOT = 0;
    public static final int OUTPUT_SLOT = 31;
    public static final int SLOT_COUNT = 32;
    private static final int START_QI_COST = 100;
    private static final int HEAT_PER_PULSE = 250;
    private static final int COOLING_PER_TICK = 35;
    private static final int BATCH_TICKS = 200;
    private static final int SAMPLE_INTERVAL = 20;
    private static final int FINISH_ANIMATION_TICKS = 40;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private final Set<UUID> viewers = new HashSet<>();
    private boolean running;
    private int progress;
    private int maxProgress = BATCH_TICKS;
    private int temperature;
    private int targetTemperature;
    private String activeFireType = "";
    private long temperatureSamples;
    private long temperatureTotal;
    private UUID owner;
    private boolean ownerVisualActive;
    private boolean lidOpen;
    private long finishAnimationUntil;
    private RawAnimation animation;
    private String animationKey = "";
    private boolean closing;

    /** A fire under the ding: its id, heat range and the Qi one pulse costs. */
    private record Fire(String id, int low, int high, int cost) {
    }

    public DingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DING.get(), pos, state);
    }

    public int materialSlotCount() {
        return m_58900_().m_60734_() instanceof DingBlock ding ? ding.materialSlotCount() : 10;
    }

    private boolean hasLid() {
        return m_58900_().m_60734_() instanceof DingBlock ding && ding.hasLid();
    }

    private Fire fireBelow() {
        if (f_58857_ == null) return null;
        BlockState below = f_58857_.m_8055_(f_58858_.m_7495_());
        Block block = below.m_60734_();
        if (block == ModBlocks.ZHEN_FIRE.get()) return new Fire("zhen_fire", 0, 10000, 40);
        if (block == ModBlocks.LING_FIRE.get()) return new Fire("ling_fire", 0, 4000, 20);
        if (block instanceof SpiritFlameBlock flame) {
            FlameKind kind = flame.kind();
            return new Fire(kind.id(), kind.minTemperature(), kind.maxTemperature(), kind.qiCost());
        }
        boolean lit = below.m_61138_(BlockStateProperties.f_61443_) && below.m_61143_(BlockStateProperties.f_61443_);
        if (lit || block == Blocks.f_50083_ || block == Blocks.f_50084_ || block == Blocks.f_49991_) {
            FlameKind mortal = FlameKind.MORTAL;
            return new Fire(mortal.id(), mortal.minTemperature(), mortal.maxTemperature(), mortal.qiCost());
        }
        return null;
    }

    public boolean hasFireBelow() {
        return fireBelow() != null;
    }

    public int lowestFireTemp() {
        Fire fire = fireBelow();
        return fire == null ? 0 : fire.low();
    }

    public int highestFireTemp() {
        Fire fire = fireBelow();
        return fire == null ? 0 : fire.high();
    }

    public int fireCost() {
        Fire fire = fireBelow();
        return fire == null ? 0 : fire.cost();
    }

    /** 0 heat, 1 target heat, 2 progress, 3 ticks a batch takes, 4 running (1) or idle (0), 5 and 6 the fire's heat range, 7 its pulse cost. */
    public int data(int index) {
        return switch (index) {
            case 0 -> temperature;
            case 1 -> targetTemperature;
            case 2 -> progress;
            case 3 -> maxProgress;
            case 4 -> running ? 1 : 0;
            case 5 -> lowestFireTemp();
            case 6 -> highestFireTemp();
            case 7 -> fireCost();
            default -> 0;
        };
    }

    private List<ItemStack> inputs() {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 1; slot <= materialSlotCount(); slot++) {
            if (!items.get(slot).m_41619_()) inputs.add(items.get(slot));
        }
        return inputs;
    }

    private static void tell(Player player, String key) {
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.ding." + key), true);
    }

    /**
     * Starts a batch of the slip's recipe, or a reforge, on the fire below, for 100 Qi. Refused,
     * nothing is spent: without a slip or a set of shards, with the output slot full, without a
     * fire that reaches the recipe's heat, without every material, or without the Qi.
     */
    public void startForging(Player player) {
        if (running || f_58857_ == null || f_58857_.f_46443_) return;
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(items.get(SLIP_SLOT));
        List<ItemStack> inputs = inputs();
        Fire fire = fireBelow();
        boolean free = player.m_150110_().f_35937_;
        boolean reforge = recipe == null && WeaponShardSystem.canReforge(inputs);
        if (recipe == null && !reforge) {
            tell(player, "no_recipe");
        } else if (!items.get(OUTPUT_SLOT).m_41619_()) {
            tell(player, "output_full");
        } else if (fire == null || !reforge && !ForgingSystem.canUseFire(recipe, fire.id(), inputs)) {
            tell(player, "fire_too_weak");
        } else if (!reforge && !ForgingSystem.hasRequiredMaterials(recipe, inputs)) {
            tell(player, "missing_materials");
        } else if (!free && ModAttachments.getData(player).qi() < START_QI_COST) {
            tell(player, "not_enough_qi");
        } else {
            if (!free) spendQi(player, START_QI_COST);
            for (int slot = 1; slot <= materialSlotCount() && !reforge; slot++) {
                if (!com.example.immortal_cultivation_mod.magicritual.item.ModItems.isSpiritStone(items.get(slot).m_41720_())) {
                    ForgingSystem.ensurePurity(items.get(slot), f_58858_.m_121878_() * 31 + slot + f_58857_.m_46467_());
                }
            }
            running = true;
            progress = 0;
            maxProgress = BATCH_TICKS;
            activeFireType = fire.id();
            targetTemperature = ForgingSystem.targetTemperature(reforge ? ForgingSystem.recipeById("weapon_shard_reforge") : recipe, inputs);
            temperature = fire.low();
            temperatureSamples = 0;
            temperatureTotal = 0;
            owner = player.m_20148_();
            ownerVisualActive = false;
            changed();
            syncVisual();
        }
    }

    /** One paid pulse of Qi: 250 more heat, never past the fire's ceiling. */
    public void heatPulse(Player player) {
        Fire fire = fireBelow();
        if (!running || fire == null) return;
        boolean free = player.m_150110_().f_35937_;
        if (!free && ModAttachments.getData(player).qi() < fire.cost()) return;
        if (!free) spendQi(player, fire.cost());
        temperature = Math.min(fire.high(), Math.max(fire.low(), temperature) + HEAT_PER_PULSE);
        changed();
    }

    private static void spendQi(Player player, int amount) {
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(ModAttachments.getData(player).qi() - amount));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DingBlockEntity ding) {
        if (!ding.running || level.f_46443_) return;
        Fire fire = ding.fireBelow();
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(ding.items.get(SLIP_SLOT));
        List<ItemStack> inputs = ding.inputs();
        boolean reforge = recipe == null && WeaponShardSystem.canReforge(inputs);
        if (fire == null && !reforge) {
            // The fire went out under a running batch: its materials burn to ashes, but for what
            // the Wood flame spares of a wooden body.
            for (int slot = 1; slot <= ding.materialSlotCount(); slot++) {
                int kept = recipe == null ? 0 : ForgingSystem.woodFlameSalvageCount(recipe, ding.activeFireType, ding.items.get(slot));
                ding.items.set(slot, kept > 0 ? ding.items.get(slot).m_255036_(kept) : ItemStack.f_41583_);
            }
            ding.items.set(OUTPUT_SLOT, new ItemStack(ModItems.ASHES.get()));
            ding.stop(level);
            return;
        }
        // A batch keeps the target it began with, its heat held within the fire's range; a batch
        // whose slip was taken out stops with its materials untouched, as does a reforge whose
        // fire went out or whose set is broken, and a (saved) reforge or batch over a special
        // flame whose target that fire's ceiling no longer reaches.
        if (fire == null || !reforge && recipe == null || (reforge || FlameKind.fromId(fire.id()).special())
                && fire.high() < ding.targetTemperature) {
            ding.stop(level);
            return;
        }
        ding.temperature = Math.max(fire.low(), Math.min(fire.high(), ding.temperature));
        if (level.m_46467_() % SAMPLE_INTERVAL == 0) {
            ding.temperatureSamples++;
            ding.temperatureTotal += ding.temperature;
        }
        ding.temperature = Math.max(fire.low(), ding.temperature - COOLING_PER_TICK);
        ding.progress++;
        if (ding.progress >= ding.maxProgress && reforge) {
            ding.finishReforge(level, inputs);
        } else if (ding.progress >= ding.maxProgress) {
            ding.finish(level, recipe, inputs);
        } else {
            ding.changed();
            ding.syncVisual();
        }
    }

    /**
     * The batch's result, as pure as its materials (the spirit stones that feed it have no purity):
     * full purity always succeeds, less may leave ashes.
     */
    private void finish(Level level, ForgingSystem.ForgingRecipe recipe, List<ItemStack> inputs) {
        double chance = ForgingSystem.forgingSuccessChancePercent(inputs);
        boolean success = chance >= 100.0D || level.m_213780_().m_188500_() * 100.0D < chance;
        for (int slot = 1; slot <= materialSlotCount(); slot++) items.set(slot, ItemStack.f_41583_);
        double average = temperatureSamples > 0 ? (double) temperatureTotal / temperatureSamples : temperature;
        items.set(OUTPUT_SLOT, success ? ForgingSystem.createMold(recipe, inputs, average, activeFireType,
                targetTemperature, level.m_213780_()) : new ItemStack(ModItems.ASHES.get()));
        ServerPlayer forger = ownerOnline();
        if (success && forger != null && FlameKind.fromId(activeFireType).special()) {
            DaoGuidanceObservations.record(forger, "special_forge");
        }
        finishAnimationUntil = level.m_46467_() + FINISH_ANIMATION_TICKS;
        stop(level);
    }

    /** A reforge gives back the shards' weapon for the whole set and 128 of the spirit stones. */
    private void finishReforge(Level level, List<ItemStack> inputs) {
        ItemStack weapon = WeaponShardSystem.reforge(inputs, GameApi.registryAccess(level));
        int stones = WeaponShardSystem.REFORGE_STONES;
        for (int slot = 1; slot <= materialSlotCount(); slot++) {
            ItemStack input = items.get(slot);
            boolean shard = WeaponShardSystem.populated(input);
            int paid = shard ? input.m_41613_() : Math.min(stones, input.m_41613_());
            if (!shard) stones -= paid;
            input.m_41774_(paid);
            if (input.m_41619_()) items.set(slot, ItemStack.f_41583_);
        }
        items.set(OUTPUT_SLOT, weapon);
        finishAnimationUntil = level.m_46467_() + FINISH_ANIMATION_TICKS;
        stop(level);
    }

    private void stop(Level level) {
        running = false;
        progress = 0;
        changed();
        syncVisual();
    }

    /** The owner sees the forging pose while a batch runs and the owner's menu is on this ding. */
    private void syncVisual() {
        ServerPlayer player = ownerOnline();
        boolean active = running && player != null && player.f_36096_ instanceof DingMenu menu && menu.usesForge(this);
        if (active != ownerVisualActive && player != null) sendVisual(player, active);
    }

    private void sendVisual(ServerPlayer player, boolean active) {
        ownerVisualActive = active;
        PacketDistributor.sendToPlayer(player, new ForgingVisualPayload(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                f_58857_.m_46472_().m_135782_(), f_58858_, active));
    }

    private ServerPlayer ownerOnline() {
        if (owner == null || !(f_58857_ instanceof ServerLevel level)) return null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20148_().equals(owner)) return player;
        }
        return null;
    }

    private void changed() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    public boolean isLidOpen() {
        return lidOpen;
    }

    public boolean isForging() {
        return running;
    }

    public boolean isFinishingAnimation() {
        return f_58857_ != null && finishAnimationUntil > f_58857_.m_46467_();
    }

    @Override
    public void m_5856_(Player player) {
        viewers.add(player.m_20148_());
        lidOpen = true;
        changed();
    }

    /** A viewer leaves; the lid shuts with the last. The owner leaving this ding's menu ends the forging pose at once. */
    @Override
    public void m_5785_(Player player) {
        viewers.remove(player.m_20148_());
        lidOpen = !viewers.isEmpty();
        if (player.m_20148_().equals(owner) && ownerVisualActive && player instanceof ServerPlayer serverPlayer) {
            sendVisual(serverPlayer, false);
        }
        changed();
    }

    /**
     * The clip the model plays: heat burns ("ignite"), a viewer holds the lid open, and closing
     * plays "close" before burning again or resting ("idle"). The same instance comes back while
     * nothing changes, so the model does not restart its clip each frame.
     */
    public RawAnimation updateDingAnimation() {
        boolean heat = hasFireBelow();
        boolean open = hasLid() && lidOpen;
        if (animation != null && animationKey.startsWith("open") && !open) {
            closing = true;
        } else if (animation != null && !animationKey.endsWith(String.valueOf(heat))) {
            closing = false;
        }
        String key = (open ? "open" : closing ? "close" : "rest") + "/" + heat;
        if (animation == null || !key.equals(animationKey)) {
            RawAnimation next = RawAnimation.begin();
            if (open) {
                next = next.thenPlayAndHold("open");
            } else {
                if (closing) next = next.thenPlay("close");
                next = next.thenLoop(heat ? "ignite" : "idle");
            }
            animation = next;
            animationKey = key;
        }
        return animation;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "ding", 0, state -> state.setAndContinue(updateDingAnimation())));
    }

    /** What tracking clients get: the lid and forging state, never the inventory. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("MeshLidOpen", lidOpen);
        tag.m_128379_("Forging", running);
        tag.m_128356_("FinishAnimationUntil", finishAnimationUntil);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        lidOpen = tag.m_128471_("MeshLidOpen");
        running = tag.m_128471_("Forging");
        finishAnimationUntil = tag.m_128454_("FinishAnimationUntil");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        tag.m_128379_("Forging", running);
        tag.m_128405_("progressTicks", progress);
        tag.m_128405_("maxProgressTicks", maxProgress);
        tag.m_128405_("temperature", temperature);
        tag.m_128405_("targetTemperature", targetTemperature);
        tag.m_128359_("activeFireType", activeFireType);
        tag.m_128356_("temperatureSamples", temperatureSamples);
        tag.m_128356_("temperatureTotal", temperatureTotal);
        tag.m_128356_("FinishAnimationUntil", finishAnimationUntil);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        running = tag.m_128471_("Forging");
        progress = tag.m_128451_("progressTicks");
        maxProgress = tag.m_128441_("maxProgressTicks") ? tag.m_128451_("maxProgressTicks") : BATCH_TICKS;
        temperature = tag.m_128451_("temperature");
        targetTemperature = tag.m_128451_("targetTemperature");
        activeFireType = tag.m_128461_("activeFireType");
        temperatureSamples = tag.m_128454_("temperatureSamples");
        temperatureTotal = tag.m_128454_("temperatureTotal");
        finishAnimationUntil = tag.m_128454_("FinishAnimationUntil");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public int m_6643_() {
        return SLOT_COUNT;
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(items, slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    /** The slip slot takes slips, the material slots up to the ding's capacity take anything, the output slot nothing. */
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == SLIP_SLOT) return ForgingSystem.recipe(stack) != null;
        return slot >= 1 && slot <= materialSlotCount();
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        items.clear();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_(m_58900_().m_60734_().m_7705_());
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new DingMenu(containerId, inventory, this);
    }
}
