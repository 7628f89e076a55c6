// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** An animal a player can tame; the stand-in has none tamed. */
public abstract class TamableAnimal extends PathfinderMob {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID */
    public UUID m_21805_() {
        return null;
    }
}
