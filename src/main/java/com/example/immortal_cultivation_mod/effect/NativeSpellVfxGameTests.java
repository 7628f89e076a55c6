/*
 * Game tests for the mod's native spell visuals and the gameplay underneath them. They check that
 * the external qi blade is split into per-particle strips whose mask drives both the collision
 * pieces and the drawn strips. They check that skill-effect, visual and beam-marker packets
 * round-trip through their codecs, and that emitter presets read from the bundled
 * spell_emitters.json keep their authored sizes, rates, timings and spawn volumes. The last tests
 * check that slashes, shields and effect helpers change health and blocks only as the spell itself
 * should. Each test builds its own entities, buffers or readers, and releases buffers, readers and
 * the pig in finally or try-with-resources.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NativeSpellVfxGameTests {
    /**
     * Walks every section of a range-4 blade. Consecutive spans must tile the normalized interval
     * from -1 to 1, each span's midpoint must map back to its own index, and only section 18 may
     * go dark once it is removed from the mask.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void qiParticlesMapOneToOneToVisibleFragments(GameTestHelper helper) {
        double range = 4.0;
        ExternalQiVfxShape.BladeMask complete = ExternalQiVfxShape.allSections(range);
        ExternalQiVfxShape.BladeMask consumed = complete.without(18);
        // Coverage starts at -1, the first pointed tip. Each iteration demands that the next start
        // equal the previous end within 1e-9, which is how the loop proves there are no gaps or
        // overlaps.
        double expectedStart = -1.0;
        for (int index = 0; index < ExternalQiVfxShape.sectionCount(range); index++) {
            double start = ExternalQiVfxShape.particleStart(range, index);
            double end = ExternalQiVfxShape.particleEnd(range, index);
            helper.m_246336_(Math.abs(start - expectedStart) < 1.0e-9 && end > start,
                    "Particle collision and VFX spans cover the blade without gaps or overlaps");
            // The midpoint is used rather than an endpoint because each endpoint is shared by two
            // neighbouring spans and could map to either index.
            double sample = (start + end) * 0.5;
            helper.m_246336_(ExternalQiVfxShape.section(range, sample) == index,
                    "Each visible strip maps to exactly its own invisible particle");
            helper.m_246336_(ExternalQiVfxShape.sectionActive(consumed, range, sample) == (index != 18),
                    "Consuming one particle hides only its own VFX strip");
            expectedStart = end;
        }
        // After the loop, expectedStart holds the last span's end, which must be 1, the opposite
        // tip.
        helper.m_246336_(Math.abs(expectedStart - 1.0) < 1.0e-9,
                "Particle coverage reaches the opposite pointed tip");

        ResourceLocation dimension = helper.m_177100_().m_46472_().m_135782_();
        // complete32 and afterConsumption share the last argument 42 but carry 1L and 2L, while
        // another has 1L with 43. replaces must accept the same 42 with the later update and
        // reject 43, even though another carries the same consumed mask.
        HigherWeaponPayloads.SkillEffect complete32 = new HigherWeaponPayloads.SkillEffect(
                dimension,
                HigherWeaponPayloads.Visual.QI_LEVEL, Vec3.f_82478_,
                new Vec3(0.0, 0.0, 1.0), 4.0F, 1L, 0xFFFFFF, complete, 42);
        HigherWeaponPayloads.SkillEffect afterConsumption = new HigherWeaponPayloads.SkillEffect(
                dimension,
                HigherWeaponPayloads.Visual.QI_LEVEL,
                new Vec3(0.0, 0.0, 1.0),
                new Vec3(0.0, 0.0, 2.0), 4.0F, 2L, 0xFFFFFF, consumed, 42);
        HigherWeaponPayloads.SkillEffect another = new HigherWeaponPayloads.SkillEffect(
                dimension,
                HigherWeaponPayloads.Visual.QI_LEVEL, Vec3.f_82478_,
                new Vec3(0.0, 0.0, 1.0), 4.0F, 1L, 0xFFFFFF, consumed, 43);
        helper.m_246336_(afterConsumption.replaces(complete32) && !afterConsumption.replaces(another),
                "Consumed-fragment updates replace only the matching projectile's old VFX");
        // A mask built from (0, 0) has no active section. It must count as an empty blade and
        // still replace the partly consumed update with the same 42, so the earlier strips vanish
        // instead of lingering.
        HigherWeaponPayloads.SkillEffect empty = new HigherWeaponPayloads.SkillEffect(
                dimension,
                HigherWeaponPayloads.Visual.QI_LEVEL, Vec3.f_82478_,
                new Vec3(0.0, 0.0, 1.0), 4.0F, 3L, 0xFFFFFF,
                new ExternalQiVfxShape.BladeMask(0, 0), 42);
        helper.m_246336_(empty.replaces(afterConsumption) && empty.emptyBlade(),
                "Fully consumed particles clear the prior visual immediately");
        helper.m_177412_();
    }

    /**
     * Checks that the shared blade geometry holds at every size, then round-trips skill-effect
     * packets for every visual and a spread of mask bit patterns.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void externalQiGeometryAndPacketStayAtConfirmedHitPath(GameTestHelper helper) {
        // The section count is 36 for both a small and a large range, so one mask width fits every
        // slash size.
        helper.m_246336_(ExternalQiVfxShape.sectionCount(4.0) == 36
                        && ExternalQiVfxShape.sectionCount(32.0) == 36,
                "All slash sizes use 36 independent invisible particles");
        // Removing section 2 must leave section 0 and the last index 35 active. Index 36, one past
        // the end, must read as inactive rather than wrap or fail.
        ExternalQiVfxShape.BladeMask consumed = ExternalQiVfxShape.allSections(32.0).without(2);
        helper.m_246336_(!consumed.active(2) && consumed.active(0) && consumed.active(35)
                        && !consumed.active(36),
                "Particle mask consumes only the selected piece");
        // Ranges are visited in increasing order, so each tip extension must strictly exceed the
        // one before. Starting from 0.0 only requires the first extension to be positive.
        double lastExtension = 0.0;
        for (double range : new double[]{0.2, 2.0, 8.0, 32.0}) {
            double extension = ExternalQiVfxShape.tipExtension(range);
            helper.m_246336_(extension > lastExtension, "Thicker blades get longer tips");
            lastExtension = extension;
            // Taper is exactly 1 at the normalized centre 0 and exactly 0 at both ends, +1 and -1.
            helper.m_246336_(ExternalQiVfxShape.bladeTaper(range, 0.0) == 1.0
                            && ExternalQiVfxShape.bladeTaper(range, 1.0) == 0.0
                            && ExternalQiVfxShape.bladeTaper(range, -1.0) == 0.0,
                    "Shared blade silhouette keeps a full middle and sharp endpoints");
            // Samples 0.01 to 1.00 step outward from the centre. Each taper must not exceed the
            // previous one, must stay non-negative, and must equal the taper at the mirrored
            // negative sample, so the silhouette is symmetric and never widens toward a tip.
            double previous = 1.0;
            for (int index = 1; index <= 100; index++) {
                double sample = index / 100.0;
                double taper = ExternalQiVfxShape.bladeTaper(range, sample);
                helper.m_246336_(taper <= previous && taper >= 0.0
                                && taper == ExternalQiVfxShape.bladeTaper(range, -sample),
                        "Both tips narrow continuously without flaring back out");
                previous = taper;
            }
        }

        // Straight up and straight down sit alongside a level direction and a normalized diagonal,
        // so axis construction is exercised where forward is vertical as well as where it is
        // tilted.
        Vec3[] directions = {
                new Vec3(0.0, 0.0, 1.0),
                new Vec3(0.0, 1.0, 0.0),
                new Vec3(0.0, -1.0, 0.0),
                new Vec3(1.0, 0.7, -0.3).m_82541_()
        };
        for (Vec3 forward : directions) {
            // For each of the three roll values, the returned axis must have unit length and be
            // perpendicular to forward, both within 1e-6.
            for (int roll = 0; roll < 3; roll++) {
                Vec3 right = ExternalQiVfxShape.axis(forward, roll);
                helper.m_246336_(Math.abs(right.m_82553_() - 1.0) < 1.0e-6
                                && Math.abs(right.m_82526_(forward)) < 1.0e-6,
                        "Vertical and diagonal attack axes remain finite and perpendicular");
                for (double range : new double[]{0.2, 2.0, 32.0}) {
                    Vec3 center = new Vec3(123.0, 65.0, -48.0);
                    // At parameter 0 the crescent point must equal the centre exactly, which keeps
                    // the drawn blade on the projectile position.
                    helper.m_246336_(ExternalQiVfxShape.crescent(center, forward, right, range, 0.0)
                            .equals(center), "Blade center stays on the server projectile position");
                    // The parameter -1 + index/16 runs from -1 to 1 in 33 samples. Each point's
                    // offset measured against right must stay within bladeReach plus 1e-6, and
                    // measured against forward must lie between -0.900001 and 1e-6.
                    for (int index = 0; index <= 32; index++) {
                        Vec3 delta = ExternalQiVfxShape.crescent(center, forward, right, range,
                                -1.0 + index / 16.0).m_82546_(center);
                        helper.m_246336_(Math.abs(delta.m_82526_(right))
                                        <= ExternalQiVfxShape.bladeReach(range) + 1.0e-6
                                        && delta.m_82526_(forward) >= -0.900001
                                        && delta.m_82526_(forward) <= 1.0e-6,
                                "Crescent stays inside the extended blade reach and swept collision depth");
                    }
                }
            }
        }

        // One buffer is reused for every case. It is cleared after each decode and released in
        // finally even when a check or the codec throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (HigherWeaponPayloads.Visual visual : HigherWeaponPayloads.Visual.values()) {
                // The masks cover zero, low single bits, the sign bit, all ones and an alternating
                // pattern. Each is paired with its complement, so a bit lost or shifted in either
                // word breaks equality.
                for (long mask : new long[]{0L, 1L, 2L, 4L, 5L, -1L, Long.MIN_VALUE,
                        0x5555_5555_5555_5555L}) {
                    HigherWeaponPayloads.SkillEffect original = new HigherWeaponPayloads.SkillEffect(
                            helper.m_177100_().m_46472_().m_135782_(), visual,
                            new Vec3(1.0, 2.0, 3.0),
                            new Vec3(2.0, 3.0, 4.0), 32.0F, 1234L, 0xE45B70,
                            new ExternalQiVfxShape.BladeMask(mask, ~mask), 123);
                    // Comparing the decoded value with the original covers every field at once,
                    // including both mask words, the radius 32 and the colour 0xE45B70.
                    HigherWeaponPayloads.SkillEffect.CODEC.encode(buffer, original);
                    helper.m_246336_(original.equals(HigherWeaponPayloads.SkillEffect.CODEC.decode(buffer)),
                            "Both old and new VFX packets preserve world positions, radius, timing and method color");
                    buffer.clear();
                }
            }
        } finally {
            buffer.release();
        }
        helper.m_177412_();
    }

    /**
     * Sets up two attacker-target pairs in parallel lanes along z. The pair at x 3 has a clear
     * path, and the pair at x 8 has a stone wall between them.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 35)
    public static void externalQiStillDamagesOnceAndStopsAtWalls(GameTestHelper helper) {
        Zombie attacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(3, 3, 2));
        attacker.m_21557_(true);
        attacker.m_20242_(true);
        Cow target = helper.m_177176_(EntityType.f_20557_, new BlockPos(3, 3, 7));
        target.m_21557_(true);
        target.m_20242_(true);
        Zombie blockedAttacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(8, 3, 2));
        blockedAttacker.m_21557_(true);
        blockedAttacker.m_20242_(true);
        Cow blockedTarget = helper.m_177176_(EntityType.f_20557_, new BlockPos(8, 3, 7));
        blockedTarget.m_21557_(true);
        blockedTarget.m_20242_(true);
        // Both healths are read before any slash, so the later checks compare against the spawn
        // values.
        float initialHealth = target.m_21223_();
        float blockedInitialHealth = blockedTarget.m_21223_();
        // The wall spans x 7 to 9 and y 3 to 6 at z 5, crossing the x 8 lane between z 2 and z 7
        // while leaving the x 3 lane open.
        for (int x = 7; x <= 9; x++) {
            for (int y = 3; y <= 6; y++) {
                helper.m_177245_(new BlockPos(x, y, 5), Blocks.f_50069_);
            }
        }

        // The game rule is turned off only around the two releases and restored to its prior value
        // in finally, so a failed launch check cannot leave it changed.
        net.minecraft.world.level.GameRules.BooleanValue rule =
                helper.m_177100_().m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_);
        boolean previous = rule.m_46223_();
        try {
            rule.m_46246_(false, helper.m_177100_().m_7654_());
            // Each releaseNpc call must return true. The 3.0F here matches the single three-damage
            // loss checked later, and the trailing false matches the check that walls stay intact.
            helper.m_246336_(WeaponQiSlashEntity.releaseNpc(attacker, target, 12.0, 3.0F, 0.8, "water", 0, false),
                    "Normal slash launches with native VFX");
            helper.m_246336_(WeaponQiSlashEntity.releaseNpc(blockedAttacker, blockedTarget, 12.0,
                            3.0F, 0.8, "fire", 1, false),
                    "Wall-bound slash launches with native VFX");
        } finally {
            rule.m_46246_(previous, helper.m_177100_().m_7654_());
        }
        // In the callback given 18L, the open target must be exactly 3 health lower within 0.001,
        // which rules out both a missed hit and a repeated hit. The walled target must be
        // unchanged.
        helper.m_177306_(18L, () -> {
            helper.m_246336_(Math.abs(target.m_21223_() - (initialHealth - 3.0F)) < 0.001,
                    "Visual upgrade retains exactly one three-damage hit");
            helper.m_246336_(blockedTarget.m_21223_() == blockedInitialHealth,
                    "Native VFX cannot cause damage through terrain");
            // (8, 4, 5) lies inside the wall on the blocked lane, so it is the block the slash
            // would meet.
            helper.m_246336_(helper.m_177232_(new BlockPos(8, 4, 5)).m_60713_(Blocks.f_50069_),
                    "Non-destructive slash still leaves walls intact");
            helper.m_177412_();
        });
    }

    /**
     * Loads the bundled emitter JSON and checks that the preset names, emitter count, emission,
     * scale, lifetime, beam geometry and trail colours survive parsing.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void authoredEmitterScaleAndTimingSurviveConversion(GameTestHelper helper) throws Exception {
        // The stream is resolved from the classpath root through SpellEmitterPresets' class,
        // decoded as UTF-8, and closed by try-with-resources.
        try (var reader = new java.io.InputStreamReader(SpellEmitterPresets.class.getResourceAsStream(
                "/assets/immortal_cultivation_mod/vfx/spell_emitters.json"),
                java.nio.charset.StandardCharsets.UTF_8)) {
            var profiles = SpellEmitterPresets.read(reader);
            helper.m_246336_(profiles.keySet().equals(Set.of("fireball", "flying_sword", "ball", "beam",
                            "lingbeng", "meditating", "puddle", "rage3", "water1", "water2", "water3",
                            "ice1", "ice2")),
                    "All thirteen previously used effects are present");
            // Thirteen keys but 14 emitters in total means one list holds an extra entry. The
            // "ball" list's index 1 is checked below as that beam.
            helper.m_246336_(profiles.values().stream().mapToInt(List::size).sum() == 14,
                    "The light projectile retains both its particle emitter and beam");

            // A fixed seed makes the random share of fractional emission repeat exactly from run
            // to run.
            RandomSource random = RandomSource.m_216335_(9814L);
            var meditation = GameApi.getFirst(profiles.get("meditating"));
            int meditationParticles = 0;
            // Summed over ticks 0 to 99, the meditation emitter must yield exactly 50 particles,
            // an average of half a particle per tick, so a fractional rate still produces output.
            for (int tick = 0; tick < 100; tick++) {
                meditationParticles += meditation.emissionCount(tick, random);
            }
            helper.m_246336_(meditationParticles == 50 && meditation.lifetime[0] == 50.0F,
                    "Fractional emission is per tick, and particle lifetime is fifty ticks");
            var puddle = GameApi.getFirst(profiles.get("puddle"));
            helper.m_246336_(puddle.emissionCount(0, random) == 80 && puddle.scale[0] == 2.0F
                            && puddle.offset().f_82480_ == -0.5,
                    "Puddle retains its density, scale and ground offset");
            // For levels 1 to 3 the expected scale is 2.5 + 0.5 × level, giving 3.0, 3.5 and 4.0.
            // Each level must also keep a 500-particle cap, a lifetime of 1000, the built-in
            // circle and a rate of 10.
            for (int level = 1; level <= 3; level++) {
                var water = GameApi.getFirst(profiles.get("water" + level));
                helper.m_246336_(water.scale[0] == 2.5F + level * 0.5F
                                && water.maxParticles == 500 && water.lifetime[0] == 1000.0F
                                && water.builtinCircle && water.rate == 10.0F,
                        "Shield layers retain their original sphere sizes and particle budget");
            }
            var beam = GameApi.getFirst(profiles.get("beam"));
            // The authored end point is multiplied by the beam scale and then rotated. It must
            // land within 1e-4 of (0, 30, 0), with width 0.2 and a y offset of -10.
            net.minecraft.world.phys.Vec3 fortuneEnd = SpellEmitterPresets.rotate(
                    SpellEmitterPresets.multiply(new net.minecraft.world.phys.Vec3(
                            beam.end[0], beam.end[1], beam.end[2]), beam.scale), beam.rotation());
            helper.m_246336_(fortuneEnd.m_82554_(new net.minecraft.world.phys.Vec3(0, 30, 0)) < 1.0e-4
                            && Math.abs(beam.width - 0.2F) < 1.0e-5F
                            && beam.offset().f_82480_ == -10.0,
                    "Fortune beam is thirty blocks tall with its original narrow width and eye-relative offset");
            var ballBeam = profiles.get("ball").get(1);
            helper.m_246336_(ballBeam.beam() && ballBeam.width == 1.5F && ballBeam.end[2] == -3.0F,
                    "Light projectile retains the broad white beam instead of the replacement orb");
            var trail = GameApi.getFirst(profiles.get("flying_sword"));
            // The trail's lifetime multiplied by the particle lifetime must come to 30. A single
            // particle with zero speed means the trail follows one stationary point.
            helper.m_246336_(trail.maxParticles == 1 && trail.speed[0] == 0.0F
                            && Math.abs(trail.trail.lifetime * trail.lifetime[0] - 30.0F) < 1.0e-4F,
                    "Sword trail lasts thirty ticks and follows a single stationary local particle");
            // The gradient is sampled at 0 and 1 with 0 as the third argument. The start x must be
            // 67/255 and the end must be 1 on all three channels.
            var start = SpellEmitterPresets.gradient(trail.trail.color, 0.0F, 0.0F);
            var end = SpellEmitterPresets.gradient(trail.trail.color, 1.0F, 0.0F);
            helper.m_246336_(Math.abs(start.x - 67.0F / 255.0F) < 1.0e-4F && end.x == 1.0F
                            && end.y == 1.0F && end.z == 1.0F,
                    "Authored blue-to-white trail gradient is preserved");
        }
        helper.m_177412_();
    }

    /**
     * Draws 2048 spawns each from the water1, puddle and fireball presets with a fixed seed,
     * checking every sample against its authored volume and speed.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void nativeEmitterShapesMatchAuthoredVolumes(GameTestHelper helper) throws Exception {
        try (var reader = new java.io.InputStreamReader(SpellEmitterPresets.class.getResourceAsStream(
                "/assets/immortal_cultivation_mod/vfx/spell_emitters.json"),
                java.nio.charset.StandardCharsets.UTF_8)) {
            var profiles = SpellEmitterPresets.read(reader);
            RandomSource random = RandomSource.m_216335_(532714L);
            // The squared distances of the sphere samples are summed for the mean check after the
            // loop.
            double sphereRadiusSquared = 0.0;
            for (int index = 0; index < 2048; index++) {
                var sphere = GameApi.getFirst(profiles.get("water1")).spawn(random);
                sphereRadiusSquared += sphere.position().m_82556_();
                helper.m_246336_(sphere.position().m_82553_() <= 0.500001
                                && Math.abs(sphere.velocity().m_82553_() - 0.00005) < 1.0e-7,
                        "Water fills the sphere volume at the original very slow speed");

                // Puddle spawns must have y exactly 0 and lie within radius 0.5, with zero
                // vertical velocity.
                var disk = GameApi.getFirst(profiles.get("puddle")).spawn(random);
                helper.m_246336_(disk.position().f_82480_ == 0.0
                                && disk.position().m_82553_() <= 0.500001
                                && disk.velocity().f_82480_ == 0.0,
                        "Puddle remains flat and expands horizontally");

                var fire = GameApi.getFirst(profiles.get("fireball")).spawn(random);
                // Fireball spawns start flat within radius 0.1 at speed 0.5. The velocity's
                // normalized y must be at least cos 10°, which keeps every direction inside a
                // ten-degree cone around up.
                helper.m_246336_(fire.position().f_82480_ == 0.0
                                && fire.position().m_82553_() <= 0.100001
                                && Math.abs(fire.velocity().m_82553_() - 0.5) < 1.0e-6
                                && fire.velocity().m_82541_().f_82480_
                                >= Math.cos(Math.toRadians(10.0)) - 1.0e-6,
                        "Fireball particles stay inside the authored ten-degree emission cone");
            }
            // For points uniform in a ball of radius 0.5, the mean squared radius is 3/5 × 0.25 =
            // 0.15. A thin shell would give 0.25 and clustering at the centre less, so a mean
            // within 0.01 of 0.15 indicates volume-uniform sampling.
            helper.m_246336_(Math.abs(sphereRadiusSquared / 2048.0 - 0.15) < 0.01,
                    "Sphere particles are volume-uniform, rather than concentrated on a shell or at the center");
        }
        helper.m_177412_();
    }

    /**
     * Round-trips visual packets for every kind with lifetimes 0 and 30, then round-trips one
     * beam-marker packet, all through a single buffer released in finally.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void visualPacketsPreserveAnchorsAndRemoval(GameTestHelper helper) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (SpellVfxPayloads.Kind kind : SpellVfxPayloads.Kind.values()) {
                for (int lifetime : new int[]{0, 30}) {
                    // Only WATER_SHIELD carries an entity id, 42. Every other kind uses -1, so
                    // both the anchored and the unanchored form are encoded.
                    SpellVfxPayloads.Visual original = new SpellVfxPayloads.Visual(
                            helper.m_177100_().m_46472_().m_135782_(), kind,
                            kind == SpellVfxPayloads.Kind.WATER_SHIELD ? 42 : -1,
                            new Vec3(-12.5, 72.0, 4.5), 3, lifetime);
                    SpellVfxPayloads.Visual.CODEC.encode(buffer, original);
                    helper.m_246336_(original.equals(SpellVfxPayloads.Visual.CODEC.decode(buffer)),
                            "Start/stop packets retain their exact dimension, anchor, stack and lifetime");
                    // An unreadable buffer after decode shows the decoder consumed exactly the
                    // bytes the encoder wrote, so consecutive packets cannot bleed into each
                    // other.
                    helper.m_246336_(!buffer.isReadable(), "Visual packet consumes exactly its own bytes");
                    buffer.clear();
                }
            }

            // The entity ids differ widely in magnitude. entityIds is compared with Arrays.equals
            // for content, and the dimension and the 320 duration are compared separately.
            SpellVfxPayloads.BeamMarkers marker = new SpellVfxPayloads.BeamMarkers(
                    helper.m_177100_().m_46472_().m_135782_(), new int[]{1, 128, 65000}, 320);
            SpellVfxPayloads.BeamMarkers.CODEC.encode(buffer, marker);
            var decoded = SpellVfxPayloads.BeamMarkers.CODEC.decode(buffer);
            helper.m_246336_(java.util.Arrays.equals(marker.entityIds(), decoded.entityIds())
                            && marker.dimension().equals(decoded.dimension())
                            && decoded.duration() == 320,
                    "Private beam targets and root-adjusted duration survive the network");
            helper.m_246336_(!buffer.isReadable(), "Beam packet consumes exactly its own bytes");
        } finally {
            buffer.release();
        }
        helper.m_177412_();
    }

    /**
     * Checks stacked shield values and absorption on a pig, then checks that several native
     * effects leave health and the ground block unchanged. Last, it checks that the ice effect
     * spawns one anchor that is gone after the 35L callback delay.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 60)
    public static void nativeVisualsPreserveShieldAndCleanUpIce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(3, 2, 3));
        Vec3 absolute = Vec3.m_82512_(center);
        Pig pig = EntityType.f_20510_.m_20615_(level);
        pig.m_146884_(absolute);
        pig.m_21557_(true);
        level.m_7967_(pig);
        try {
            // Successive activations must leave 12, then 36, then 108, so each stack triples the
            // total.
            DielangShield.activateNext(pig);
            helper.m_246336_(DielangShield.remaining(pig) == 12.0F, "First stack retains 12 shield");
            DielangShield.activateNext(pig);
            helper.m_246336_(DielangShield.remaining(pig) == 36.0F, "Second stack retains 36 shield");
            DielangShield.activateNext(pig);
            helper.m_246336_(DielangShield.remaining(pig) == 108.0F, "Third stack retains 108 shield");
            // Absorbing 120 against a 108 shield must return the 12 left over and leave no shield
            // behind.
            helper.m_246336_(DielangShield.absorb(pig, 120.0F) == 12.0F
                            && !DielangShield.hasShield(pig),
                    "Breaking the final shield stops it and passes only excess damage");

            // Stone is placed under the centre so the check can see whether puddle placement or
            // removal touches the block below.
            level.m_46597_(center.m_7495_(), Blocks.f_50069_.m_49966_());
            float health = pig.m_21223_();
            NativeSpellEffects.lingbengExplosion(level, absolute, 4.0F);
            NativeSpellEffects.puddle(level, absolute.f_82479_, center.m_123342_(), absolute.f_82481_);
            NativeSpellEffects.removePuddle(level, center);
            NativeSpellEffects.deadSkeletonPressure(level, center);
            helper.m_246336_(pig.m_21223_() == health
                            && level.m_8055_(center.m_7495_()).m_60713_(Blocks.f_50069_),
                    "VFX do not add damage or place/delete gameplay blocks");
        } finally {
            // Shield state is cleared and the pig removed even if a check throws, so neither
            // outlives the test.
            DielangShield.clear(pig);
            pig.m_146870_();
        }

        // The ice impact is spawned at the pig's former position, after the pig is removed.
        NativeSpellEffects.iceImpact(level, absolute.f_82479_, absolute.f_82480_,
                absolute.f_82481_);
        // Anchors are searched in the centre block grown by 1 on every side, and exactly one must
        // be found.
        List<IceFxAnchorEntity> anchors = level.m_45976_(IceFxAnchorEntity.class,
                new AABB(center).m_82400_(1.0));
        helper.m_246336_(anchors.size() == 1, "Ice effect has one native tracked anchor");
        IceFxAnchorEntity marker = GameApi.getFirst(anchors);
        // The 35L delay exceeds the 30-tick lifetime named in the message by 5, giving margin
        // before the anchor must be removed.
        helper.m_177306_(35L, () -> {
            helper.m_246336_(marker.m_213877_(), "Ice effect disappears after its 30-tick lifetime");
            helper.m_177412_();
        });
    }
}
