// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

/** The lines of a slot's tooltip. */
public interface ITooltipBuilder {
    void add(Component line);
}
