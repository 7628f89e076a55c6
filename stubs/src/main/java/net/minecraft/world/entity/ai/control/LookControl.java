// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward what it looks at, as its AI step goes; the stand-in turns nothing. */
public class LookControl {
    /** mob */
    protected final Mob f_24937_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** setLookAt */
    public void m_148051_(Entity entity) {
    }
}
