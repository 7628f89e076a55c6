// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.inventory;

/** The slots of one curio type: the worn stacks, and apart from them the cosmetic ones. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    default int getSlots() {
        return getStacks().getSlots();
    }
}
