// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
