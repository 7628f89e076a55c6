/*
 * Checks that combat on the HOST's server reaches a client as camera shake, and that a hard hit
 * launches its victim through stone. joinedAt places the shared player and puts a fresh
 * ClientLevel and LocalPlayer into the Minecraft instance. roll posts a ComputeCameraAngles event
 * and reads back the roll, where zero means no shake reached that client. leave clears the client
 * after each test. Ticks come from running the server's task loop once per call. The last three
 * tests hand game-test methods to GameTestRuns.run, and the sect test first puts the sect
 * structure in the registry if it is absent.
 */
package com.example.immortal_cultivation_mod.combat;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.event.VaultProtectionGameTests;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Combat feedback as the clients get it: a hit, a shield block, a landing and a dash on the server
 * reach the near player's client, whose camera shakes; a hard hit launches its victim through the
 * stone behind it on its next tick, which the test starts with the EntityTickEvent the mixin posts
 * in the game. The first commit's game tests check the numbers, the pacing and the guarded sect.
 */
class CombatFeedbackTest {
    /**
     * Started once and shared by every test in the class, so the same player and server carry over
     * between tests; each test therefore works at its own x, from 8100 up to 8500.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** The host's player, well and standing at the place, with a client of its own that has just joined. */
    private static ServerPlayer joinedAt(double x, double z) {
        ServerPlayer player = HOST.player;
        player.m_6034_(x, 80.0D, z);
        // Health goes back to its maximum, so damage from an earlier test on the shared player
        // does not decide whether this test's hit lands.
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        // A new ClientLevel on every call means the client starts with no shake left from a
        // previous join; the dash test relies on this to see zero roll again after rejoining.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer local = new LocalPlayer(level, player.m_36316_());
        local.m_146884_(player.m_20182_());
        // roll reads the shake through these two fields, and leave sets both back to null.
        Minecraft.m_91087_().f_91074_ = local;
        Minecraft.m_91087_().f_91073_ = level;
        return player;
    }

    /** The camera's roll in the client's next frame. */
    private static float roll() {
        // Partial tick, yaw, pitch and roll all start at zero, so any non-zero roll after posting
        // was put there by a listener on the bus.
        var angles = new ViewportEvent.ComputeCameraAngles(Minecraft.m_91087_().f_91063_, new Camera(), 0.0D, 0.0F,
                0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        return angles.getRoll();
    }

    private static Zombie zombieAt(double x, double z) {
        // The zombie is never added to the level; it only serves as the attacker named in the
        // damage source.
        Zombie zombie = EntityType.f_20501_.m_20615_(HOST.server.m_129783_());
        zombie.m_6034_(x, 80.0D, z);
        return zombie;
    }

    @AfterEach
    void leave() {
        // Without this reset, the next test would start with the client this test joined.
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().f_91073_ = null;
    }

    @Test
    void aHitShakesTheCameraOfTheClientNearIt() {
        ServerPlayer player = joinedAt(8100.5D, 0.5D);
        // The zero before the hit shows that the non-zero roll afterwards comes from the hit
        // alone.
        assertEquals(0.0F, roll());
        // The zombie stands two blocks from the player (z -1.5 against 0.5), and the 4-point hit
        // must land for the feedback to be sent.
        assertTrue(player.m_6469_(player.m_269291_().m_269333_(zombieAt(8100.5D, -1.5D)), 4.0F));
        assertNotEquals(0.0F, roll());
    }

    @Test
    void aShieldThatBlocksShakesTheCameraThoughNoDamageGetsThrough() {
        joinedAt(8200.5D, 0.5D);
        ServerPlayer blocker = new ServerPlayer(HOST.server, HOST.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "blocker")) {
            /** The test raises the shield, which no player of the stand-in does. */
            @Override
            public boolean m_21254_() {
                return true;
            }
        };
        // The blocker is one block east of the joined player, close enough for its block to count
        // as near that client.
        blocker.m_6034_(8201.5D, 80.0D, 0.5D);
        blocker.m_6469_(blocker.m_269291_().m_269333_(zombieAt(8201.5D, -1.5D)), 5.0F);
        // Health still at its maximum shows that the block stopped all 5 points, yet the roll
        // below must still be non-zero.
        assertEquals(blocker.m_21233_(), blocker.m_21223_());
        assertNotEquals(0.0F, roll());
    }

    @Test
    void aCreatureLandingAfterAFallShakesTheCameraOnce() {
        joinedAt(8300.5D, 0.5D);
        Cow cow = EntityType.f_20557_.m_20615_(HOST.server.m_129783_());
        cow.m_6034_(8302.5D, 86.0D, 0.5D);
        HOST.server.m_129783_().m_7967_(cow);
        // The cow drops 2 blocks a step through y 86, 84, 82 and 80, and is marked on the ground
        // only at step 3; after each server tick the landing count must be 0 until that step and 1
        // at it.
        for (int drop = 0; drop <= 3; drop++) {
            cow.m_6034_(8302.5D, 86.0D - 2 * drop, 0.5D);
            cow.m_6853_(drop == 3);
            HOST.server.m_5705_(() -> true);
            assertEquals(drop == 3 ? 1 : 0, CombatFeedbackEvents.emittedCount(cow));
        }
        assertNotEquals(0.0F, roll());
        // One more tick while the cow keeps standing must not count a second landing.
        HOST.server.m_5705_(() -> true);
        assertEquals(1, CombatFeedbackEvents.emittedCount(cow), "standing is no second landing");
        // The cow is removed so that it does not stay in the shared level for later tests.
        cow.m_146870_();
    }

    @Test
    void aDashShowsItsStartAndItsStopWhenItsTicksAreOver() {
        ServerPlayer player = joinedAt(8400.5D, 0.5D);
        // The dash is started directly with a +x direction, 0.7F and 18, and the start alone must
        // shake the camera.
        CombatFeedbackEvents.dashStarted(player, new Vec3(1.0D, 0.0D, 0.0D), 0.7F, 18);
        assertNotEquals(0.0F, roll());
        // Moving 6 blocks east and rejoining replaces the client level, so the start's shake is
        // gone and the loop begins from zero roll.
        player.m_6034_(8406.5D, 80.0D, 0.5D);
        joinedAt(8406.5D, 0.5D);
        // The roll is checked before any tick and after ticks 1 through 18, and all of these must
        // be zero; only after the 19th tick must the stop's shake appear.
        for (int tick = 0; tick < 19; tick++) {
            assertEquals(0.0F, roll(), "the stop is not yet due");
            HOST.server.m_5705_(() -> true);
        }
        assertNotEquals(0.0F, roll());
    }

    @Test
    void aHardHitLaunchesItsVictimThroughTheStoneBehindItButNotTheBedrock() {
        // The cow stands at z 2.5 with the stone block at z 3 behind it and the zombie at z 0.5 in
        // front of it. Bedrock is set next to the stone so the test can check that the launch
        // stops at it.
        ServerLevel level = HOST.server.m_129783_();
        Cow cow = EntityType.f_20557_.m_20615_(level);
        cow.m_6034_(8500.5D, 80.0D, 2.5D);
        level.m_7967_(cow);
        BlockPos stone = new BlockPos(8500, 80, 3);
        level.m_46597_(stone, Blocks.f_50069_.m_49966_());
        level.m_46597_(stone.m_7494_(), Blocks.f_50752_.m_49966_());
        // An 8-point hit is used, which is large enough to count as the hard hit that launches the
        // cow.
        assertTrue(cow.m_6469_(cow.m_269291_().m_269333_(zombieAt(8500.5D, 0.5D)), 8.0F));
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(cow));
        HOST.server.m_5705_(() -> true);
        // The velocity component checked here points from the zombie at z 0.5 through the cow
        // toward the stone, and it must exceed 0.3.
        assertTrue(cow.m_20184_().f_82481_ > 0.3D, "pushed away from the zombie");
        // The stone must now be air, while the bedrock next to it must still be bedrock.
        assertTrue(level.m_8055_(stone).m_60795_());
        assertTrue(level.m_8055_(stone.m_7494_()).m_60713_(Blocks.f_50752_));
        cow.m_146870_();
    }

    @Test
    void injuriesFollowTheDamageAndFeedbackComesOnlyFromRealHitsLandingsAndDashes() throws Exception {
        // GameTestRuns.run takes the six CombatFeedbackGameTests methods in turn; it declares
        // Exception, so this test declares it too.
        run(CombatFeedbackGameTests::spellElementsSurviveGenericDamageTypesWithoutLeaking,
                CombatFeedbackGameTests::weakQiFeedbackUsesServerPlayerAndNpcState,
                CombatFeedbackGameTests::severityAndInjuryFlagsFollowRealDamage,
                CombatFeedbackGameTests::confirmedHitsAndBlocksDoNotInventDuplicateImpacts,
                CombatFeedbackGameTests::landingAndDashRequireRealTransitions,
                CombatFeedbackGameTests::landingCraterHonorsWorldRulesAndProtectedMaterials);
    }

    @Test
    void theCameraIsPacedAndHitsLaunchPlayersTooBreakingNoBedrock() throws Exception {
        // This runs one timing game test and three knockback game tests.
        run(CombatFeedbackTimingGameTests::rapidHitsCannotSustainCameraShake,
                CombatKnockbackGameTests::spellsLaunchTargetsAwayFromAttacker,
                CombatKnockbackGameTests::launchedPlayerBreaksContactButNotBedrock,
                CombatKnockbackGameTests::movementWithoutAttackCannotBreakTerrain);
    }

    /** The sect's structure is in the data pack registry, as the game tests expect of the game's data. */
    @Test
    @SuppressWarnings("unchecked")
    void aGuardedSectKeepsItsTerrainFromLandingsAndQiUntilItsLastGuardianDies() throws Exception {
        // The structure registry is reached through GameApi's registry access for the overworld
        // server level.
        Registry<Structure> structures = GameApi.registryAccess(HOST.server.m_129783_()).m_175515_(Registries.f_256944_);
        ResourceLocation id = new ResourceLocation("immortal_cultivation_mod", "small_sect1");
        // An empty Structure is registered only when the id is missing, so running the class again
        // never registers small_sect1 a second time.
        if (structures.m_7745_(id) == null) {
            ((ForgeRegistry<Structure>) structures).register(id, new Structure() { });
        }
        // The four vault-protection game tests then run against the registry as completed above.
        run(VaultProtectionGameTests::heavyLandingCannotExcavateGuardedSect,
                VaultProtectionGameTests::livingGuardianRepairsDefeatAndStopsRealQiParticles,
                VaultProtectionGameTests::queuedQiRechecksRestoredGuardianLock,
                VaultProtectionGameTests::lastGuardianDeathUnlocksButPlacedBlocksStayExempt);
    }
}
