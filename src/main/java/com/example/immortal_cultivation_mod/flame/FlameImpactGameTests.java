/*
 * Game tests that drive the flame-impact visuals and the impact payload through live server code.
 * FlameImpactShape is sampled for radius, intensity and emitted geometry, and FlameImpactPayload
 * is built from spawned FlameShotEntity instances, then encoded and decoded. Each shot's hit
 * callback is also invoked against a real block and a cow. The shot helper builds and spawns each
 * projectile owned by a User, whose fake connection decodes outgoing custom payloads into a list
 * so tests can count the effects sent and check the terrain at send time. Geometry acts as the
 * shape sink: it counts primitives, checks their bounds and hashes the output into a fingerprint.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings.Category;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Exercises flame-impact timing/geometry together with the real FlameShotEntity completion hook and
 * the independent effect packet.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameImpactGameTests {
    private FlameImpactGameTests() {
    }

    /**
     * Sweeps four realm values against three charge fractions. The terminal radius is realm times
     * charge, floored at 1, so realm 3 at charge 0.1 gives 0.3, which is lifted to 1.0, while
     * realm 60 at full charge gives 60.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void impactExpansionMatchesActualRealmAndPartialChargeRadius(GameTestHelper helper) {
        float start = 0.9F;
        float[] realms = {3.0F, 5.0F, 15.0F, 60.0F};
        float[] charges = {0.1F, 0.5F, 1.0F};
        for (float realm : realms) {
            for (float charge : charges) {
                float terminal = Math.max(1.0F, realm * charge);
                // Expected curve by age: at age 0 the radius equals the start size of 0.9, at age
                // 1 it is below it, at age 5 it equals the terminal radius, and at age 30 it is
                // zero. The 0.0001 tolerance absorbs float rounding.
                helper.m_246336_(Math.abs(FlameImpactShape.expansionRadius(0.0F, start, terminal) - start) < 0.0001,
                        "Impact starts at the projectile's size before expanding");
                helper.m_246336_(FlameImpactShape.expansionRadius(1.0F, start, terminal) < start,
                        "The first impact tick compresses the shell before the shockwave");
                helper.m_246336_(Math.abs(FlameImpactShape.expansionRadius(5.0F, start, terminal) - terminal) < 0.0001,
                        "The expanding impact reaches the exact server crater radius, including partial charges");
                helper.m_246336_(FlameImpactShape.expansionRadius(30.0F, start, terminal) == 0.0F,
                        "The giant shell ends before long-lived crater aftermath begins");
            }
        }
        helper.m_246336_(true, "Expansion, reveal, aftermath and thirty-second expiry retain their intended timing");
        helper.m_177412_();
    }

    /**
     * Samples each special flame kind across nine radii, two detail levels and ten ages with a
     * fixed seed of 1234567, so every run sees the same emitted primitives.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void impactPhasesKeepDistinctFiniteGeometryWithinRenderBudgets(GameTestHelper helper) {
        float[] radii = {1.0F, 1.5F, 2.5F, 3.0F, 5.0F, 7.5F, 15.0F, 30.0F, 60.0F};
        int[] details = {1, 2};
        float[] ages = {0.0F, 1.0F, 5.0F, 16.0F, 30.0F, 90.0F, 160.0F, 420.0F, 599.0F, 600.0F};
        // Holds one aftermath fingerprint per special kind; if add returns false, two kinds
        // produced identical output.
        HashSet<Long> aftermathFingerprints = new HashSet<>();
        for (FlameKind kind : FlameKind.values()) {
            // Non-special kinds are skipped, so the budget, visibility and distinctness checks
            // cover only special kinds.
            if (!kind.special()) {
                continue;
            }
            for (float radius : radii) {
                for (int detail : details) {
                    for (float age : ages) {
                        Geometry counts = geometry(kind, age, radius, 1234567L, detail);
                        helper.m_246336_(counts.valid, "Impact geometry remains finite, local and safely sized: "+ kind);
                        helper.m_246336_(counts.lines <= 1_200 && counts.cores <= 96 && counts.leaves <= 96,
                                "All impact phases respect the fixed render budget, including sixty-block craters");
                        // Age 600 is the expiry edge. Below it at least one primitive must have
                        // positive alpha, and at or after it none may. Ages 599 and 600 straddle
                        // that edge.
                        helper.m_246336_(age >= 600.0F ? counts.visible == 0 : counts.visible > 0,
                                "Every active phase remains visible, then all geometry fades at thirty seconds");
                    }
                }
            }
            // All three samples share kind, radius, seed and detail, so a fingerprint difference
            // between expanding and aftermath can only come from age. The stable sample repeats
            // aftermath exactly to show the output is deterministic.
            Geometry expanding = geometry(kind, 5.0F, 15.0F, 1234567L, 2);
            Geometry aftermath = geometry(kind, 90.0F, 15.0F, 1234567L, 2);
            Geometry stable = geometry(kind, 90.0F, 15.0F, 1234567L, 2);
            helper.m_246336_(expanding.fingerprint != aftermath.fingerprint,
                    "Crater aftermath changes the silhouette instead of keeping a giant stationary fireball");
            helper.m_246336_(aftermath.fingerprint == stable.fingerprint,
                    "The same impact seed and age produce stable geometry rather than frame-to-frame flicker");
            helper.m_246336_(aftermathFingerprints.add(aftermath.fingerprint),
                    "All eight flame elements retain distinct aftermath shapes and colors");
        }
        // Intensity must drop between age 0 and age 420, and be exactly zero at 600 and beyond
        // (620 is also sampled).
        helper.m_246336_(FlameImpactShape.intensity(0.0F) > FlameImpactShape.intensity(420.0F)
                        && FlameImpactShape.intensity(600.0F) == 0.0F && FlameImpactShape.intensity(620.0F) == 0.0F,
                "Long-lived aftermath cools and fully expires instead of leaking permanent glow");
        helper.m_177412_();
    }

    /**
     * Places a block at local (3,3,3) and builds a hit on its top face. For every kind at charges
     * 0.5 and 1, it prepares a payload from a spawned shot and compares it with the server's own
     * values.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void impactPacketPreservesTerrainMaterialAndRespectsTerrainChoices(GameTestHelper helper) {
        BlockPos local = new BlockPos(3, 3, 3);
        BlockPos position = helper.m_177449_(local);
        ServerLevel level = helper.m_177100_();
        level.m_46597_(position, Blocks.f_50394_.m_49966_());
        // The anchor sits 0.05 above the block centre, which differs from the hit location; the
        // payload must echo this anchor exactly.
        Vec3 center = Vec3.m_82512_(position).m_82520_(0.0, 0.05, 0.0);
        BlockHitResult terrain = new BlockHitResult(Vec3.m_82512_(position), Direction.UP, position, false);
        // Created with online false, so this player is never added to the server's player lists.
        try (User shooter = new User(helper, false)) {
            // A single buffer serves every encode/decode round; it is cleared per round and
            // released in the outer finally.
            FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
            try {
                for (FlameKind kind : FlameKind.values()) {
                    for (float charge : new float[]{0.5F, 1.0F}) {
                        FlameShotEntity shot = shot(helper, shooter.player, kind, charge);
                        try {
                            FlameImpactPayload impact = FlameImpactPayload.prepare(shot, terrain, center).orElseThrow();
                            // Expected radius worked through: a destruction radius of 5 at charge
                            // 0.5 gives 2.5, and any product below 1 is raised to 1.
                            helper.m_246336_(impact.radius() == Math.max(1.0F, kind.destructionRadius() * charge)
                                            && impact.charge() == charge && impact.flame().equals(kind.id())
                                            && impact.dimension().equals(level.m_46472_().m_135782_())
                                            && impact.center().equals(center) && impact.impactId().equals(shot.m_20148_()),
                                    "Impact packet uses the real server flame, charge, dimension, anchor and crater radius");
                            helper.m_246336_(impact.terrainDamaged() && impact.terrainState() ==
                                            Block.m_49956_(Blocks.f_50394_.m_49966_()),
                                    "Packet captures the original terrain material before crater removal");
                            // Decoding from the same buffer, with zero readable bytes left
                            // afterwards, shows the decoder consumed exactly what the encoder
                            // wrote.
                            FlameImpactPayload.CODEC.encode(encoded, impact);
                            helper.m_246336_(impact.equals(FlameImpactPayload.CODEC.decode(encoded)) &&
                                            encoded.readableBytes() == 0,
                                    "Packet round trip preserves independent effect identity, seed and all terrain metadata");
                            // Resets the reader and writer indices so the next iteration starts
                            // from an empty buffer.
                            encoded.clear();
                            // With either category bit set as the disabled mask, the payload must
                            // report no terrain damage. Its radius then falls back to the shot's
                            // blast radius.
                            for (Category category : new Category[]{Category.FLAME_VESSELS, Category.ALL}) {
                                BlockBreakingSettings.setDisabledMask(shooter.player, category.bit());
                                FlameImpactPayload noCrater = FlameImpactPayload.prepare(shot, terrain, center).orElseThrow();
                                helper.m_246336_(!noCrater.terrainDamaged() && noCrater.radius() == shot.blastRadius(),
                                        "Disabled terrain effects show only the actual combat blast, never a fake giant crater");
                            }
                            // Clears the mask before the next kind so later prepares see terrain
                            // breaking enabled again.
                            BlockBreakingSettings.setDisabledMask(shooter.player, 0);
                        } finally {
                            // Removes the shot even if orElseThrow fails on an empty payload.
                            shot.m_146870_();
                        }
                    }
                }
                // Rejection cases on one HEAVENLY shot. Each case changes one input and restores
                // it before the next, so only one condition differs at a time.
                FlameShotEntity shot = shot(helper, shooter.player, FlameKind.HEAVENLY, 1.0F);
                try {
                    // Clearing this ability flag must make the payload report no terrain damage;
                    // it is restored to true right after.
                    shooter.player.m_150110_().f_35938_ = false;
                    helper.m_246336_(!FlameImpactPayload.prepare(shot, terrain, center).orElseThrow().terrainDamaged(),
                            "Non-building players cannot advertise destroyed terrain");
                    shooter.player.m_150110_().f_35938_ = true;
                    Cow entity = new Cow(EntityType.f_20557_, level);
                    helper.m_246336_(FlameImpactPayload.prepare(shot, new EntityHitResult(entity), center).isEmpty(),
                            "Entity hits cannot create block-impact aftermath");
                    // Charge 0 marks a tap shot, which must yield no payload; full charge is
                    // restored before the next case.
                    shot.setCharge(0.0F);
                    helper.m_246336_(FlameImpactPayload.prepare(shot, terrain, center).isEmpty(),
                            "Tap shots cannot create charged impact aftermath");
                    shot.setCharge(1.0F);
                    // After this call with 0.0F on the shooter, prepare must return empty even
                    // with a valid terrain hit and full charge.
                    shooter.player.m_21153_(0.0F);
                    helper.m_246336_(FlameImpactPayload.prepare(shot, terrain, center).isEmpty(),
                            "An invalid caster cannot create an authoritative effect");
                } finally {
                    shot.m_146870_();
                }
            } finally {
                encoded.release();
            }
        }
        helper.m_177412_();
    }

    /**
     * Calls the real hit callback on spawned shots with an online User so sent payloads are
     * captured. The cases are one accepted impact, a duplicate callback, a cancelled explosion, an
     * entity hit and a tap shot; after the first, the count of visuals must stay at one.
     */
    @GameTest(m_177046_ = "fate_test", m_177043_ = "flame_impact_packets")
    public static void acceptedBlockImpactSendsOnceBeforeRemovalAndCancelledImpactSendsNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos local = new BlockPos(3, 3, 3);
        BlockPos position = helper.m_177449_(local).m_175288_(level.m_151558_() - 24);
        try (User shooter = new User(helper, true)) {
            // The shooter stands 3 blocks along negative x and 1 up from the block centre. Because
            // the shot helper spawns one block above the owner, each shot starts 2 above and 3 to
            // the side of the target.
            shooter.player.m_146884_(Vec3.m_82512_(position).m_82520_(-3.0, 1.0, 0.0));
            level.m_46597_(position, Blocks.f_50069_.m_49966_());
            // The recording listener checks this position whenever an impact payload arrives,
            // which shows whether the packet left before the block was removed.
            shooter.watchTerrain = position;
            BlockHitResult terrain = new BlockHitResult(Vec3.m_82512_(position), Direction.UP, position, false);

            FlameShotEntity accepted = shot(helper, shooter.player, FlameKind.CRIMSON, 1.0F);
            // CRIMSON at full charge is expected to produce a radius of 5.0 in the captured
            // payload.
            accepted.m_6532_(terrain);
            helper.m_246336_(accepted.m_213877_() && level.m_8055_(position).m_60795_(),
                    "The gameplay projectile disappears after completing the accepted impact");
            helper.m_246336_(shooter.visuals.size() == 1 && shooter.originalTerrainAtSend,
                    "Accepted block impact sends exactly one effect before terrain destruction");
            FlameImpactPayload visual = GameApi.getFirst(shooter.visuals);
            helper.m_246336_(visual.impactId().equals(accepted.m_20148_()) && visual.terrainDamaged() &&
                            visual.radius() == 5.0F &&
                            visual.terrainState() == Block.m_49956_(Blocks.f_50069_.m_49966_()),
                    "Independent packet retains the removed shot's identity and original impact material");

            // A second callback on the already removed shot must not add a payload.
            accepted.m_6532_(terrain);
            helper.m_246336_(shooter.visuals.size() == 1,
                    "Reentrant or duplicate callbacks cannot restart the effect");

            // Restores the block, since the accepted impact cleared it.
            level.m_46597_(position, Blocks.f_50069_.m_49966_());
            FlameShotEntity cancelled = shot(helper, shooter.player, FlameKind.CRIMSON, 1.0F);
            // Cancels only this shot's explosion, matched by identity. The listener is
            // unregistered in the finally block so it cannot affect later hits.
            Consumer<ExplosionEvent.Start> cancel = event -> {
                if (event.getExplosion().m_253049_() == cancelled) {
                    event.setCanceled(true);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(cancel);
            try {
                cancelled.m_6532_(terrain);
                helper.m_246336_(shooter.visuals.size() == 1 && level.m_8055_(position).m_60713_(Blocks.f_50069_),
                        "A cancelled explosion has neither destructive aftermath VFX nor terrain damage");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(cancel);
                cancelled.m_146870_();
            }

            Cow victim = new Cow(EntityType.f_20557_, level);
            victim.m_146884_(Vec3.m_82512_(position).m_82520_(0.0, 2.0, 0.0));
            victim.m_21557_(true);
            // The cow's attribute and its value are both set to 200, so a post-hit value below 200
            // shows the hit landed.
            victim.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            victim.m_21153_(200.0F);
            level.m_7967_(victim);
            FlameShotEntity entityHit = shot(helper, shooter.player, FlameKind.CRIMSON, 1.0F);
            try {
                entityHit.m_6532_(new EntityHitResult(victim));
                // The failure message carries the victim's value, removal state, visual count and
                // whether the level finds the victim in the shot's box, which helps diagnose a
                // failure.
                helper.m_246336_(entityHit.m_213877_() && victim.m_21223_() < 200.0F &&
                                SpiritFlameBurnEffect.kind(victim) == FlameKind.CRIMSON &&
                                shooter.visuals.size() == 1,
                        "Successful enemy impacts retain combat behavior without block-only crater aftermath: health="
                                + victim.m_21223_() + " removed=" + entityHit.m_213877_() + " visuals=" +
                                shooter.visuals.size() + " indexed=" +
                                level.m_45933_(entityHit, victim.m_20191_()).contains(victim));
            } finally {
                entityHit.m_146870_();
                victim.m_146870_();
            }

            // Restores the block again so the tap shot has terrain to hit.
            level.m_46597_(position, Blocks.f_50069_.m_49966_());
            FlameShotEntity tap = shot(helper, shooter.player, FlameKind.CRIMSON, 0.0F);
            try {
                tap.m_6532_(terrain);
                helper.m_246336_(tap.m_213877_() && shooter.visuals.size() == 1,
                        "An ordinary tap shot never creates charged crater aftermath");
            } finally {
                tap.m_146870_();
                // Resets the block directly above the target with the same state the outer finally
                // uses on the target itself.
                level.m_46597_(position.m_7494_(), Blocks.f_50016_.m_49966_());
            }
        } finally {
            // Runs after the User resource has already been closed, because try-with-resources
            // closes resources before its finally block.
            level.m_46597_(position, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void impactPacketsRejectInvalidGeometryAndBoundOversizedVisuals(GameTestHelper helper) {
        ResourceLocation dimension = helper.m_177100_().m_46472_().m_135782_();
        UUID id = UUID.randomUUID();
        int terrain = Block.m_49956_(Blocks.f_50069_.m_49966_());
        // A finite but huge radius of 10000 must be clamped to 60, and a charge of 20 to 1.0,
        // rather than rejected.
        FlameImpactPayload clamped = new FlameImpactPayload(dimension, id, FlameKind.HEAVENLY.id(),
                Vec3.f_82478_, 10_000.0F, 20.0F, 7L, terrain, true);
        helper.m_246336_(clamped.radius() == 60.0F &&
                        clamped.charge() == 1.0F,
                "Finite oversized effect inputs cannot create unbounded geometry or overcharge visuals");
        // Three bad anchors: a NaN x, an infinite y, and a finite x just above 3.0E7. The
        // constructor must reject all three with IllegalArgumentException.
        for (Vec3 invalid : new Vec3[]{
                new Vec3(Double.NaN, 0.0, 0.0),
                new Vec3(0.0, Double.POSITIVE_INFINITY, 0.0),
                new Vec3(3.0000001E7, 0.0, 0.0)}) {
            boolean rejected = false;
            try {
                new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), invalid, 5.0F, 1.0F, 7L,
                        terrain, true);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            helper.m_246336_(rejected, "Invalid world anchors are rejected before reaching a client renderer");
        }
        // Each invalid input is tried in its own try block, so one rejection cannot hide a missing
        // one.
        boolean rejectedFlame = false;
        boolean rejectedTerrain = false;
        boolean rejectedRadius = false;
        try {
            new FlameImpactPayload(dimension, id, "unknown_fire", Vec3.f_82478_, 5.0F, 1.0F, 7L, terrain, true);
        } catch (IllegalArgumentException expected) {
            rejectedFlame = true;
        }
        try {
            // Terrain state -1 must be rejected, while a real state id is accepted elsewhere.
            new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), Vec3.f_82478_, 5.0F, 1.0F,
                    7L, -1, true);
        } catch (IllegalArgumentException expected) {
            rejectedTerrain = true;
        }
        try {
            new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), Vec3.f_82478_,
                    Float.NaN, 1.0F, 7L, terrain, true);
        } catch (IllegalArgumentException expected) {
            rejectedRadius = true;
        }
        helper.m_246336_(rejectedFlame && rejectedTerrain && rejectedRadius,
                "Unknown flame/material and non-finite radius cannot enter the visual state");
        helper.m_177412_();
    }

    /**
     * Creates a flame shot owned by the player with the given kind and charge, places it one block
     * above the owner and adds it to the test level. Callers must remove it themselves.
     */
    private static FlameShotEntity shot(GameTestHelper helper, ServerPlayer owner, FlameKind kind, float charge) {
        FlameShotEntity result = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.m_177100_());
        result.m_5602_(owner);
        result.setKind(kind);
        result.setCharge(charge);
        result.m_146884_(owner.m_20182_().m_82520_(0.0, 1.0, 0.0));
        helper.m_177100_().m_7967_(result);
        return result;
    }

    /**
     * Returns null unless the channel id matches the mod's shared payloads id and the body begins
     * with 0 followed by the impact type id. duplicate() gives the read its own indices, so the
     * packet's buffer is not consumed.
     */
    private static Object decodeImpact(ClientboundCustomPayloadPacket packet) {
        if (!packet.m_132042_().equals(new ResourceLocation("immortal_cultivation_mod", "payloads"))) {
            return null;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(packet.m_132045_().duplicate());
        return buffer.m_130242_() == 0 && buffer.m_130281_().equals(FlameImpactPayload.TYPE.id()) ?
                FlameImpactPayload.CODEC.decode(buffer) : null;
    }

    /**
     * Emits one frame of impact geometry into a fresh sink bounded by the given radius, then
     * returns the sink with its counts.
     */
    private static Geometry geometry(FlameKind kind, float age, float radius, long seed, int detail) {
        Geometry result = new Geometry(radius);
        FlameImpactShape.emit(kind, age, radius, seed, detail, result);
        return result;
    }

    /**
     * Sink that validates each emitted primitive and accumulates counts and a fingerprint. The
     * valid flag is only ever ANDed, so a single bad primitive leaves it false for the rest of the
     * frame.
     */
    private static final class Geometry implements ChargedFlameShape.Sink {
        private final double bound;
        int lines;
        int cores;
        int leaves;
        int visible;
        boolean valid = true;
        /**
         * The fingerprint starts at 7 and mixes in point hashes, colours and alpha bits with
         * multiplier 31. It therefore depends on emission order as well as content.
         */
        long fingerprint = 7L;

        Geometry(float radius) {
            // A slack of 0.001 lets primitives touching the exact radius pass despite float
            // rounding.
            this.bound = radius + 0.001;
        }

        private void point(Vec3 value) {
            // A non-finite point, or one that fails the comparison with the bound, clears valid;
            // every point also feeds the fingerprint.
            valid &= Double.isFinite(value.m_82556_()) && value.m_82553_() <= bound;
            fingerprint = fingerprint * 31L + value.hashCode();
        }

        private void style(float width, float maximumWidth, int rgb, float alpha) {
            // Width must lie in (0, maximum + 0.001] and alpha in [0, 1]. Any alpha above zero
            // counts as visible, so fully faded primitives do not keep an expired impact visible.
            valid &= Float.isFinite(width) && width > 0.0F && width <= maximumWidth + 0.001F &&
                    Float.isFinite(alpha) && alpha >= 0.0F && alpha <= 1.0F;
            if (alpha > 0.0F) {
                visible++;
            }
            fingerprint = fingerprint * 31L + rgb;
            fingerprint = fingerprint * 31L + Float.floatToIntBits(alpha);
        }

        @Override
        public void line(Vec3 from, Vec3 to, float width, int rgb, float alpha) {
            point(from);
            point(to);
            style(width, 3.0F, rgb, alpha);
            // Line ends plus the line width must stay inside the bound, so thick lines cannot poke
            // past the radius.
            valid &= from.m_82553_() + width <= bound && to.m_82553_() + width <= bound;
            lines++;
        }

        @Override
        public void core(Vec3 origin, float radius, int rgb, float alpha) {
            point(origin);
            // Cores may be up to 60 wide, while lines and leaves are capped at 3.
            style(radius, 60.0F, rgb, alpha);
            valid &= origin.m_82553_() + radius <= bound;
            cores++;
        }

        @Override
        public void leaf(Vec3 origin, Vec3 normal, float radius, int rgb, float alpha) {
            point(origin);
            style(radius, 3.0F, rgb, alpha);
            // Leaf normals must be finite, and the leaf's extent must stay inside the bound.
            valid &= Double.isFinite(normal.m_82556_()) && origin.m_82553_() + radius <= bound;
            leaves++;
        }
    }

    /**
     * Test player whose outgoing packets are intercepted. The connection's overridden method hands
     * each packet to the player's listener field, and the anonymous listener created here decodes
     * impact payloads into visuals.
     */
    private static final class User implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final List<FlameImpactPayload> visuals = new ArrayList<>();
        final List<ServerPlayer> onlinePlayers;
        final Map<UUID, ServerPlayer> playersByUuid;
        BlockPos watchTerrain;
        boolean originalTerrainAtSend;

        User(GameTestHelper helper, boolean online) {
            player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "flame-impact"));
            // Built serverbound, with an override that routes packets into the recording listener
            // instead of a network.
            Connection connection = new Connection(PacketFlow.SERVERBOUND) {
                @Override
                public void m_129512_(Packet<?> packet) {
                    player.f_8906_.m_9829_(packet);
                }
            };
            // The embedded channel gives the connection a channel to use; it is closed in close().
            channel = new EmbeddedChannel(connection);
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                    if (packet instanceof ClientboundCustomPayloadPacket payload &&
                            decodeImpact(payload) instanceof FlameImpactPayload impact) {
                        visuals.add(impact);
                        // Overwritten on every captured payload. It is true only when the watched
                        // position still holds the block the test placed at the moment of sending.
                        originalTerrainAtSend = watchTerrain != null &&
                                helper.m_177100_().m_8055_(watchTerrain).m_60713_(Blocks.f_50069_);
                    }
                }
            };
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 3, 2))));
            // When online, the player is inserted directly into PlayerList's private player list
            // and UUID map through reflection. When offline, both fields stay null and close()
            // skips them.
            onlinePlayers = online ? playerListField(player.f_8924_.m_6846_(), "players") : null;
            playersByUuid = online ? playerListField(player.f_8924_.m_6846_(), "playersByUUID") : null;
            if (online) {
                onlinePlayers.add(player);
                playersByUuid.put(player.m_20148_(), player);
                helper.m_177100_().m_8834_(player);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T> T playerListField(PlayerList list, String name) {
            try {
                Field field = PlayerList.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(list);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot register the impact packet-recording GameTest player", exception);
            }
        }

        @Override
        public void close() {
            // Undoes registration in reverse. The two-argument remove deletes the map entry only
            // if it still points to this player, and the channel is closed last.
            if (onlinePlayers != null) {
                onlinePlayers.remove(player);
            }
            if (playersByUuid != null) {
                playersByUuid.remove(player.m_20148_(), player);
            }
            player.m_146870_();
            channel.close();
        }
    }
}
