package com.example.immortal_cultivation_mod.client.model;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * The cross-legged seat of a meditating (or forging) player: the whole figure sinks so the folded
 * legs rest on the ground, the legs cross in front, the hands lie on the knees and the head bows a
 * little while it still turns with the player's gaze.
 */
public final class MeditationPose {
    /** How far every part sinks: the folded legs, four pixels thick, then touch the ground. */
    private static final float SIT_DROP = 10.0F;
    private static final float HEAD_BOW = 0.2F;
    private static final float ARM_PITCH = -0.7F;
    private static final float LEG_PITCH = -1.5707964F;
    /** Each leg turns this far across the other. */
    private static final float LEG_CROSS = 0.6F;

    private MeditationPose() {
    }

    /** Puts the model's parts back at the humanoid rest pose, undoing a pose written before. */
    public static void reset(PlayerModel<?> model) {
        pose(model.f_102808_, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102810_, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102811_, -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102812_, 5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102813_, -1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102814_, 1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /** Seats the model; headYaw is the head's turn in radians. The outer layer follows its parts. */
    public static void apply(PlayerModel<?> model, float headYaw) {
        pose(model.f_102808_, 0.0F, SIT_DROP, 0.0F, HEAD_BOW, headYaw, 0.0F);
        pose(model.f_102810_, 0.0F, SIT_DROP, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(model.f_102811_, -5.0F, 2.0F + SIT_DROP, 0.0F, ARM_PITCH, 0.0F, 0.0F);
        pose(model.f_102812_, 5.0F, 2.0F + SIT_DROP, 0.0F, ARM_PITCH, 0.0F, 0.0F);
        pose(model.f_102813_, -1.9F, 12.0F + SIT_DROP, 0.0F, LEG_PITCH, -LEG_CROSS, 0.0F);
        pose(model.f_102814_, 1.9F, 12.0F + SIT_DROP, 0.0F, LEG_PITCH, LEG_CROSS, 0.0F);
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    private static void pose(ModelPart part, float x, float y, float z, float xRot, float yRot, float zRot) {
        part.f_104200_ = x;
        part.f_104201_ = y;
        part.f_104202_ = z;
        part.f_104203_ = xRot;
        part.f_104204_ = yRot;
        part.f_104205_ = zRot;
    }
}
