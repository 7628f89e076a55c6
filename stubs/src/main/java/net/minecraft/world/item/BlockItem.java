// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        block.setItem(this);
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /**
     * useOn: places the block where it gives way and can stand, using up one of the stack unless
     * the player builds in creative
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** place: as useOn, from the place context */
    public InteractionResult m_40576_(BlockPlaceContext place) {
        BlockState state = place.m_7059_() ? block.m_5573_(place) : null;
        if (state == null || !state.m_60710_(place.m_43725_(), place.m_8083_())
                || !place.m_43725_().m_7731_(place.m_8083_(), state, 11)) {
            return InteractionResult.FAIL;
        }
        if (place.m_43723_() == null || !place.m_43723_().m_150110_().f_35937_) {
            place.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(place.m_43725_().f_46443_);
    }
}
