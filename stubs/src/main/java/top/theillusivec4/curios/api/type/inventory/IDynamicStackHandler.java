// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

/** The stacks of a curio type's slots. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
