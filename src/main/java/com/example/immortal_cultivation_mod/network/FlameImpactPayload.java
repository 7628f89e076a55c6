package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A charged flame's block impact, sent to the clients once, before the crater is burnt: where and
 * how large it is, which flame, the block it struck (as its state id) and whether terrain broke.
 * What reaches a client is checked: a centre inside the world, a known flame, a real block, a
 * radius of at most 60 and a charge of at most 1.
 */
public record FlameImpactPayload(ResourceLocation dimension, UUID impactId, String flame, Vec3 center, float radius,
        float charge, long seed, int terrainState, boolean terrainDamaged) implements CustomPacketPayload {
    private static final float MAX_RADIUS = 60.0F;
    private static final double WORLD_LIMIT = 3.0E7D;
    public static final Type<FlameImpactPayload> TYPE =
            new Type<>(new ResourceLocation("immortal_cultivation_mod", "flame_impact"));
    public static final StreamCodec<FriendlyByteBuf, FlameImpactPayload> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.m_130085_(payload.dimension());
        buffer.m_130077_(payload.impactId());
        buffer.m_130070_(payload.flame());
        buffer.writeDouble(payload.center().f_82479_);
        buffer.writeDouble(payload.center().f_82480_);
        buffer.writeDouble(payload.center().f_82481_);
        buffer.writeFloat(payload.radius());
        buffer.writeFloat(payload.charge());
        buffer.writeLong(payload.seed());
        buffer.m_130130_(payload.terrainState());
        buffer.writeBoolean(payload.terrainDamaged());
    }, buffer -> new FlameImpactPayload(buffer.m_130281_(), buffer.m_130259_(), buffer.m_130277_(),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(),
            buffer.readFloat(), buffer.readLong(), buffer.m_130242_(), buffer.readBoolean()));

    public FlameImpactPayload {
        if (!inWorld(center.f_82479_) || !inWorld(center.f_82480_) || !inWorld(center.f_82481_)) {
            throw new IllegalArgumentException("Flame impact outside the world: " + center);
        }
        if (!FlameKind.fromId(flame).id().equals(flame)) {
            throw new IllegalArgumentException("Unknown flame: " + flame);
        }
        if (terrainState < 0 || Float.isNaN(radius) || Float.isNaN(charge)) {
            throw new IllegalArgumentException("Invalid flame impact terrain or size");
        }
        radius = Math.max(0.0F, Math.min(MAX_RADIUS, radius));
        charge = Math.max(0.0F, Math.min(1.0F, charge));
    }

    private static boolean inWorld(double value) {
        return Double.isFinite(value) && Math.abs(value) < WORLD_LIMIT;
    }

    /**
     * The impact of a charged shot on a block, read before the block goes; nothing for an entity
     * hit, an uncharged shot or a shooter no longer alive. Where terrain may not break, the radius
     * is the blast's alone.
     */
    public static Optional<FlameImpactPayload> prepare(FlameShotEntity shot, HitResult hit, Vec3 center) {
        if (!(hit instanceof BlockHitResult block) || shot.charge() <= 0.0F
                || !(shot.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_() || owner.m_5833_()) {
            return Optional.empty();
        }
        boolean terrain = shot.terrainAllowed();
        float radius = terrain ? Math.max(1.0F, shot.kind().destructionRadius() * shot.charge()) : shot.blastRadius();
        return Optional.of(new FlameImpactPayload(shot.m_9236_().m_46472_().m_135782_(), shot.m_20148_(),
                shot.kind().id(), center, radius, shot.charge(), shot.m_20148_().getLeastSignificantBits(),
                Block.m_49956_(shot.m_9236_().m_8055_(block.m_82425_())), terrain));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
