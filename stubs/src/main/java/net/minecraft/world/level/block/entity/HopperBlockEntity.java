// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Only a hopper's pull of an item entity into a container. */
public class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /** addItem: as much of the item as fits goes into the container; an emptied item entity is discarded */
    public static boolean m_59331_(Container container, ItemEntity item) {
        ItemStack stack = item.m_32055_().m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !stack.m_41619_(); slot++) {
            ItemStack held = container.m_8020_(slot);
            if (held.m_41619_() && container.m_7013_(slot, stack)) {
                container.m_6836_(slot, stack.m_41620_(Math.min(stack.m_41613_(), container.m_6893_())));
            } else if (ItemStack.m_150942_(held, stack) && held.m_41613_() < held.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41619_()) {
            item.m_146870_();
            return true;
        }
        item.m_32045_(stack);
        return false;
    }
}
