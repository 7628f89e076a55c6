/*
 * Exercises the flame vessel item on a shared host player. It covers capturing a spirit flame by
 * interacting with it, releasing it by a sneaking use on a block, a tap shot landing on a stone
 * floor, and a held charge that spends Qi and hits a cow. Each test puts the player at its own x
 * coordinate, fills the vessel by fill or by capture, and calls the item's use paths directly. The
 * world advances by server ticks given an always-true supplier, and state left on the shared
 * player, such as pitch and guidance data, is partly reset by the tests themselves. The last test
 * builds a shot on a client level to check that a hit on another player is not refused there.
 */
package com.example.immortal_cultivation_mod.flame;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The flame vessel in the host's level: a click takes a flame in sight, a sneaking use lets it out
 * again; held, it charges, and let go it shoots its flame for Qi at what stands ahead.
 */
class FlameVesselTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void aClickCapturesAFlameInSightAndASneakingUseReleasesTheSameFlame() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        player.m_6034_(9100.5D, 81.0D, 0.5D);
        ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        // The flame waits three blocks ahead at z 3.5, and the two blocks between at z 2 (heights
        // 81 and 82) are filled first. The same interaction must therefore FAIL while they stand
        // and CONSUME once they are replaced.
        SpiritFlameEntity flame = SpiritFlameEntity.spawn(level, new Vec3(9100.5D, 81.5D, 3.5D), FlameKind.EARTH);
        UUID identity = flame.m_20148_();
        level.m_46597_(new BlockPos(9100, 82, 2), Blocks.f_50069_.m_49966_());
        level.m_46597_(new BlockPos(9100, 81, 2), Blocks.f_50069_.m_49966_());
        assertEquals(InteractionResult.FAIL, player.m_36157_(flame, InteractionHand.MAIN_HAND));
        level.m_46597_(new BlockPos(9100, 82, 2), Blocks.f_50016_.m_49966_());
        level.m_46597_(new BlockPos(9100, 81, 2), Blocks.f_50016_.m_49966_());
        assertEquals(InteractionResult.CONSUME, player.m_36157_(flame, InteractionHand.MAIN_HAND));
        // Capture removes the entity and leaves its kind in the vessel. Its UUID is kept so the
        // release can be shown to bring back the very same flame, found again by that UUID.
        assertTrue(flame.m_213877_());
        assertSame(FlameKind.EARTH, FlameVesselItem.flame(vessel));
        // The capture must also be counted under the guidance tag's Observed compound, key
        // guide_flame_captured; any count above zero passes.
        assertTrue(player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance").m_128469_("Observed")
                .m_128451_("guide_flame_captured") > 0, "the Dao guidance saw the capture");

        BlockPos floor = new BlockPos(9102, 80, 0);
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        // Sneaking is switched on only around the use call. The use targets the top face of the
        // stone at y 80, and the released flame is expected in the block above it, at 9102, 81, 0.
        player.m_20260_(true);
        InteractionResult released = vessel.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        player.m_20260_(false);
        assertEquals(InteractionResult.CONSUME, released);
        assertNull(FlameVesselItem.flame(vessel));
        SpiritFlameEntity out = (SpiritFlameEntity) level.m_8791_(identity);
        assertSame(FlameKind.EARTH, out.kind());
        assertEquals(new BlockPos(9102, 81, 0), out.m_20183_());
        out.m_146870_();
        run(FlameVesselGameTests::everyFlameSeedSpawnsCapturableEssenceAndSurvivesVesselSave,
                FlameVesselGameTests::flameSeedsKeepCreativeStacksAndRejectOccupiedOrProtectedTargets,
                FlameVesselGameTests::everyFlameTransfersIdentityWithoutDuplicationAndSurvivesSave,
                FlameVesselGameTests::captureRejectsFullUnheldRemoteBlockedAndSpectatorVessels,
                FlameVesselGameTests::survivalVesselRecipeAndInvalidDataStaySafe);
    }

    @Test
    void aTapShotSkimmingTheFloorSetsItsFlameOnTheFloor() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        // Lays a stone row at y 80 along z 0 to 29. With yaw 0 and pitch 5 the player faces along
        // the row looking slightly down, so the shot comes down somewhere on it.
        for (int z = 0; z < 30; z++) level.m_46597_(new BlockPos(9300, 80, z), Blocks.f_50069_.m_49966_());
        player.m_6034_(9300.5D, 81.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(5.0F);
        ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
        // fill gives the vessel a crimson flame with a fresh random identity without any capture.
        // Qi is set to 500 so the shot can be paid for.
        FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(500));
        // A use followed at once by m_21253_, with no tick between, is the tap. After 20 ticks,
        // some block at y 81 along the row must hold the crimson flame's block, wherever the shot
        // landed.
        vessel.m_41682_(level, player, InteractionHand.MAIN_HAND);
        player.m_21253_();
        for (int tick = 0; tick < 20; tick++) HOST.server.m_5705_(() -> true);
        assertTrue(IntStream.range(0, 30).anyMatch(z -> level.m_8055_(new BlockPos(9300, 81, z)).m_60713_(FlameKind.CRIMSON.block())),
                "the flame burns on the floor it met");
        player.m_146926_(0.0F);
    }

    @Test
    void aHeldChargeShootsItsFlameForQiAtWhatStandsAheadAndTooLittleQiShootsNothing() {
        ServerPlayer player = HOST.player;
        // The guidance tag is removed first, so the giant_fireball objective index read below
        // starts from nothing and must be exactly 1.
        player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        ServerLevel level = player.m_284548_();
        player.m_6034_(9200.5D, 81.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
        FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        // A cow 12 blocks ahead is given 200 through both its f_22276_ attribute and m_21153_, so
        // the hit below can be checked against an exact figure.
        Cow cow = EntityType.f_20557_.m_20615_(level);
        cow.m_6034_(9200.5D, 81.0D, 12.5D);
        cow.m_21557_(true);
        cow.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        cow.m_21153_(200.0F);
        level.m_7967_(cow);
        // With 49 Qi the use and immediate release must leave Qi untouched at 49: too little Qi
        // shoots nothing and spends nothing.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(49));
        vessel.m_41682_(level, player, InteractionHand.MAIN_HAND);
        player.m_21253_();
        assertEquals(49, ModAttachments.getData(player).qi());
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(500));
        vessel.m_41682_(level, player, InteractionHand.MAIN_HAND);
        // The charge is held for 47 ticks before release, and the charged shot then costs exactly
        // 100 Qi, taking it from 500 to 400.
        for (int tick = 0; tick < 47; tick++) HOST.server.m_5705_(() -> true);
        player.m_21253_();
        assertEquals(400, ModAttachments.getData(player).qi());
        assertEquals(1, player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance").m_128469_("ObjectiveIndex")
                .m_128451_("giant_fireball"), "the guidance saw the charged shot");
        // Waits up to 20 ticks and stops at the first change in the cow's health, so the flight
        // time over 12 blocks need not be known. The hit must take 75, twice the 37.5 in the
        // expression (200 − 75 = 125), and leave a crimson burn on the cow.
        for (int tick = 0; tick < 20 && cow.m_21223_() == 200.0F; tick++) HOST.server.m_5705_(() -> true);
        assertEquals(200.0F - 2 * 37.5F, cow.m_21223_(), 0.001F);
        assertSame(FlameKind.CRIMSON, SpiritFlameBurnEffect.kind(cow));
        cow.m_146870_();
        run(FlameVesselGameTests::shotsSpendQiOnceKeepEssenceAndRespectCooldown,
                FlameVesselGameTests::vesselChargesUntilReleaseAndCapsPowerForEveryFlame,
                FlameVesselGameTests::chargedVesselRechecksQiHeldStackAndLivingStateAtRelease,
                FlameVesselGameTests::fullChargeAutoLaunchesOnceAfterCoreExposure,
                FlameVesselGameTests::chargeEffectsWaitSixTicksAndRequireCurrentShotQi,
                FlameVesselGameTests::unaffordableChargeStopsBeforeEffectsAndCannotFireOnRelease,
                FlameVesselGameTests::flarePlacesMatchingFireAndProtectionCanCancel,
                FlameCombatGameTests::chargedBlastHitsAreaOnceAndProtectsAlliesAndPets,
                FlameCombatGameTests::flameVesselTerrainChoiceKeepsCombatAndUsesIndependentCategory,
                FlameCombatGameTests::chargedBlastCraterHonorsBlockProtectionAndPreservesContainers,
                FlameCombatGameTests::realmTerrainRadiiReachFullFootprintWithoutOldTraversalCap,
                FlameCombatGameTests::nascentFlameInstantlyClearsFullCraterBeyondTickBudgetAndHonorsFiltering,
                FlameCombatGameTests::chargedCraterInstantlyErasesWaterLavaFlowAndWaterloggedBlocks,
                FlameCombatGameTests::chargedBlastCoversCreaturesBehindTerrainAndRespectsExplosionEntityFiltering,
                FlameCombatGameTests::chargedFireballPersistsSizeAndDealsTripleDamageWithoutPlacingFire,
                FlameCombatGameTests::allEightFlamesUseRealmDamageForRealEntityHitsAndContact,
                FlameCombatGameTests::terrainHitsPlaceOnlyTheirMatchingFlameAndDiscardEvenWhenProtected,
                FlameCombatGameTests::shotsRespectAlliesPetsPvPAndInvalidOwners,
                FlameCombatGameTests::chargedProjectileAcceleratesAndRetainsAgeAfterReload,
                FlameCombatGameTests::canceledChargedExplosionAndDamageCauseNoBurnOrTerrainBypass,
                FlameCombatGameTests::entityHitCancellationResistanceAndImmunityCannotIgniteOrPlaceFire,
                FlameImpactGameTests::impactExpansionMatchesActualRealmAndPartialChargeRadius,
                FlameImpactGameTests::impactPhasesKeepDistinctFiniteGeometryWithinRenderBudgets,
                FlameImpactGameTests::impactPacketPreservesTerrainMaterialAndRespectsTerrainChoices,
                FlameImpactGameTests::acceptedBlockImpactSendsOnceBeforeRemovalAndCancelledImpactSendsNothing,
                FlameImpactGameTests::impactPacketsRejectInvalidGeometryAndBoundOversizedVisuals);
    }

    @Test
    void aShotSeenOnAClientPassingAnotherPlayerLeavesTheHitToTheServer() {
        // The level is a ClientLevel, and both shooter and passer are LocalPlayers.
        // canDamageTarget answering true means the client does not rule out a hit on another
        // player and leaves that ruling to the server.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        FlameShotEntity shot = ModEntities.FLAME_SHOT.get().m_20615_(level);
        shot.m_5602_(new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "shooter")));
        assertTrue(shot.canDamageTarget(new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "passer"))));
    }
}
