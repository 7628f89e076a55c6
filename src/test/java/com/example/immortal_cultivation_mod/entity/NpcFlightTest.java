package com.example.immortal_cultivation_mod.entity;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The NPC cultivators' flight and walk: a Golden Core cultivator in the host's level flies up to an
 * invulnerable target out of its reach, paying Qi and turning by limited steps, and lands once the
 * target is gone; its walking control builds speed, turns gradually and stops dead. The stand-in
 * moves no entity by its motion and posts no EntityTickEvent (a mixin's part), so after each server
 * tick the test moves the NPC as the game's travel does (the air slows it, the floor stops it) and
 * posts the event. The first commit's game tests check each part in detail.
 */
class NpcFlightTest {
    private static final StandInLauncher HOST = StandInLauncher.start();
    private static final double FLOOR = 80.0D;

    /**
     * A Golden Core cultivator standing on a stone floor at x in the server's overworld, with 1000 of
     * 1000 Qi and neither spells nor a bag, so that its fight leaves its flight Qi enough.
     */
    private static JindanCultivatorEntity spawn(double x) {
        ServerLevel level = HOST.server.m_129783_();
        for (int dx = -2; dx <= 12; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.m_7731_(new BlockPos((int) x + dx, (int) FLOOR - 1, dz), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        JindanCultivatorEntity npc = ModEntities.JINDAN_CULTIVATOR.get().m_20615_(level);
        npc.m_6034_(x, FLOOR, 0.5D);
        npc.m_6853_(true);
        level.m_7967_(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        profile.m_128405_("MaxQi", 1000);
        profile.m_128405_("Qi", 1000);
        profile.m_128356_("CultivationProgress", 0L);
        profile.m_128365_("Spells", new ListTag());
        profile.m_128365_("Inventory", new ListTag());
        return npc;
    }

    /** One server tick, then the NPC's travel and the tick event after it; the turn it made. */
    private static float tick(JindanCultivatorEntity npc) {
        float yaw = npc.m_146908_();
        HOST.server.m_5705_(() -> true);
        Vec3 motion = npc.m_20184_();
        double y = Math.max(FLOOR, npc.m_20186_() + motion.f_82480_);
        npc.m_6034_(npc.m_20185_() + motion.f_82479_, y, npc.m_20189_() + motion.f_82481_);
        npc.m_6853_(y == FLOOR);
        npc.m_20334_(motion.f_82479_ * 0.91D, y == FLOOR ? 0.0D : motion.f_82480_ * 0.98D, motion.f_82481_ * 0.91D);
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(npc));
        return Math.abs(Mth.m_14177_(npc.m_146908_() - yaw));
    }

    private static int qi(JindanCultivatorEntity npc) {
        return NpcProfile.qi(npc, npc.npcArchetype());
    }

    @Test
    void aGoldenCoreCultivatorFliesUpToItsTargetPayingQiAndLandsWhenItIsGone() {
        JindanCultivatorEntity npc = spawn(16000.5D);
        Zombie target = EntityType.f_20501_.m_20615_(npc.m_9236_());
        target.m_6034_(16008.5D, FLOOR + 12.0D, 0.5D);
        target.m_21557_(true);
        target.m_20331_(true);
        target.m_20242_(true);
        npc.m_9236_().m_7967_(target);
        npc.m_6710_(target);

        tick(npc);
        assertTrue(npc.m_20068_() && !npc.m_20096_(), "it takes off");
        assertEquals(900, qi(npc), "paying its first second of flight");
        for (int t = 0; t < 60; t++) assertTrue(tick(npc) <= 12.001F, "it turns by at most 12 degrees a tick");
        assertTrue(npc.m_20182_().m_82554_(target.m_20182_()) < 4.0D, "it flew up to its target");
        assertEquals(-90.0F, npc.m_146908_(), 0.5F, "facing east, the way it flew");
        assertTrue(qi(npc) < 800, "paying each second");

        target.m_146870_();
        for (int t = 0; t < 200 && !npc.m_20096_(); t++) tick(npc);
        assertTrue(npc.m_20096_(), "with its target gone it glides down to the floor");
        tick(npc);
        assertFalse(npc.m_20068_(), "and walks again");
        int landed = qi(npc);
        for (int t = 0; t < 40; t++) tick(npc);
        assertTrue(qi(npc) > landed, "no longer paying, it regains Qi");
        npc.m_146870_();
    }

    @Test
    void itsWalkBuildsSpeedTurnsGraduallyAndStopsDead() {
        JindanCultivatorEntity npc = spawn(16100.5D);
        MoveControl control = npc.m_21566_();
        float speed = 0.0F;
        for (int t = 0; t < 6; t++) {
            control.m_6849_(npc.m_20185_(), FLOOR, npc.m_20189_() + 8.0D, 1.0D);
            control.m_8126_();
            assertEquals(Math.min(0.3F, speed + 0.06F), npc.m_6113_(), 1.0E-6F, "speed builds by 0.06 a tick");
            speed = npc.m_6113_();
        }
        control.m_6849_(npc.m_20185_() + 8.0D, FLOOR, npc.m_20189_(), 1.0D);
        control.m_8126_();
        assertEquals(-18.0F, npc.m_146908_(), 1.0E-4F, "a right-angle corner turns 18 degrees a tick");
        assertTrue(npc.m_6113_() < 0.1F, "and slows the walk");
        control.m_8126_();
        assertEquals(0.0F, npc.f_20902_, "stopped, it keeps no forward input");
        assertEquals(0.0F, npc.m_6113_(), "nor speed");
        npc.m_146870_();
    }

    @Test
    void theFirstCommitsFlightGameTestsPass() {
        run(NpcFlightGameTests::movementTurnsSmoothlyWithoutChangingStationaryAim,
                NpcFlightGameTests::walkingRampsSpeedAndSlowsForCornersWithoutSlidingAfterStop,
                NpcFlightGameTests::flightAcceleratesAndReversesWithoutVelocitySnaps,
                NpcFlightGameTests::flightArrivesWithoutOrbitingOrRestarting,
                NpcFlightGameTests::idleLandingEasesOutOfClimb,
                NpcFlightGameTests::innateFlightAlwaysEmitsAndFallingDoesNot,
                NpcFlightGameTests::hoveringPaysOncePerSecondAndKeepsCreditAcrossSave,
                NpcFlightGameTests::windFlightPaysAndCannotContinueWithoutQi,
                NpcFlightGameTests::groundedNpcDoesNotHoverOrSpendQi,
                NpcFlightGameTests::combatHoversThenIdleLandsAndAvoidsHotGround);
    }
}
