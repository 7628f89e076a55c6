/*
 * Defines the styling table block. Its facing comes from the player who places it, and its outline
 * is one of four shapes built once when the class loads. Each shape is assembled from boxes given
 * for a north-facing table and turned by box, so looking up the shape is a single map read. Using
 * the table opens HairMenu on the server only, and the block position is sent along for the
 * client's menu factory to read back.
 */
package com.example.immortal_cultivation_mod.hair;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * The hair styling table: it faces the player who places it, its tabletop on four corner legs and
 * its mirror standing on the edge away from that player. Using it opens the styling menu.
 */
public class HairStylingTableBlock extends HorizontalDirectionalBlock {
    /** The side the drawers face: toward the player who placed the table. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Filled for the four horizontal directions only, which are all the values FACING can take.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // In pixels for a north-facing table: a tabletop from y 12 to 14 over the whole block,
            // four 2 by 2 legs up to y 12, and a mirror on z 13 to 15 from y 14 to 28. The mirror
            // rises above the block's 16-pixel height.
            SHAPES.put(facing, Shapes.m_83124_(box(facing, 0, 12, 0, 16, 14, 16),
                    box(facing, 1, 0, 1, 3, 12, 3), box(facing, 13, 0, 1, 15, 12, 3),
                    box(facing, 1, 0, 13, 3, 12, 15), box(facing, 13, 0, 13, 15, 12, 15),
                    box(facing, 2, 14, 13, 14, 28, 15)));
        }
    }

    public HairStylingTableBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    /** A box given for a table facing north (mirror on the south edge), turned to the facing. */
    private static VoxelShape box(Direction facing, double x1, double y1, double z1, double x2, double y2, double z2) {
        // Turning the mirror box (2,14,13)-(14,28,15) for EAST gives x 1 to 3 and z 2 to 14. That
        // puts the mirror on the west edge, opposite the east-facing drawers.
        return switch (facing) {
            case SOUTH -> m_49796_(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case EAST -> m_49796_(16 - z2, y1, x1, 16 - z1, y2, x2);
            case WEST -> m_49796_(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> m_49796_(x1, y1, z1, x2, y2, z2);
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look direction, so the drawers face back
        // toward that player.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (player instanceof ServerPlayer server) {
            // Passing pos makes it go to the client, where HairContent's menu factory reads it to
            // build the matching HairMenu.
            NetworkHooks.openScreen(server, new SimpleMenuProvider((id, inventory, opener) -> new HairMenu(id, inventory, pos),
                    Component.m_237115_("container.immortal_cultivation_mod.hair_styling_table")), pos);
        }
        // Success on the client side and consume on the server, so both sides treat the use as
        // handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
