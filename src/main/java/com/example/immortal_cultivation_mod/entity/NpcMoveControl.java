package com.example.immortal_cultivation_mod.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * The walking control of the NPC cultivators: the host's, but a walker builds its speed up by at
 * most MAX_SPEED_STEP a tick, turns by at most MAX_TURN degrees a tick and slows for a corner by as
 * much as it still has to turn; stopped, it keeps no speed and no forward input.
 */
public class NpcMoveControl extends MoveControl {
    private static final float MAX_SPEED_STEP = 0.06F;
    private static final float MAX_TURN = 18.0F;

    public NpcMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    public void m_8126_() {
        Operation operation = f_24981_;
        float yaw = f_24974_.m_146908_();
        float speed = f_24974_.m_6113_();
        super.m_8126_();
        // The host's control leaves no forward input when it stops or has arrived.
        if (operation == Operation.WAIT || operation == Operation.MOVE_TO && f_24974_.f_20902_ == 0.0F) {
            f_24974_.m_7910_(0.0F);
            return;
        }
        if (operation != Operation.MOVE_TO) return;
        float wanted = (float) Math.toDegrees(Math.atan2(f_24977_ - f_24974_.m_20189_(),
                f_24975_ - f_24974_.m_20185_())) - 90.0F;
        float turn = Mth.m_14036_(Mth.m_14177_(wanted - yaw), -MAX_TURN, MAX_TURN);
        f_24974_.m_146922_(yaw + turn);
        // Full speed facing the way, none while a right angle or more is left to turn.
        float corner = (float) Math.max(0.0D, Math.cos(Math.toRadians(wanted - yaw - turn)));
        f_24974_.m_7910_(Math.min(speed + MAX_SPEED_STEP, f_24974_.m_6113_() * corner));
    }
}
