// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who asks for a shape; the stand-in's shapes do not depend on it. */
public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() {
        return new CollisionContext() { };
    }

    /** of */
    static CollisionContext m_82750_(Entity entity) {
        return new CollisionContext() { };
    }
}
