// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curio slots, by slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    /** The slots of the type, empty when the entity has none of it. */
    default Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(getCurios().get(identifier));
    }

    /** Puts the stack into the slot of the type, if the entity has it. */
    default void setEquippedCurio(String identifier, int index, ItemStack stack) {
        getStacksHandler(identifier).ifPresent(handler -> handler.getStacks().setStackInSlot(index, stack));
    }

    /** The worn stacks, saved. */
    Tag writeTag();

    /** Puts back the stacks writeTag saved. */
    void readTag(Tag tag);
}
