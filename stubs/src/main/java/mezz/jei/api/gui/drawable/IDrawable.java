// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.drawable;

/** Something JEI draws, such as a category's icon; the stand-in draws nothing. */
public interface IDrawable {
}
