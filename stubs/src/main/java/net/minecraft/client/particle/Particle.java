// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

/** A particle of the client's world. The stand-in never ticks or draws one; it keeps its box. */
public abstract class Particle {
    private final AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.bb = new AABB(x - 0.1D, y, z - 0.1D, x + 0.1D, y + 0.2D, z + 0.1D);
    }

    /** getBoundingBox */
    public AABB m_107277_() {
        return bb;
    }
}
