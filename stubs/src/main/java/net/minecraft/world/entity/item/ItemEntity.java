// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    /** setNoPickUpDelay: the stand-in's items have no pickup delay to clear */
    public void m_32061_() {
    }

    /** playerTouch: the item goes into the player's inventory; emptied, it is discarded */
    public void m_6123_(Player player) {
        int count = item.m_41613_();
        if (m_9236_().f_46443_ || !player.m_150109_().m_36054_(item)) return;
        if (item.m_41619_()) {
            m_146870_();
            item.m_41764_(count);
        }
    }
}
