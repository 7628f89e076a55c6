// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/** An item worn in curio slots. */
public interface ICurioItem {
    /** Whether the stack may go into the slot; any slot by default. */
    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** Called each tick while the stack is worn; nothing by default. */
    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }
}
