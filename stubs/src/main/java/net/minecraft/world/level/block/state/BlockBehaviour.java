// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final boolean hasCollision;
    private final float destroyTime;
    private final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.destroyTime = properties.destroyTime;
        this.explosionResistance = properties.explosionResistance;
    }

    /** Whether this is air. */
    public boolean isAir() {
        return false;
    }

    /** The collision shape: a full block, or nothing for blocks without collision. */
    public VoxelShape collisionShape(BlockState state) {
        return hasCollision && !isAir() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** onRemove: the block's entity goes when another block takes its place */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_60734_() instanceof EntityBlock && !state.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    /** The hardness; -1 cannot be broken. */
    public float destroyTime() {
        return destroyTime;
    }

    /** getExplosionResistance */
    public float m_7325_() {
        return explosionResistance;
    }

    public static class Properties {
        private boolean hasCollision = true;
        private float destroyTime;
        private float explosionResistance;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** noCollission */
        public Properties m_60910_() {
            hasCollision = false;
            return this;
        }

        /** strength */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** instabreak */
        public Properties m_60966_() {
            return m_60978_(0.0F);
        }

        /** strength */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }
    }
}
