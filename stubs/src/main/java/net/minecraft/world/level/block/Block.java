// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create();
        this.defaultState = f_49792_.m_61090_();
    }

    /** createBlockStateDefinition */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    public final BlockState defaultBlockState() {
        return m_49966_();
    }

    /** getDescriptionId: block.namespace.path from the registry id */
    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDrops: with no loot tables here, a block drops its own item */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        return m_5456_() == null || state.m_60795_() ? List.of() : List.of(new ItemStack(this));
    }

    /** rotate: blocks with a horizontal facing turn it */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61124_(BlockStateProperties.f_61374_, rotation.m_55954_(state.m_61143_(BlockStateProperties.f_61374_)))
                : state;
    }

    /** updateShape: a plain block keeps its state */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    /** box: a shape in sixteenths of a block */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    /** getShape: the outline, a full block unless the block says otherwise */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isAir() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** getCollisionShape: the outline for a block with collision */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisionShape(state).m_83281_() ? Shapes.m_83040_() : m_5940_(state, level, pos, context);
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) {
        return false;
    }

    /** mirror */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** entityInside: a plain block does nothing to what stands in it */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** animateTick: the client's particles of a block, which the stand-in does not draw */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }


    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** use: a plain block does nothing */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }

    /** Links the block to the item that places it. */
    public void setItem(Item value) {
        item = value;
    }

    /** asItem: null while no item places this block */
    @Override
    public Item m_5456_() {
        return item;
    }

    /** getDrops: what the block drops with no one breaking it */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return m_49874_(state, level, pos, blockEntity, null, ItemStack.f_41583_);
    }

    /** getDrops: what the block's drops give for this break */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos,
            BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        return state.m_287290_(new LootParams.Builder(level));
    }

    /** dropResources: spawns the drops at the block and what the block gives on breaking */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack drop : m_49874_(state, server, pos, blockEntity, breaker, tool)) {
                m_49840_(level, pos, drop);
            }
            state.m_222967_(server, pos, tool, true);
        }
    }

    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    /** getId: a number for the state, as the block event packets send it */
    public static synchronized int m_49956_(BlockState state) {
        int id = STATE_IDS.indexOf(state);
        if (id < 0) {
            STATE_IDS.add(state);
            id = STATE_IDS.size() - 1;
        }
        return id;
    }

    /** playerDestroy: drops what the block gives */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    /** wasExploded */
    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {
    }

    /** popResource */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, stack));
    }
}
