// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity a player can own, as a tamed pet. */
public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();
}
