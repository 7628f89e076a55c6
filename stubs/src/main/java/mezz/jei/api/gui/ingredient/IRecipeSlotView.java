// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.ingredient;

/** A slot as shown, handed to its tooltip callbacks. */
public interface IRecipeSlotView {
}
