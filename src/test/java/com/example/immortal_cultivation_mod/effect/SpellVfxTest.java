/*
 * Checks that spell visuals reach the client side as the server produces them. Each test places
 * its entities or cast at its own x in the shared overworld, then reads what SpellVfxClient and
 * TemporalSlowflowClient hold. Server ticks drive blades, shields and ice anchors forward, and
 * posted client tick events drive the slow-flow check. A local run helper replays game tests, each
 * in a fresh level, and rethrow wraps the game tests that declare checked exceptions so they fit a
 * Consumer.
 */
package com.example.immortal_cultivation_mod.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;
import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The spells' visuals reach the client as payloads: an outward Qi blade's sections as it flies and
 * as a wall consumes them, the water shield's layers, the native effects and the ice's anchor, and
 * the ribbons, whose time domain holds the particles in it. The first commit's game tests check
 * the shapes, the emitter file, the codecs and the spell projectiles' lifetimes.
 */
class SpellVfxTest {
    /**
     * Shared by all tests; its player is moved and its data changed, then restored where a test
     * needs it back.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked between the
     * level tick events until it succeeds, with each entity's tick event posted before the tick
     * as EntityTickEventMixin posts it in the game.
     */
    @SafeVarargs
    private static void run(Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            // A new level per game test keeps one test's blocks and entities out of the next.
            ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
            GameTestHelper helper = new GameTestHelper(level);
            test.accept(helper);
            // At most 100 ticks. A test that has not succeeded by then fails the assertion below,
            // and a test already marked as succeeded inside accept runs no tick at all.
            for (int tick = 0; tick < 100 && !helper.hasSucceeded(); tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                for (Entity entity : level.m_8583_()) {
                    MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
                }
                // Runs the level's own tick with a supplier that always answers true.
                level.m_8793_(() -> true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            }
            assertTrue(helper.hasSucceeded());
        }
    }

    /**
     * Moves the shared player to x at y 80, z -4 and returns the player's level. The callers use
     * 7500.5, 7600.5, 7700.5 and 7800.5, a hundred blocks apart.
     */
    private static ServerLevel overworld(double x) {
        HOST.player.m_6034_(x, 80.0D, -4.0D);
        return HOST.player.m_284548_();
    }

    /**
     * The key of the overworld, which the Visual records below carry as their first field.
     */
    private static ResourceLocation dimension() {
        return Level.f_46428_.m_135782_();
    }

    @Test
    void aBladeShowsItsSectionsToTheClientsAsItFliesAndAWallConsumingThemClearsIt() {
        ServerLevel level = overworld(7500.5D);
        Zombie npc = EntityType.f_20501_.m_20615_(level);
        npc.m_6034_(7500.5D, 80.0D, 0.5D);
        level.m_7967_(npc);
        Cow target = EntityType.f_20557_.m_20615_(level);
        target.m_6034_(7500.5D, 80.0D, 10.5D);
        level.m_7967_(target);
        // A 7-by-7 wall at z 5 (x 7497 to 7503, y 78 to 84) stands between the zombie at z 0.5 and
        // the cow at z 10.5.
        for (int x = 7497; x <= 7503; x++) {
            for (int y = 78; y <= 84; y++) {
                level.m_46597_(new BlockPos(x, y, 5), Blocks.f_50069_.m_49966_());
            }
        }
        // An NPC's blade cuts terrain where mobs may grief; this one is to meet the wall whole.
        GameRules.BooleanValue griefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        // The rule is off only while the blade is released and is set back to true right after.
        griefing.m_46246_(false, HOST.server);
        // The release must report true; its 0.8 is the same value that allSections is given below.
        assertTrue(WeaponQiSlashEntity.releaseNpc(npc, target, 16.0D, 3.0F, 0.8D, "水", 2, false));
        griefing.m_46246_(true, HOST.server);
        // The slash is looked for within 3 blocks of the zombie's box; get(0) throws if none was
        // spawned.
        WeaponQiSlashEntity slash = level.m_45976_(WeaponQiSlashEntity.class, npc.m_20191_().m_82400_(3.0D)).get(0);
        // One tick lets the blade's payload reach the client's list before it is read.
        HOST.server.m_5705_(() -> true);
        HigherWeaponPayloads.SkillEffect shown = SpellVfxClient.blades().stream()
                .filter(effect -> effect.id() == slash.m_19879_()).findFirst().orElseThrow();
        assertEquals(ExternalQiVfxShape.allSections(0.8D), shown.mask(), "every section flies");
        assertEquals(slash.m_20182_(), shown.to(), "where the blade is now");
        assertEquals(0x91E9FF, shown.color(), "the water element's colour");

        float health = target.m_21223_();
        // Ten more ticks carry the blade into the wall at z 5.
        for (int tick = 0; tick < 10; tick++) HOST.server.m_5705_(() -> true);
        assertTrue(slash.m_213877_(), "the wall consumed every section");
        assertTrue(SpellVfxClient.blades().stream().noneMatch(effect -> effect.id() == slash.m_19879_()),
                "and its clients cleared it");
        assertEquals(health, target.m_21223_(), "nothing went through the wall");
        npc.m_146870_();
        target.m_146870_();
    }

    @Test
    void aWaterShieldShowsItsLayersOnItsHolderUntilAHitBreaksIt() {
        ServerLevel level = overworld(7600.5D);
        Pig pig = EntityType.f_20510_.m_20615_(level);
        pig.m_6034_(7600.5D, 80.0D, 0.5D);
        level.m_7967_(pig);
        // Two activations give two layers, which the Visual records as a stack of 2 with a
        // lifetime of 600.
        DielangShield.activateNext(pig);
        DielangShield.activateNext(pig);
        assertTrue(SpellVfxClient.visuals().contains(new SpellVfxPayloads.Visual(dimension(),
                SpellVfxPayloads.Kind.WATER_SHIELD, pig.m_19879_(), pig.m_20182_(), 2, 600)), "two layers shown");

        float health = pig.m_21223_();
        // A hit of 20 against the 36 held by two layers: the pig loses nothing and 36 - 20 = 16
        // remains.
        pig.m_6469_(level.m_269111_().m_269425_(), 20.0F);
        assertEquals(health, pig.m_21223_(), "the 36 of two layers take the hit");
        assertEquals(16.0F, DielangShield.remaining(pig));
        // Zeroed before the second hit, which must reach the shield.
        pig.f_19802_ = 0;
        pig.m_6469_(level.m_269111_().m_269425_(), 20.0F);
        // A second hit of 20 against the 16 left lets 4 through, so health drops by 4 and the
        // shield is used up.
        assertEquals(health - 4.0F, pig.m_21223_(), 0.001F, "what breaks through");
        assertTrue(SpellVfxClient.visuals().stream().noneMatch(visual -> visual.entityId() == pig.m_19879_()),
                "the broken shield is gone from the clients");
        pig.m_146870_();
    }

    @Test
    void nativeEffectsStartAndStopOnTheClientsAndTheIceGoesAfterItsTime() {
        ServerLevel level = overworld(7700.5D);
        BlockPos ground = new BlockPos(7700, 80, 0);
        // The puddle's visual has entity id -1, its centre at 7700.5, 80, 0.5, a stack of 1 and a
        // lifetime of 1200.
        NativeSpellEffects.puddle(level, 7700.5D, 80, 0.5D);
        // An explosion of strength 4.0 shows as LINGBENG with a stack of 4 and a lifetime of 20.
        NativeSpellEffects.lingbengExplosion(level, new Vec3(7702.0D, 81.0D, 0.0D), 4.0F);
        assertTrue(SpellVfxClient.visuals().contains(new SpellVfxPayloads.Visual(dimension(),
                SpellVfxPayloads.Kind.PUDDLE, -1, new Vec3(7700.5D, 80.0D, 0.5D), 1, 1200)));
        assertTrue(SpellVfxClient.visuals().stream().anyMatch(visual -> visual.kind() == SpellVfxPayloads.Kind.LINGBENG
                && visual.stack() == 4 && visual.lifetime() == 20));
        // The puddle is removed by the block position ground (7700, 80, 0), which holds its
        // centre.
        NativeSpellEffects.removePuddle(level, ground);
        assertTrue(SpellVfxClient.visuals().stream().noneMatch(visual -> visual.kind() == SpellVfxPayloads.Kind.PUDDLE));

        NativeSpellEffects.iceImpact(level, 7700.5D, 81.0D, 0.5D);
        AABB around = new AABB(ground).m_82400_(2.0D);
        assertEquals(1, level.m_45976_(IceFxAnchorEntity.class, around).size());
        // One tick more than the 30 the message names, so the anchor's time has passed.
        for (int tick = 0; tick < 31; tick++) HOST.server.m_5705_(() -> true);
        assertTrue(level.m_45976_(IceFxAnchorEntity.class, around).isEmpty(), "gone after 30 ticks");
    }

    @Test
    void aTimeDomainReachesTheClientsAroundAndHoldsTheParticlesInItWhileItLasts() {
        Minecraft client = Minecraft.m_91087_();
        // The client gets its own overworld level; it is cleared in finally so other tests see no
        // client level.
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        client.f_91073_ = clientLevel;
        // The player's data is saved here and restored in finally, since the cast below needs a
        // high level and Qi.
        ModAttachments.CultivationData before = ModAttachments.getData(HOST.player);
        try {
            overworld(7800.5D);
            ModAttachments.setData(HOST.player, before.withCultivationLevel("金丹后期").withQi(100_000));
            // The first cast opens the domain; casting the same spell again at the end closes it.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("shixu_chiliu"));
            assertEquals(1, SpellVfxClient.ribbons().stream().filter(ribbon -> ribbon.spell().equals("shixu_chiliu")).count());
            // The inside particle is at x 7810, about 10 blocks from the player at 7800.5; the
            // outside one is at 7840, about 40 blocks away.
            Particle inside = new EndRodParticle.Provider(null).m_6966_(null, clientLevel, 7810.0D, 80.0D, 0.5D, 0, 0, 0);
            Particle outside = new EndRodParticle.Provider(null).m_6966_(null, clientLevel, 7840.0D, 80.0D, 0.5D, 0, 0, 0);
            int held = 0;
            // Each check falls between the START and END of one client tick. Of 20 ticks, 19 delay
            // the inside particle, and the outside one is never delayed.
            for (int tick = 0; tick < 20; tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                held += TemporalSlowflowClient.shouldDelayParticle(inside) ? 1 : 0;
                assertFalse(TemporalSlowflowClient.shouldDelayParticle(outside));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
            assertEquals(19, held, "a particle in the domain moves one tick in twenty");

            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("shixu_chiliu"));
            assertTrue(SpellVfxClient.ribbons().isEmpty(), "the domain is over on the clients when it ends");
            // One START tick after the domain ends is enough for the inside particle to flow
            // freely again.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            assertFalse(TemporalSlowflowClient.shouldDelayParticle(inside));
        } finally {
            ModAttachments.setData(HOST.player, before);
            client.f_91073_ = null;
        }
    }

    @Test
    void impactShapesStayAtTheContactAndMassiveStagesWaitTheirTurn() {
        // Played through the local run helper, each game test in a fresh level.
        run(CombatImpactGameTests::impactRemainsAtContactAndEnergyTravelsBehindTarget,
                CombatImpactGameTests::massiveImpactStagesWaitForFlashThenShockwave);
    }

    @Test
    void bladeSectionsEmittersPacketsAndNativeEffectsAreAsTheGameTestsSay() {
        // The two emitter-file tests declare Exception, so they are wrapped by rethrow; the rest
        // fit the Consumer directly.
        run(NativeSpellVfxGameTests::qiParticlesMapOneToOneToVisibleFragments,
                NativeSpellVfxGameTests::externalQiGeometryAndPacketStayAtConfirmedHitPath,
                NativeSpellVfxGameTests::externalQiStillDamagesOnceAndStopsAtWalls,
                helper -> rethrow(() -> NativeSpellVfxGameTests.authoredEmitterScaleAndTimingSurviveConversion(helper)),
                helper -> rethrow(() -> NativeSpellVfxGameTests.nativeEmitterShapesMatchAuthoredVolumes(helper)),
                NativeSpellVfxGameTests::visualPacketsPreserveAnchorsAndRemoval,
                NativeSpellVfxGameTests::nativeVisualsPreserveShieldAndCleanUpIce);
    }

    @Test
    void ribbonsStayBoundedAndSpellProjectilesExpireAsTheGameTestsSay() {
        // The ribbon and spell-projectile game tests, each in a fresh level through the local run
        // helper.
        run(SpellRibbonGameTests::meditationStaysCompactAcrossLongSessions,
                SpellRibbonGameTests::missedSpellProjectileExpiresThroughTickEvent,
                SpellRibbonGameTests::waitingOrbDeadlineSurvivesReload,
                SpellRibbonGameTests::lightBallIsRoundAndWindImpactEnds,
                SpellRibbonGameTests::visualPacketRetainsDimensionAnchorAndShieldRadius,
                SpellRibbonGameTests::detailedSpellSurfacesAndSparksStayFinite);
    }

    /** A game test that reads the emitter file, which may throw. */
    private interface Reading {
        /**
         * May throw any Exception, which is why a Consumer cannot take it directly.
         */
        void run() throws Exception;
    }

    /**
     * Any exception, checked or not, is wrapped in an IllegalStateException with the original as
     * its cause, so the game test fails with that trace kept.
     */
    private static void rethrow(Reading reading) {
        try {
            reading.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
