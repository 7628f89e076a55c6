// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.ITooltipBuilder;

/** Adds lines to a slot's tooltip when the player hovers it. */
public interface IRecipeSlotRichTooltipCallback {
    void onRichTooltip(IRecipeSlotView recipeSlotView, ITooltipBuilder tooltip);
}
