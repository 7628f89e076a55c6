/*
 * Tests how hits with other mods' damage types are scaled against a cultivator's realm. The source
 * helper builds a DamageSource for any type id, with a DamageType of zero exhaustion. The loss
 * helper heals the player to full and zeroes f_19802_ before and after the hit, so each call
 * starts from the same state, then returns the health lost. The first test measures the unscaled
 * loss with scaling switched off and compares tiered, overridden and vanilla hits against it. The
 * second test hands the classifier's game tests to the shared runner.
 */
package com.example.immortal_cultivation_mod.externalpower;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Another mod's attack on a cultivator: the host's hurt of the booted level's player is scaled by
 * the attack's estimated tier against the player's realm, and a tier from the overrides data file
 * replaces the estimate; the first commit's game tests check the classifier's rules.
 */
class ExternalPowerTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static DamageSource source(String id) {
        return new DamageSource(new Holder.Reference<>(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id)), new DamageType("external", 0.0F)));
    }

    private static float loss(ServerPlayer player, String type, float amount) {
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        float before = player.m_21223_();
        player.m_6469_(source(type), amount);
        player.f_19802_ = 0;
        return before - player.m_21223_();
    }

    @Test
    void anotherModsHitOnAFoundationCultivatorIsScaledByTierAndTheDataFileOverrides() {
        ServerPlayer player = HOST.player;
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期"));
        // Scaling is switched off only inside the try, and the finally turns it back on even if
        // the hit throws, so later hits and tests see it enabled.
        ExternalPowerConfig.ENABLED.set(false);
        float unscaled;
        try {
            unscaled = loss(player, "compat_test:impact", 4.0F);
        } finally {
            ExternalPowerConfig.ENABLED.set(true);
        }
        assertTrue(unscaled > 0.0F);
        // Each expectation is a multiple of the measured unscaled loss, so the test does not
        // depend on how much of the raw 4.0 the player actually loses.
        assertEquals(unscaled * 0.05F, loss(player, "compat_test:impact", 4.0F), 1.0E-4F,
                "a tier 0 hit keeps 5% against 筑基");
        assertEquals(unscaled * 4.5F, loss(player, "external_example:orbital_strike", 4.0F), 1.0E-4F,
                "the data file's tier 9 is 7 above 筑基: 1 + 7 × 0.5");
        assertEquals(unscaled, loss(player, "minecraft:generic", 4.0F), 1.0E-4F,
                "vanilla damage stays as it is");
    }

    @Test
    void classifierBurstsCacheOverridesAndTheLiveHandlerFollowTheRules() {
        run(ExternalPowerGameTests::ownModAndVanillaGuardsTakePriority,
                ExternalPowerGameTests::classifierUsesIndependentEvidenceAndSeparatesPenetration,
                ExternalPowerGameTests::burstClassificationDoesNotCapDamageOrMergeAttackers,
                ExternalPowerGameTests::stableProfilesReuseCacheAndLargeChangesReclassify,
                ExternalPowerGameTests::overridesBeatAutomaticLimitsAndValidateAtomically,
                ExternalPowerGameTests::liveHandlerScalesReducedDamageAndCanBeDisabled,
                ExternalPowerGameTests::realExplosionEventSuppliesSizeToDamageClassification,
                ExternalPowerGameTests::actualHealthLossRespectsScalingAndAllowsLethalDamage);
    }
}
