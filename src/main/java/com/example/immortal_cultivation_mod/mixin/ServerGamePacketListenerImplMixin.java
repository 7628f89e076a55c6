/*
 * Works with LingzhouEvents to account for lingzhou deck carry in handleMovePlayer. At HEAD it
 * records the player's position and the carry the client has not acknowledged. The packet's x, y
 * and z reads are shifted by that carry when the packet has a position. At RETURN it clears both
 * values and hands the recorded position to resolveAcceptedPlayerMovement. Through
 * LingzhouPlayerConnectionBridge, other code can shift the listener's six shadowed coordinates and
 * f_9766_ by a displacement.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouPlayerConnectionBridge;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin implements LingzhouPlayerConnectionBridge {

    @Shadow public ServerPlayer f_9743_;
    @Shadow private double f_9753_;
    @Shadow private double f_9754_;
    @Shadow private double f_9755_;
    @Shadow private double f_9756_;
    @Shadow private double f_9757_;
    @Shadow private double f_9758_;
    @Shadow @Nullable private Vec3 f_9766_;

    @Unique private Vec3 immortalCultivation$positionBeforeMovePacket;
    /**
     * Reset to Vec3.f_82478_ after each handled packet, so a later packet never reuses an old
     * carry.
     */
    @Unique private Vec3 immortalCultivation$unacknowledgedDeckCarry = Vec3.f_82478_;

    @Override
    public void immortalCultivation$translateLingzhouMovementBaseline(Vec3 displacement) {
        // A displacement whose m_82556_ is at most 1.0E-12 counts as none and leaves every field
        // as it was.
        if (displacement.m_82556_() <= 1.0E-12D) return;
        // Each axis goes into two fields, f_9753_ and f_9756_ for x and so on, so both triples
        // keep their offset from each other.
        this.f_9753_ += displacement.f_82479_;
        this.f_9754_ += displacement.f_82480_;
        this.f_9755_ += displacement.f_82481_;
        this.f_9756_ += displacement.f_82479_;
        this.f_9757_ += displacement.f_82480_;
        this.f_9758_ += displacement.f_82481_;
        // f_9766_ may be null and is shifted only when set.
        if (this.f_9766_ != null) this.f_9766_ = this.f_9766_.m_82549_(displacement);
    }

    /**
     * Captures the player position and the deck carry the client has not yet
     * acknowledged before the move packet is handled on the server thread.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void immortalCultivation$captureMoveStart(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        MinecraftServer server = this.f_9743_.m_20194_();
        // The RETURN handler checks the same condition, so capture and clearing happen in the same
        // invocation.
        if (server == null || !server.m_18695_()) return;
        this.immortalCultivation$positionBeforeMovePacket = this.f_9743_.m_20182_();
        this.immortalCultivation$unacknowledgedDeckCarry =
                LingzhouEvents.unacknowledgedPlayerCarry(this.f_9743_);
    }

    /**
     * Adds the unacknowledged deck carry to the coordinates of move packets
     * that carry a position.
     */
    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getX(D)D"))
    private double immortalCultivation$includeDeckCarryX(ServerboundMovePlayerPacket packet, double defaultValue) {
        double x = packet.m_134129_(defaultValue);
        // With a carry x of 0.25, a packet x of 100.0 reads as 100.25; a packet with no position
        // returns defaultValue unshifted.
        return packet.m_179683_() ? x + this.immortalCultivation$unacknowledgedDeckCarry.f_82479_ : x;
    }

    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getY(D)D"))
    private double immortalCultivation$includeDeckCarryY(ServerboundMovePlayerPacket packet, double defaultValue) {
        double y = packet.m_134140_(defaultValue);
        return packet.m_179683_() ? y + this.immortalCultivation$unacknowledgedDeckCarry.f_82480_ : y;
    }

    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getZ(D)D"))
    private double immortalCultivation$includeDeckCarryZ(ServerboundMovePlayerPacket packet, double defaultValue) {
        double z = packet.m_134146_(defaultValue);
        return packet.m_179683_() ? z + this.immortalCultivation$unacknowledgedDeckCarry.f_82481_ : z;
    }

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void immortalCultivation$sweepLingzhouHull(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        MinecraftServer server = this.f_9743_.m_20194_();
        if (server == null || !server.m_18695_()) return;
        // Read before clearing, so the values are reset before LingzhouEvents runs.
        Vec3 previous = this.immortalCultivation$positionBeforeMovePacket;
        this.immortalCultivation$positionBeforeMovePacket = null;
        this.immortalCultivation$unacknowledgedDeckCarry = Vec3.f_82478_;
        LingzhouEvents.resolveAcceptedPlayerMovement(this.f_9743_, previous);
    }
}
