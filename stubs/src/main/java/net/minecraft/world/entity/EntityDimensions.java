// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    /** width */
    public final float f_20377_;
    /** height */
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    /** scalable */
    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /** makeBoundingBox: centred on x and z, rising from y */
    /** scale */
    public EntityDimensions m_20388_(float factor) {
        return new EntityDimensions(f_20377_ * factor, f_20378_ * factor);
    }

    public AABB m_20393_(double x, double y, double z) {
        return new AABB(x - f_20377_ / 2.0D, y, z - f_20377_ / 2.0D, x + f_20377_ / 2.0D, y + f_20378_, z + f_20377_ / 2.0D);
    }
}
