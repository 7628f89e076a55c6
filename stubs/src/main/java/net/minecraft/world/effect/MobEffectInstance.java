// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    /** INFINITE_DURATION */
    public static final int f_267444_ = -1;
    /** effect */
    private final MobEffect f_19502_;
    /** duration */
    private int f_19503_;
    /** amplifier */
    private int f_19504_;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.f_19502_ = effect;
        this.f_19503_ = duration;
        this.f_19504_ = amplifier;
    }

    /** The last three choose how it shows, which the stand-in does not draw. */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient,
            boolean visible, boolean showIcon) {
        this(effect, duration, amplifier);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    /** getEffect */
    public MobEffect m_19544_() {
        return f_19502_;
    }

    /** getDuration */
    public int m_19557_() {
        return f_19503_;
    }

    /** getAmplifier */
    public int m_19564_() {
        return f_19504_;
    }

    /** update: takes the stronger amplifier, or the longer duration at the same one */
    public boolean m_19558_(MobEffectInstance other) {
        if (other.f_19504_ > f_19504_ || other.f_19504_ == f_19504_ && other.f_19503_ > f_19503_) {
            f_19504_ = other.f_19504_;
            f_19503_ = other.f_19503_;
            return true;
        }
        return false;
    }

    /** tick: applies the effect on its ticks, counts down; false once it has run out */
    public boolean m_19552_(LivingEntity entity, Runnable onExpirationWhenInfinite) {
        if (f_19503_ > 0) {
            if (f_19502_.m_6584_(f_19503_, f_19504_)) {
                m_19550_(entity);
            }
            if (f_19503_ > 0) {
                f_19503_--;
            }
        }
        return f_19503_ > 0;
    }

    /** applyEffect */
    public void m_19550_(LivingEntity entity) {
        if (f_19503_ > 0) {
            f_19502_.m_6742_(entity, f_19504_);
        }
    }
}
