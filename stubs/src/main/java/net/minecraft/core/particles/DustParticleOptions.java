// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust; the stand-in draws no particle, so the colour and size are not kept. */
public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(Vector3f color, float scale) {
    }

    /** getType */
    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return ParticleTypes.f_123805_;
    }
}
