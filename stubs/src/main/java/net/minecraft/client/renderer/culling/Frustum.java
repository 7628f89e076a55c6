// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume. The stand-in's takes in everything. */
public class Frustum {
    /** isVisible */
    public boolean m_113029_(AABB box) {
        return true;
    }
}
