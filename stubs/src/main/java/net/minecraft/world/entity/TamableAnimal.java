// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** An animal a player can tame: whether it is tame and who owns it. */
public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private boolean tame;
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID */
    @Override
    public UUID m_21805_() {
        return owner;
    }

    /** setOwnerUUID */
    public void m_21816_(UUID value) {
        owner = value;
    }

    /** setTame */
    public void m_7105_(boolean value) {
        tame = value;
    }
}
