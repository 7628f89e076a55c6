/*
 * Defines a ding block that draws no block model of its own and builds its outline from a
 * north-facing VoxelShape given at construction. FACING is set at placement and turned with block
 * rotation, and shape turns the north boxes to that facing and scales them by SCALE about the
 * block's centre column. It creates a DingBlockEntity, hands ticking to
 * DingBlockEntity.serverTick, and sends clicks to ScaledDingInteractionSupport.
 */
package com.example.immortal_cultivation_mod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A forging cauldron. Only its animated model is drawn; its outline follows the model, turned by
 * FACING and grown with SCALE around the block's centre column.
 */
public class DingBlock extends GeoRockBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Shares the property object from GeoRockBlock, so both classes read the same scale value from
     * a state.
     */
    public static final IntegerProperty SCALE = GeoRockBlock.SCALE;

    private final int materialSlotCount;
    private final boolean hasLid;
    private final VoxelShape northShape;

    /**
     * @param northShape the model's outline facing north at scale 1
     */
    public DingBlock(BlockBehaviour.Properties properties, int materialSlotCount, boolean hasLid, VoxelShape northShape) {
        super(properties);
        this.materialSlotCount = materialSlotCount;
        this.hasLid = hasLid;
        this.northShape = northShape;
        // Without this default, states made without placement would have no chosen facing to read.
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    public int materialSlotCount() {
        return materialSlotCount;
    }

    /** Whether the model has lid clips to open and close. */
    public boolean hasLid() {
        return hasLid;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Added after super's properties, so FACING joins whatever GeoRockBlock already registers.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing comes from the placement context when the block is placed.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation changes only FACING; SCALE and other properties stay as they were.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block model is hidden, so what players see comes from the animated model alone.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and this shape both come from shape(state), so they stay in step.
        return shape(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /** The north outline turned to the facing, then scaled about the centre column from the floor. */
    private VoxelShape shape(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        double scale = state.m_61143_(SCALE);
        // Each turned, scaled box is joined into this shape in turn.
        VoxelShape shape = Shapes.m_83040_();
        List<AABB> boxes = new ArrayList<>(northShape.m_83299_());
        for (AABB box : boxes) {
            // Each facing other than north maps bounds through 1 - v, turning the box about the
            // block centre; the default branch keeps north's boxes as they are.
            AABB turned = switch (facing) {
                case EAST -> new AABB(1.0 - box.f_82293_, box.f_82289_, box.f_82288_, 1.0 - box.f_82290_, box.f_82292_, box.f_82291_);
                case SOUTH -> new AABB(1.0 - box.f_82291_, box.f_82289_, 1.0 - box.f_82293_, 1.0 - box.f_82288_, box.f_82292_, 1.0 - box.f_82290_);
                case WEST -> new AABB(box.f_82290_, box.f_82289_, 1.0 - box.f_82291_, box.f_82293_, box.f_82292_, 1.0 - box.f_82288_);
                default -> box;
            };
            // Horizontal bounds scale about 0.5 and the height scales from 0: at scale 2 a bound
            // at 0.25 moves to 0.0, one at 0.75 to 1.0, and a top at 0.5 to 1.0; at scale 1
            // nothing changes.
            shape = Shapes.m_83110_(shape, Shapes.m_83048_(
                    0.5 + (turned.f_82288_ - 0.5) * scale, turned.f_82289_ * scale, 0.5 + (turned.f_82290_ - 0.5) * scale,
                    0.5 + (turned.f_82291_ - 0.5) * scale, turned.f_82292_ * scale, 0.5 + (turned.f_82293_ - 0.5) * scale));
        }
        return shape;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is given when level.f_46443_ is set or the type is not ModBlockEntities.DING,
        // so the cast in the lambda only meets that type.
        if (level.f_46443_ || type != ModBlockEntities.DING.get()) return null;
        return (world, position, current, entity) -> DingBlockEntity.serverTick(world, position, current, (DingBlockEntity) entity);
    }

    /** A click on the model opens the ding's menu when the player really reaches that point of it. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With level.f_46443_ set the click reports success without asking the interaction
        // support.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Only a ServerPlayer whose hit point the interaction support accepts consumes the click;
        // anything else passes, so other handling may still act.
        return player instanceof ServerPlayer serverPlayer && ScaledDingInteractionSupport.interact(serverPlayer, pos, hit.m_82450_())
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
