// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition of a loot table's pool or entry. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** getType */
    LootItemConditionType m_7940_();
}
