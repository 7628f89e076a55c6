// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING;

    /** isOrAfter */
    public boolean m_287205_(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
