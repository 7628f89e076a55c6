// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.builder;

/** Adds a page's slots at their positions. */
public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addInputSlot(int x, int y);

    IRecipeSlotBuilder addOutputSlot(int x, int y);
}
