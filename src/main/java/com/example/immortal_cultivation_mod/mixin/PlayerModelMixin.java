/*
 * Adjusts the player model's pose around setupAnim. At HEAD it clears any override left by the
 * previous call. For a player whose m_20202_ is a LingzhouShipEntity, it also sets f_102609_ to
 * false while vanilla posing runs. At TAIL it restores that flag, then applies at most one
 * override in priority order: charged-flame arm aim, no change during a sword combo, the flight
 * pose, a casting arm raise, or the meditation pose. The fields carry state from HEAD to TAIL of
 * one call, and poseApplied carries it on to the next call.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ForgingVisualState;
import com.example.immortal_cultivation_mod.client.JindanFlightEffects;
import com.example.immortal_cultivation_mod.client.SwordComboAnimations;
import com.example.immortal_cultivation_mod.client.flame.ChargedFlameRenderer;
import com.example.immortal_cultivation_mod.client.model.MeditationPose;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin extends HumanoidModel<LivingEntity> {
    @Shadow private ModelPart f_103374_;
    @Shadow private ModelPart f_103375_;
    @Shadow private ModelPart f_103376_;
    @Shadow private ModelPart f_103377_;
    @Shadow private ModelPart f_103378_;
    /**
     * Set when the flight or meditation pose was written, so the next call resets the parts before
     * vanilla posing; the same model instance may pose a different player next.
     */
    private boolean immortalCultivation$poseApplied;
    /**
     * Both flags only bridge HEAD and TAIL of the same setupAnim call.
     */
    private boolean immortalCultivation$standingLingzhouPilot;
    private boolean immortalCultivation$previousRidingPose;

    public PlayerModelMixin(ModelPart root) {
        super(root);
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD")
    )
    private void immortalCultivation$standAtLingzhouHelm(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (this.immortalCultivation$poseApplied) {
            // Runs before the vanilla body, so the earlier override is cleared before vanilla
            // posing runs.
            MeditationPose.reset((PlayerModel) (Object) this);
            this.immortalCultivation$poseApplied = false;
        }
        this.immortalCultivation$standingLingzhouPilot = entity instanceof Player
                && entity.m_20202_() instanceof LingzhouShipEntity;
        if (this.immortalCultivation$standingLingzhouPilot) {
            // Saved here so TAIL can put the original value back; the false value must last only
            // for this call.
            this.immortalCultivation$previousRidingPose = this.f_102609_;
            this.f_102609_ = false;
        }
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL")
    )
    private void immortalCultivation$meditatingPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (this.immortalCultivation$standingLingzhouPilot) {
            // Restored before any early return below, so f_102609_ is never left false.
            this.f_102609_ = this.immortalCultivation$previousRidingPose;
            this.immortalCultivation$standingLingzhouPilot = false;
        }

        // Non-player entities keep the vanilla pose.
        if (!(entity instanceof Player player)) {
            return;
        }
        if (ChargedFlameRenderer.charging(player)) {
            // right is true when m_7655_ is MAIN_HAND and m_5737_ is RIGHT, or when neither holds,
            // so the off hand of a left-handed player also picks f_102811_.
            boolean right = (player.m_7655_() == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.RIGHT);
            net.minecraft.client.model.geom.ModelPart arm = right ? this.f_102811_ : this.f_102812_;
            net.minecraft.client.model.geom.ModelPart other = right ? this.f_102812_ : this.f_102811_;
            // A quarter turn (-π/2) plus three quarters of f_102808_'s angle, so the arm follows
            // that part: with 0.4 there the arm gets -1.5708 + 0.3 = -1.2708.
            arm.f_104203_ = -1.5707964F + this.f_102808_.f_104203_ * 0.75F;
            arm.f_104204_ = this.f_102808_.f_104204_ + (right ? -0.08F : 0.08F);
            arm.f_104205_ = right ? 0.06F : -0.06F;
            other.f_104203_ = -0.22F;
            other.f_104204_ = 0.0F;
            other.f_104205_ = right ? -0.12F : 0.12F;
            // Each shadowed part is paired with the arm just posed through m_104315_, the same
            // pairing the flight pose uses, so they stay aligned.
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103374_.m_104315_(this.f_102812_);
            return;
        }
        // During a sword combo, the pose from vanilla setupAnim is left untouched and no override
        // below runs.
        if (SwordComboAnimations.isPlaying(player)) {
            return;
        }
        boolean forgingVisual = ForgingVisualState.isForging(player);
        // Forging counts as meditating, so a forging player gets the meditation pose, and the
        // flight pose is skipped for them.
        boolean meditationVisual = ClientData.isPlayerMeditating(player.m_20148_()) || forgingVisual;
        float flightPoseProgress = JindanFlightEffects.fastFlightPoseProgress(
                player,
                Mth.m_14036_(ageInTicks - player.f_19797_, 0.0F, 1.0F)
        );
        // The 0.001 floor keeps negligible progress from marking the pose applied; flight wins
        // over casting and meditation.
        if (flightPoseProgress > 0.001F && !forgingVisual) {
            this.immortalCultivation$poseApplied = true;
            this.applyJindanReferenceFlightPose(flightPoseProgress);
            return;
        }
        // The casting raise does not set poseApplied, so no reset follows it on the next call.
        if (ClientData.isPlayerCasting(player.m_20148_()) && !meditationVisual) {
            this.f_102811_.f_104203_ = -2.15F;
            this.f_102811_.f_104204_ = -0.22F;
            this.f_102811_.f_104205_ = 0.18F;
            this.f_103375_.m_104315_(this.f_102811_);
            return;
        }
        if (!meditationVisual) {
            return;
        }
        this.immortalCultivation$poseApplied = true;
        // 0.017453292 is π/180, converting degrees to radians; e.g. 30 becomes about 0.5236.
        MeditationPose.apply((PlayerModel) (Object) this, netHeadYaw * 0.017453292F);
    }

    /**
     * f_102809_ is synced from f_102808_ only after that part is blended, and every shadowed part
     * is synced after its base part, so this order must be kept.
     */
    private void applyJindanReferenceFlightPose(float progress) {
        this.f_102817_ = false;
        blendPart(this.f_102810_, progress, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102808_, progress, 0.0F, 0.0F, 0.0F, (float) Math.toRadians(-62.5D), 0.0F, 0.0F);
        this.f_102809_.m_104315_(this.f_102808_);
        blendPart(this.f_102811_, progress, -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102812_, progress, 5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102813_, progress, -1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102814_, progress, 1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        this.f_103378_.m_104315_(this.f_102810_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103377_.m_104315_(this.f_102813_);
        this.f_103376_.m_104315_(this.f_102814_);
    }

    /**
     * All six fields get the same progress weight between their current value and the target, so
     * position and rotation move together; progress 0 leaves vanilla values in place.
     */
    private static void blendPart(
            ModelPart part,
            float progress,
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot
    ) {
        part.f_104200_ = Mth.m_14179_(progress, part.f_104200_, x);
        part.f_104201_ = Mth.m_14179_(progress, part.f_104201_, y);
        part.f_104202_ = Mth.m_14179_(progress, part.f_104202_, z);
        part.f_104203_ = Mth.m_14179_(progress, part.f_104203_, xRot);
        part.f_104204_ = Mth.m_14179_(progress, part.f_104204_, yRot);
        part.f_104205_ = Mth.m_14179_(progress, part.f_104205_, zRot);
    }
}
