// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The point the world is drawn from. The stand-in never sets it up, so it stays at the origin. */
public class Camera {
    /** entity: the entity the camera follows */
    private Entity f_90551_;
    private final Vec3 position = Vec3.f_82478_;

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }
}
