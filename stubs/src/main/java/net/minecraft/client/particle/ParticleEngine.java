// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** The client's particles. The stand-in makes, ticks and draws none. */
public class ParticleEngine {
    /** Makes a particle type's provider from the sprites of its particles/ file. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        /** create */
        ParticleProvider<T> m_107569_(SpriteSet sprites);
    }
}
