// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Makes the particles of one type. */
public interface ParticleProvider<T extends ParticleOptions> {
    /** createParticle */
    Particle m_6966_(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed);
}
