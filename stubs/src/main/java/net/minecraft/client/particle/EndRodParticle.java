// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

/** A glittering particle that drifts and fades. */
public class EndRodParticle extends Particle {
    EndRodParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        public Provider(SpriteSet sprites) {
        }

        @Override
        public Particle m_6966_(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            return new EndRodParticle(level, x, y, z);
        }
    }
}
