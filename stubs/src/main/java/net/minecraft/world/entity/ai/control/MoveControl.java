// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Moves a mob toward where it wants to go: it turns the mob and asks its speed; the stand-in has no
 * jumping or strafing, and nothing ticks it but a caller.
 */
public class MoveControl {
    /** mob */
    protected final Mob f_24974_;
    /** wantedX */
    protected double f_24975_;
    /** wantedY */
    protected double f_24976_;
    /** wantedZ */
    protected double f_24977_;
    /** speedModifier */
    protected double f_24978_;
    /** operation */
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    /** setWantedPosition: for the next tick */
    public void m_6849_(double x, double y, double z, double speedModifier) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speedModifier;
        f_24981_ = Operation.MOVE_TO;
    }

    /**
     * tick: toward the wanted position the mob turns by up to 90 degrees and takes its movement
     * speed times the modifier, once; with nothing wanted, or there already, it has no forward input.
     */
    public void m_8126_() {
        if (f_24981_ != Operation.MOVE_TO) {
            f_24974_.f_20902_ = 0.0F;
            return;
        }
        f_24981_ = Operation.WAIT;
        double dx = f_24975_ - f_24974_.m_20185_();
        double dy = f_24976_ - f_24974_.m_20186_();
        double dz = f_24977_ - f_24974_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
            f_24974_.f_20902_ = 0.0F;
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float turn = Math.max(-90.0F, Math.min(90.0F, Mth.m_14177_(yaw - f_24974_.m_146908_())));
        f_24974_.m_146922_(f_24974_.m_146908_() + turn);
        f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
    }

    /** What the control does this tick. */
    public enum Operation {
        WAIT, MOVE_TO
    }
}
