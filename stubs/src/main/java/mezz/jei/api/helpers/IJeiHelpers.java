// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.helpers;

/** The helpers JEI hands to plugins. */
public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
