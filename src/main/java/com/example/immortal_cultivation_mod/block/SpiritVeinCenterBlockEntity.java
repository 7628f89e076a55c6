package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The spirit stones a spirit vein center keeps until a player collects them. */
public class SpiritVeinCenterBlockEntity extends BlockEntity {
    private static final String STORED = "stored_spirit_stones";
    private int storedSpiritStones;

    public SpiritVeinCenterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_VEIN_CENTER.get(), pos, state);
    }

    /** Empties the store and returns how many stones it held. */
    public int takeSpiritStones() {
        int taken = storedSpiritStones;
        storedSpiritStones = 0;
        m_6596_();
        return taken;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        storedSpiritStones = tag.m_128451_(STORED);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(STORED, storedSpiritStones);
    }
}
