// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.particles;

/**
 * The game registers each of these types in the particle type registry under its name; here they
 * are plain objects registered nowhere, and the ParticleType constructor drops the overrideLimiter
 * flag, which the game keeps.
 */
public final class ParticleTypes {
    /** SOUL_FIRE_FLAME */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(false);
    /** LAVA */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    /** PORTAL */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(false);
    /** SMOKE */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
    /** WITCH */
    public static final SimpleParticleType f_123771_ = new SimpleParticleType(false);
    /** POOF */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);
    /** SMALL_FLAME */
    public static final SimpleParticleType f_175834_ = new SimpleParticleType(false);
    /** BLOCK */
    public static final ParticleType<?> f_123794_ = new ParticleType<>(false) {
    };
    /** CLOUD */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    /** DAMAGE_INDICATOR */
    public static final SimpleParticleType f_123798_ = new SimpleParticleType(false);
    /** DUST */
    public static final ParticleType<DustParticleOptions> f_123805_ = new ParticleType<>(false) {
    };
    /** DUST_COLOR_TRANSITION */
    public static final ParticleType<?> f_175830_ = new ParticleType<>(false) {
    };
    /** ENCHANT */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANT = f_123809_;
    /** END_ROD */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = f_123810_;
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false);
    /** FALLING_DUST */
    public static final ParticleType<?> f_123814_ = new ParticleType<>(false) {
    };
    /** FLAME */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
    /** FLASH */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    /** LARGE_SMOKE */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
    /** POOF */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
    /** SWEEP_ATTACK */
    public static final SimpleParticleType f_123766_ = new SimpleParticleType(false);
    /** CAMPFIRE_SIGNAL_SMOKE */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
