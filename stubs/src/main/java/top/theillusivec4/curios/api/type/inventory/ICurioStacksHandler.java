// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.inventory;

/** The slots of one curio type: the worn stacks (the cosmetic ones are kept apart). */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    default int getSlots() {
        return getStacks().getSlots();
    }
}
