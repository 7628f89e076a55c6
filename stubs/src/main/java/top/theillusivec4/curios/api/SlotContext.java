// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** A curio slot of an entity: its type, its index among the type's slots, and whether it is cosmetic. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
