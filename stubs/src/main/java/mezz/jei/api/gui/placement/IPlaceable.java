// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.placement;

/** A widget of a page that can be moved to a position. */
public interface IPlaceable {
    IPlaceable setPosition(int x, int y);
}
