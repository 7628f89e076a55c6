// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A thing a mob may do, with the controls it takes while it runs. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse */
    public abstract boolean m_8036_();

    /** setFlags */
    public void m_7021_(EnumSet<Flag> value) {
        flags.clear();
        flags.addAll(value);
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
