// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A block item placing its block: into the clicked block when that gives way, else against its face. */
public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.replaceClicked = level.m_8055_(hit.m_82425_()).m_247087_();
    }

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    /** getClickedPos: where the block goes */
    @Override
    public BlockPos m_8083_() {
        return replaceClicked ? super.m_8083_() : super.m_8083_().m_121945_(m_43719_());
    }

    /** canPlace: the place gives way */
    public boolean m_7059_() {
        return replaceClicked || m_43725_().m_8055_(m_8083_()).m_247087_();
    }

    /** getHorizontalDirection: the way the player faces, north without a player */
    public Direction m_8125_() {
        return m_43723_() == null ? Direction.NORTH : m_43723_().m_6350_();
    }
}
