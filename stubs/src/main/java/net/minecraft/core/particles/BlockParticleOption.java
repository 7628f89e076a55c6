// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle that shows a block's texture. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<?> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<?> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** getType */
    @Override
    public ParticleType<?> m_6012_() {
        return type;
    }
}
