// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.recipe;

/** What the player looked up when a page opens; the stand-in's pages open with no focus. */
public interface IFocusGroup {
}
