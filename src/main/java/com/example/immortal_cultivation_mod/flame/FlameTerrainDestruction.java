package com.example.immortal_cultivation_mod.flame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The crater of a charged flame: every block and fluid within the sphere goes at once, whatever
 * its size, except containers (their contents stay safe) and unbreakable blocks. Each block is
 * asked of the shooter's protection once.
 */
public final class FlameTerrainDestruction {
    private FlameTerrainDestruction() {
    }

    /** The columns of a square of the radius around a centre, each once, its edges included. */
    public static final class Columns {
        private final int radius;
        private int dx;
        private int dz;

        public Columns(int radius) {
            this.radius = radius;
            this.dx = -radius;
            this.dz = -radius;
        }

        public boolean hasNext() {
            return dx <= radius;
        }

        public BlockPos next(BlockPos center) {
            BlockPos pos = center.m_7918_(dx, 0, dz);
            if (++dz > radius) {
                dz = -radius;
                dx++;
            }
            return pos;
        }
    }

    /** Adds what the crater may take: blocks and fluids whose centre lies within the radius. */
    static void collect(ServerLevel level, Vec3 center, float radius, List<BlockPos> into) {
        BlockPos origin = BlockPos.m_274446_(center);
        int reach = (int) Math.ceil(radius);
        int minY = Math.max(level.m_141937_(), origin.m_123342_() - reach);
        int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + reach);
        for (Columns columns = new Columns(reach); columns.hasNext(); ) {
            BlockPos column = columns.next(origin);
            for (int y = minY; y <= maxY; y++) {
                BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_() && Vec3.m_82512_(pos).m_82557_(center) <= radius * radius
                        && state.m_60800_(level, pos) >= 0.0F && !(level.m_7702_(pos) instanceof Container)) {
                    into.add(pos);
                }
            }
        }
    }

    /** Burns the listed blocks away, each one the shooter's protection lets go. */
    static void clear(ServerLevel level, List<BlockPos> blocks, Entity owner) {
        for (BlockPos pos : blocks) {
            BlockState state = level.m_8055_(pos);
            if (owner instanceof Player player
                    && MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
                continue;
            }
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
