// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** ENCHANT */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    /** END_ROD */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
