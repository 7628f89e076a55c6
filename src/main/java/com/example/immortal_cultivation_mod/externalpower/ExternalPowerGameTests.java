/*
 * Game tests for the external-power scaling path, run against real entities, events and config
 * switches. Small helpers build each input: fixed trait presets, synthetic observations under the
 * "compat_test" namespace, damage sources backed by their own throwaway registry, fake players
 * carrying a realm string, and damage events holding both an original and an already-reduced
 * amount. Some tests call static classifier and analyzer functions directly. Others push events
 * through ExternalPowerSystem.damage and ExternalPowerSystem.explosion, or through the entity
 * damage call, and compare the resulting amount or health. ExternalPowerConfig.ENABLED and VANILLA
 * are shared state, so each test that flips one restores it in a finally block.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.OriginalDamageEvent;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Lifecycle;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalPowerGameTests {
    /**
     * Uses the one-argument constructor, so a string such as "compat_test:beam" keeps its own
     * namespace instead of being forced into one.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation(path);
    }

    /**
     * The three presets differ only in which of the twelve positional flags are true. PLAIN sets
     * only the seventh, BEAM sets the second and fourth, and BLAST sets the first and seventh.
     */
    private static final ExternalAttackProfile.Traits PLAIN =
            new ExternalAttackProfile.Traits(false, false, false, false, false, false, true,
                    false, false, false, false, false);
    private static final ExternalAttackProfile.Traits BEAM =
            new ExternalAttackProfile.Traits(false, true, false, true, false, false, false,
                    false, false, false, false, false);
    private static final ExternalAttackProfile.Traits BLAST =
            new ExternalAttackProfile.Traits(true, false, false, false, false, false, true,
                    false, false, false, false, false);

    /**
     * The damage value fills both damage slots of the observation. Callers pass -1.0 for the blast
     * radius when no blast applies. The last argument grows with the hit count: 4 hits gives 80.
     */
    private static ExternalAttackProfile.Observation observation(
            String type,
            float damage,
            ExternalAttackProfile.Traits traits,
            double blastRadius,
            int hits,
            double scoredDamage) {
        return new ExternalAttackProfile.Observation(
                new ExternalAttackProfile.Key("compat_test", id(type), null, null, null, null),
                traits, damage, damage, 0.0, 0.0, blastRadius, 0.0, -1.0,
                hits, scoredDamage, hits * 20);
    }

    /**
     * Each call makes a fresh registry holding one damage type under the given id. It binds every
     * requested tag to that single holder before building the source, so the source carries
     * exactly the tags passed and no others.
     */
    @SafeVarargs
    private static DamageSource source(String path, TagKey<DamageType>... tags) {
        MappedRegistry<DamageType> registry =
                new MappedRegistry<>(Registries.f_268580_, Lifecycle.stable());
        DamageType type = new DamageType("compat_test", 0.0F);
        Holder.Reference<DamageType> holder = registry.m_255290_(
                ResourceKey.m_135785_(Registries.f_268580_, id(path)),
                type, Lifecycle.stable());
        HashMap<TagKey<DamageType>, List<Holder<DamageType>>> bindings = new HashMap<>();
        for (TagKey<DamageType> tag : tags) {
            bindings.put(tag, List.of(holder));
        }
        registry.m_203652_(bindings);
        registry.m_203521_();
        return new DamageSource(holder);
    }

    /**
     * The random UUID makes every call a separate entity. The overridden method returns false for
     * every source, and the realm string is written into the player's attached data before the
     * player is returned.
     */
    private static FakePlayer player(GameTestHelper helper, String realm) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "external-power-test")) {
            @Override
            public boolean m_6673_(DamageSource source) {
                return false;
            }
        };
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel(realm));
        return player;
    }

    /**
     * The original amount stays in the container while the current amount is set lower, which
     * mimics damage that has already passed armor. For example, 100 original and 80 current lets
     * tests check which of the two values the handler scales.
     */
    private static LivingDamageEvent event(LivingEntity entity, DamageSource source, float original, float amount) {
        DamageContainer container = new DamageContainer(source, original);
        container.setAmount(amount);
        return new OriginalDamageEvent(entity, container);
    }

    /**
     * This test covers attribution only. Three events checked at the end use the real handler, and
     * all must leave 80 unchanged.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void ownModAndVanillaGuardsTakePriority(GameTestHelper helper) {
        ResourceLocation vanilla = id("minecraft:mob_attack");
        ResourceLocation own = id("immortal_cultivation_mod:spell");
        ResourceLocation external = id("compat_test:beam");

        // The arguments are the damage type id, then three attribution ids, then the vanilla
        // opt-in flag. Vanilla damage resolves to "minecraft" only when the flag is true.
        helper.m_246336_(ExternalPowerSystem.resolveMod(vanilla, null, null, null, false) == null, "Vanilla defaults to unchanged");
        helper.m_246336_("minecraft".equals(ExternalPowerSystem.resolveMod(vanilla, null, null, null, true)), "Vanilla requires explicit opt-in");
        // Iteration 0 puts the own-mod id in the damage type slot. Iterations 1 to 3 keep the
        // external damage type but put the own-mod id in one attribution slot each. All four must
        // resolve to null even with the vanilla opt-in on.
        for (int i = 0; i < 4; i++) {
            helper.m_246336_(ExternalPowerSystem.resolveMod(
                    i == 0 ? own : external,
                    i == 1 ? own : null,
                    i == 2 ? own : null,
                    i == 3 ? own : null,
                    true) == null, "Own damage, mobs, projectiles, and used weapons are always excluded");
        }
        // A vanilla damage type is credited to the mod named by the mob or weapon id, even with
        // the vanilla flag off.
        helper.m_246336_("compat_test".equals(ExternalPowerSystem.resolveMod(vanilla, id("compat_test:beast"), null, null, false)),
                "External mobs using vanilla mobAttack are attributed to the external mod");
        helper.m_246336_("compat_test".equals(ExternalPowerSystem.resolveMod(vanilla, null, null, id("compat_test:sword"), false)),
                "External melee weapons using vanilla playerAttack are recognized");

        FakePlayer target = player(helper, "化神前期");
        LivingDamageEvent ownEvent = event(target, source(own.toString()), 100.0F, 80.0F);
        ExternalPowerSystem.damage(ownEvent);
        helper.m_246336_(ownEvent.getAmount() == 80.0F, "Own namespace remains unchanged by the real handler");

        // This source has no external attribution and VANILLA is left at its current value, so the
        // amount must stay 80.
        LivingDamageEvent vanillaEvent = event(target, target.m_269291_().m_269264_(), 100.0F, 80.0F);
        ExternalPowerSystem.damage(vanillaEvent);
        helper.m_246336_(vanillaEvent.getAmount() == 80.0F, "Default vanilla damage remains unchanged by the real handler");

        // Cow matches none of the checks in ExternalPowerTargets.realm, so it gets -1, and the
        // event must pass through unchanged.
        Cow cow = EntityType.f_20557_.m_20615_(helper.m_177100_());
        LivingDamageEvent animalEvent = event(cow, source("compat_test:beam"), 100.0F, 80.0F);
        ExternalPowerSystem.damage(animalEvent);
        helper.m_246336_(animalEvent.getAmount() == 80.0F, "Ordinary animals are not cultivation targets");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void classifierUsesIndependentEvidenceAndSeparatesPenetration(GameTestHelper helper) {
        // The opaque observation has one enormous damage number and no supporting traits or blast
        // radius. It must land at tier 2 or below with confidence under 0.6.
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        ExternalAttackProfile.Estimate opaque = ExternalAttackAnalyzer.estimate(
                observation("compat_test:opaque", 100_000_000.0F, PLAIN, -1.0, 1, 100_000_000.0),
                settings, 8);
        helper.m_246336_(opaque.powerTier() <= 2 && opaque.confidence() < 0.6,
                "An opaque huge number alone is low-confidence, not Tier 9");

        ExternalAttackProfile.Estimate base = ExternalAttackAnalyzer.estimate(
                observation("compat_test:beam", 1000.0F, BEAM, -1.0, 1, 1000.0), settings, 4);
        // These are BEAM's flags plus the eighth through twelfth set to true. Same damage, same
        // hits, same third argument, so any difference comes from those five flags alone.
        ExternalAttackProfile.Traits piercing = new ExternalAttackProfile.Traits(
                false, true, false, true, false, false, false, true, true, true, true, true);
        ExternalAttackProfile.Estimate penetrated = ExternalAttackAnalyzer.estimate(
                observation("compat_test:beam", 1000.0F, piercing, -1.0, 1, 1000.0), settings, 4);
        helper.m_246336_(penetrated.powerTier() == base.powerTier()
                && penetrated.penetrationTier() > base.penetrationTier(),
                "Defense bypass increases penetration separately from power");

        // The three blast estimates share 300 damage and one hit and differ only in radius: 8, 128
        // and 8192. Only the 8192 case must reach tier 10 or higher.
        ExternalAttackProfile.Estimate small = ExternalAttackAnalyzer.estimate(
                observation("compat_test:nuclear_blast", 300.0F, BLAST, 8.0, 1, 300.0), settings, 4);
        ExternalAttackProfile.Estimate huge = ExternalAttackAnalyzer.estimate(
                observation("compat_test:nuclear_blast", 300.0F, BLAST, 128.0, 1, 300.0), settings, 4);
        ExternalAttackProfile.Estimate extreme = ExternalAttackAnalyzer.estimate(
                observation("compat_test:blast", 300.0F, BLAST, 8192.0, 1, 300.0), settings, 4);
        helper.m_246336_(huge.powerTier() > small.powerTier() && extreme.powerTier() >= 10,
                "Different nuclear sizes remain distinct and strong evidence can reach Tier 10+");
        // This compares a double with ==, so the score for 100,000 against the default thresholds
        // must come out as exactly 6.0.
        helper.m_246336_(ExternalAttackAnalyzer.damageScore(100_000.0, settings.thresholds()) == 6.0,
                "Damage thresholds use the documented logarithmic baseline");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void burstClassificationDoesNotCapDamageOrMergeAttackers(GameTestHelper helper) {
        // Starting from null opens a new burst. Calls at ticks 100 to 103 with 500 each must add
        // up to 4 hits and 2000 total.
        ExternalAttackBurst burst = null;
        for (int i = 0; i < 4; i++) {
            burst = ExternalAttackBurst.observe(burst, 100L + i, 500.0, 4);
        }
        helper.m_246336_(burst.hits() == 4 && burst.totalDamage() == 2000.0,
                "Four repeated 500-damage hits are observed as one 2000-strength burst");
        // The result is not stored, so burst still holds the four-hit state. A call at tick 110,
        // seven after the last hit, must start over at 1 hit.
        helper.m_246336_(ExternalAttackBurst.observe(burst, 110L, 500.0, 4).hits() == 1,
                "Quiet gaps expire old bursts");

        ExternalAttackProfile.Observation first = observation("compat_test:ray", 500.0F, BEAM, -1.0, 1, 500.0);
        ExternalAttackProfile.Observation repeated = observation("compat_test:ray", 500.0F, BEAM, -1.0, 4, 2000.0);
        helper.m_246336_(ExternalAttackAnalyzer.estimate(repeated, ExternalPowerConfig.defaults(), 4).powerTier()
                        > ExternalAttackAnalyzer.estimate(first, ExternalPowerConfig.defaults(), 1).powerTier(),
                "Burst strength can raise classification");

        // The two keys share the same attack key and differ only in the attacker UUID, so equals
        // must tell them apart.
        ExternalAttackBurst.Key a = new ExternalAttackBurst.Key(first.key(), UUID.randomUUID(), null);
        ExternalAttackBurst.Key b = new ExternalAttackBurst.Key(first.key(), UUID.randomUUID(), null);
        helper.m_246336_(!a.equals(b), "Separate attackers cannot share a burst");
        // adjustDamage(500, 1.25) gives 625, and four of them give 2500. Every value here is
        // exactly representable, so the exact comparison holds only if each hit is scaled on its
        // own, with no cap.
        double sum = 0.0;
        for (int i = 0; i < 4; i++) {
            sum += ExternalPowerSystem.adjustDamage(500.0F, 1.25);
        }
        helper.m_246336_(sum == 2500.0, "Every hit keeps its separately calculated damage; no DPS cap");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void stableProfilesReuseCacheAndLargeChangesReclassify(GameTestHelper helper) {
        // The analyzer instance keeps its own cache. After five identical analyze calls, the sixth
        // must return the very same object, which == checks.
        ExternalAttackAnalyzer analyzer = new ExternalAttackAnalyzer();
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        ExternalAttackProfile.Observation normal = observation("compat_test:blast", 100.0F, BLAST, 4.0, 1, 100.0);
        ExternalAttackProfile.Estimate cached = null;
        for (int i = 0; i < 5; i++) {
            cached = analyzer.analyze(normal, settings);
        }
        helper.m_246336_(cached == analyzer.analyze(normal, settings), "Stable attacks reuse cached analysis after initial observations");

        // Same id "compat_test:blast", but damage rises from 100 to 100,000 and radius from 4 to
        // 128. The cached estimate must be replaced, not reused.
        ExternalAttackProfile.Estimate stronger = analyzer.analyze(
                observation("compat_test:blast", 100_000.0F, BLAST, 128.0, 1, 100_000.0), settings);
        helper.m_246336_(stronger.powerTier() > cached.powerTier(),
                "Dramatic damage and blast-radius changes invalidate cached estimates");
        // There are 600 distinct ids on top of the entries already cached, yet the size must end
        // at exactly 512.
        for (int i = 0; i < 600; i++) {
            analyzer.analyze(observation("compat_test:source_" + i, 10.0F, PLAIN, -1.0, 1, 10.0), settings);
        }
        helper.m_246336_(analyzer.size() == 512, "Classification cache stays bounded");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void overridesBeatAutomaticLimitsAndValidateAtomically(GameTestHelper helper) {
        // In the parsed map, laser sets both tiers and bomb sets only powerTier. The laser
        // override then replaces an estimate built from 1 damage.
        Map<ResourceLocation, ExternalPowerOverrides.Override> overrides = ExternalPowerOverrides.parse(new StringReader(
                "{\"compat_test:laser\":{\"powerTier\":20,\"penetrationTier\":3},\"compat_test:bomb\":{\"powerTier\":6}}"));
        ExternalAttackProfile.Estimate estimate = ExternalAttackAnalyzer.estimate(
                observation("compat_test:laser", 1.0F, PLAIN, -1.0, 1, 1.0), ExternalPowerConfig.defaults(), 1);
        ExternalAttackProfile.Estimate manual = ExternalPowerSystem.applyOverride(estimate, overrides.get(id("compat_test:laser")));
        helper.m_246336_(manual.powerTier() == 20 && manual.penetrationTier() == 3 && manual.confidence() == 1.0,
                "Manual values outrank automatic tier limits and preserve separate penetration");

        // Any RuntimeException from parsing a negative tier counts as rejection. If no exception
        // is thrown, the check fails.
        boolean rejected = false;
        try {
            ExternalPowerOverrides.parse(new StringReader("{\"compat_test:bad\":{\"powerTier\":-1}}"));
        } catch (RuntimeException expected) {
            rejected = true;
        }
        helper.m_246336_(rejected, "Malformed tiers fail validation rather than corrupting live overrides");

        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        // Per the message, the multiplier argument is attacker tier minus target tier: 5 - 5 = 0
        // and 2 - 5 = -3. The default curve must make 1,000 at a difference of 0 beat 50,000 at a
        // difference of -3.
        helper.m_246336_(1_000.0 * settings.multiplier(0) > 50_000.0 * settings.multiplier(-3),
                "Tier 5 power can outperform much larger Tier 2 raw damage against a Tier 5 target");
        // 1,000,000 times 1.5 is exactly 1,500,000 in float, so any clamp in adjustDamage would
        // break this equality.
        helper.m_246336_(ExternalPowerSystem.adjustDamage(1_000_000.0F, 1.5) == 1_500_000.0F,
                "Strong attacks have no absolute damage cap");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void liveHandlerScalesReducedDamageAndCanBeDisabled(GameTestHelper helper) {
        FakePlayer target = player(helper, "化神前期");
        DamageSource external = source("compat_test:impact");
        // The source has no tags and an external namespace. The expected 0.08 is 80 times 0.001,
        // so scaling applies to the reduced 80, not the original 100.
        LivingDamageEvent hit = event(target, external, 100.0F, 80.0F);
        ExternalPowerSystem.damage(hit);
        float initialAmount = hit.getAmount();
        helper.m_246336_(Math.abs(initialAmount - 0.08F) < 1e-05,
                "Resistance multiplies the post-armor value, not the original raw amount");

        // The switch is restored in finally so a throw inside the block cannot leave scaling off
        // for later tests.
        boolean enabled = ExternalPowerConfig.ENABLED.get();
        ExternalPowerConfig.ENABLED.set(false);
        try {
            LivingDamageEvent disabled = event(target, source("compat_test:impact"), 100.0F, 80.0F);
            ExternalPowerSystem.damage(disabled);
            helper.m_246336_(disabled.getAmount() == 80.0F, "Master switch completely disables scaling");
        } finally {
            ExternalPowerConfig.ENABLED.set(enabled);
        }

        boolean vanilla = ExternalPowerConfig.VANILLA.get();
        // With the opt-in on, vanilla damage must now drop below 80. Own-namespace damage must
        // still stay exactly 80.
        ExternalPowerConfig.VANILLA.set(true);
        try {
            LivingDamageEvent opted = event(target, target.m_269291_().m_269264_(), 100.0F, 80.0F);
            ExternalPowerSystem.damage(opted);
            helper.m_246336_(opted.getAmount() < 80.0F, "Opted-in vanilla damage uses the same classifier");
            LivingDamageEvent own = event(target, source("immortal_cultivation_mod:test"), 100.0F, 80.0F);
            ExternalPowerSystem.damage(own);
            helper.m_246336_(own.getAmount() == 80.0F, "Vanilla opt-in never enables own-mod scaling");
        } finally {
            ExternalPowerConfig.VANILLA.set(vanilla);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void realExplosionEventSuppliesSizeToDamageClassification(GameTestHelper helper) {
        FakePlayer target = player(helper, "化神前期");
        // The explosion is built at the target's coordinates with radius 128 and KEEP, which
        // leaves blocks intact.
        target.m_146884_(helper.m_177227_(new Vec3(3.0, 3.0, 3.0)));
        DamageSource explosionDamage = source("compat_test:explosion", DamageTypeTags.f_268415_);
        Explosion explosion = new Explosion(helper.m_177100_(), null, explosionDamage,
                null, target.m_20185_(), target.m_20186_(), target.m_20189_(), 128.0F,
                false, Explosion.BlockInteraction.KEEP);
        // The detonate event must be handled before the damage event, because the damage handler
        // needs the recorded blast size to classify the hit.
        ExternalPowerSystem.explosion(new ExplosionEvent.Detonate(helper.m_177100_(), explosion, List.of(target)));

        // The event uses the same source object as the explosion and the usual 100 to 80 sample.
        // The result must not drop below 80.
        LivingDamageEvent hit = event(target, explosionDamage, 100.0F, 80.0F);
        ExternalPowerSystem.damage(hit);
        helper.m_246336_(hit.getAmount() >= 80.0F,
                "Actual explosion metadata identifies a huge blast despite a small raw sample");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void actualHealthLossRespectsScalingAndAllowsLethalDamage(GameTestHelper helper) {
        // Baseline runs with ENABLED off to measure how much health the realm's other defenses let
        // through for 20 damage. The switch is restored before the scaled run.
        FakePlayer baseline = player(helper, "筑基前期");
        baseline.m_21153_(20.0F);
        baseline.f_19802_ = 0;
        boolean enabled = ExternalPowerConfig.ENABLED.get();
        ExternalPowerConfig.ENABLED.set(false);
        try {
            // The health loss is read from health afterward rather than from the call's return
            // value.
            baseline.m_6469_(source("compat_test:physical", DamageTypeTags.f_268738_), 20.0F);
        } finally {
            ExternalPowerConfig.ENABLED.set(enabled);
        }
        float baselineLoss = 20.0F - baseline.m_21223_();
        helper.m_246336_(baselineLoss > 0.0F, "Baseline damage reaches health through existing cultivation defenses");

        FakePlayer target = player(helper, "筑基前期");
        target.m_21153_(20.0F);
        target.f_19802_ = 0;
        helper.m_246336_(target.m_6469_(source("compat_test:physical", DamageTypeTags.f_268738_), 20.0F),
                "External hit traverses the real Minecraft damage pipeline");
        // The expected health is 20 minus 5% of the baseline loss. If the baseline lost 10, the
        // scaled target must sit at 19.5, within 0.01.
        float expected = 20.0F - baselineLoss * 0.05F; // Tier 0 versus Foundation realm.
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
                "Real health loss matches Tier 0 versus Foundation resistance: expected " + expected
                        + ", got " + target.m_21223_());
        helper.m_246336_(target.f_19802_ <= 20,
                "Scaling never extends vanilla invulnerability frames");

        FakePlayer lethal = player(helper, "化神前期");
        lethal.m_21153_(20.0F);
        lethal.f_19802_ = 0;
        // The source carries two tags and deals 1,000,000 damage. The higher-realm target must
        // still end up dead.
        lethal.m_6469_(source("compat_test:lethal", DamageTypeTags.f_268490_, DamageTypeTags.f_268738_), 1_000_000.0F);
        helper.m_246336_(lethal.m_21224_(), "A sufficiently damaging external attack can still kill a high-realm target");
        helper.m_177412_();
    }
}
