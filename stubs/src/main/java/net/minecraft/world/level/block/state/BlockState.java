// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** spawnAfterBreak: what a block gives beside its drops, such as experience; none here */
    public void m_222967_(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }
}
