// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;
import net.minecraft.network.chat.Component;

/** Adds a page's drawn extras: a burning flame, an arrow, lines of text. */
public interface IRecipeExtrasBuilder {
    IPlaceable addAnimatedRecipeFlame(int cookTime);

    IPlaceable addRecipeArrow();

    IPlaceable addText(Component text, int maxWidth, int maxHeight);
}
