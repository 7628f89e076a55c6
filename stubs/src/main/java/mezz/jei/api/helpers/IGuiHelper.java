// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

/** Makes drawables for categories. */
public interface IGuiHelper {
    IDrawable createDrawableItemLike(ItemLike item);
}
