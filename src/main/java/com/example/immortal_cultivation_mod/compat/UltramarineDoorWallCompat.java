package com.example.immortal_cultivation_mod.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Walls on a ship join the doors beside them, which vanilla walls do not.
 */
public final class UltramarineDoorWallCompat {
    private UltramarineDoorWallCompat() {
    }

    /**
     * Each side of the wall with a door next to it gets a low connection; sides already joined
     * keep theirs.
     */
    public static BlockState addVirtualDoorConnections(BlockState wall, LevelAccessor level, BlockPos pos) {
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            EnumProperty<WallSide> side = switch (direction) {
                case NORTH -> BlockStateProperties.f_156000_;
                case EAST -> BlockStateProperties.f_155999_;
                case SOUTH -> BlockStateProperties.f_156001_;
                default -> BlockStateProperties.f_156002_;
            };
            if (wall.m_61138_(side) && wall.m_61143_(side) == WallSide.NONE
                    && level.m_8055_(pos.m_121945_(direction)).m_60734_() instanceof DoorBlock) {
                wall = wall.m_61124_(side, WallSide.LOW);
            }
        }
        return wall;
    }
}
