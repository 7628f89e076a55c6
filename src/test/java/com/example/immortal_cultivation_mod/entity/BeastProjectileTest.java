/*
 * Drives beast attacks through a live booted server. Each test spawns beasts and cows at its own
 * far x, from 9000 to 9500, so one scene's shots and bursts stay clear of the next. The beast is
 * given a target, the server is ticked, and the test then reads health, fire and motion off what
 * was hit. spawn, cow and shootAt build every scene. HOST is one launcher the whole class shares,
 * so a test that changes a world rule or the player's breaking choices restores them in a finally
 * block.
 */
package com.example.immortal_cultivation_mod.entity;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.physics.DragonLookGameTests;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The beasts' shots in the booted level: each beast, given a target, shoots what its code gives it
 * and the server's ticks fly it; the first commit's game tests check the dragon's look.
 */
class BeastProjectileTest {
    /**
     * One booted server and player used by every test in the class. Nothing here resets the level
     * between tests, which is why each scene sits at its own x and each test discards what it
     * spawned.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static void tick(int ticks) {
        // Each pass calls the server once with a condition that is always true, so tick(55) means
        // 55 passes. That is the span the tests give a shot to fly and land.
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    /**
     * Builds a mob of the given type in the overworld, places it, calls m_21557_(true) on it and
     * adds it to the level. It returns the same mob so callers can configure it further.
     */
    private static <T extends Mob> T spawn(EntityType<T> type, double x, double y, double z) {
        ServerLevel level = HOST.server.m_129783_();
        T mob = type.m_20615_(level);
        mob.m_6034_(x, y, z);
        mob.m_21557_(true);
        level.m_7967_(mob);
        return mob;
    }

    /** A cow that stands still and can take a beast's blow. */
    private static Cow cow(double x, double y, double z) {
        // A cow never fights back, so any health it loses comes from the shot under test.
        Cow cow = spawn(EntityType.f_20557_, x, y, z);
        // The attribute is set before the current value so that value can reach 1000. Every
        // assertion reads damage as 1000 minus what remains.
        cow.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        cow.m_21153_(1000.0F);
        return cow;
    }

    /** The beast shoots at the target until its shots have flown. */
    private static void shootAt(Mob beast, LivingEntity target, int ticks) {
        // Setting the target is all that starts the attack: nothing here aims or fires by hand, so
        // the test checks the shot the beast picks for itself.
        beast.m_6710_(target);
        tick(ticks);
        // Clearing the target afterwards matters where one beast is reused. wallBrokenByFireball
        // shoots the same lizard three times, and each call starts with a beast that has no
        // target.
        beast.m_6710_(null);
    }

    private static void discard(Entity... entities) {
        for (Entity entity : entities) entity.m_146870_();
    }

    @Test
    void theDragonsScaleAndTheLizardsFireballBurnWhatTheyHit() {
        // The dragon shoots along z at a cow 25 blocks ahead and 2 blocks higher. 1000 - 720 = 280
        // is one scale, so no second scale may land within the 55 ticks.
        CrimsonSkyFlameFloodDragonEntity dragon = spawn(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), 9000.5D, 80.0D, 0.5D);
        Cow target = cow(9000.5D, 82.0D, 25.5D);
        shootAt(dragon, target, 55);
        assertEquals(720.0F, target.m_21223_(), 0.01F, "one scale, 280 damage");
        assertTrue(target.m_6060_(), "and six seconds of fire");

        CrimsonScaleFlameLizardEntity lizard = spawn(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), 9020.5D, 80.0D, 0.5D);
        // hit stands 8 blocks ahead of the lizard. near is one block over in both x and z, about
        // 1.41 blocks from hit, and far is 4 blocks along x, past the 2.6-block reach the message
        // names.
        Cow hit = cow(9020.5D, 80.0D, 8.5D);
        Cow near = cow(9021.5D, 80.0D, 9.5D);
        Cow far = cow(9024.5D, 80.0D, 8.5D);
        shootAt(lizard, hit, 65);
        float hitLoss = 1000.0F - hit.m_21223_();
        float nearLoss = 1000.0F - near.m_21223_();
        assertTrue(hitLoss > 75.0F && hitLoss <= 150.0F, "the burst is strongest where it bursts: " + hitLoss);
        assertTrue(nearLoss >= 37.5F && nearLoss < hitLoss, "and falls off with distance: " + nearLoss);
        assertEquals(1000.0F, far.m_21223_(), "none beyond 2.6 blocks");
        assertTrue(hit.m_6060_() && near.m_6060_());
        discard(dragon, target, lizard, hit, near, far);
    }

    @Test
    void theBestiarysShotsPushOrBurnAndTheFirePatchHurtsOthersEachSecond() {
        double x = 9040.5D;
        // Three bestiary beasts, each 20 blocks further along x (9040.5, 9060.5, 9080.5), so one
        // beast's shot never reaches the next beast's cow.
        for (var type : new EntityType<?>[] {ModEntities.WIND_FEATHER_CLIFF_DEER.get(),
                ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), ModEntities.EMBER_FEATHER_FIRE_OWL.get()}) {
            // The cast is unchecked. If a type made some other class, the assignment to
            // CultivationBestiaryBeastEntity would throw ClassCastException here.
            CultivationBestiaryBeastEntity beast = spawn((EntityType<CultivationBestiaryBeastEntity>) type, x, 80.0D, 0.5D);
            Cow target = cow(x, 80.0D, 8.5D);
            shootAt(beast, target, 55);
            // All three deal 6 whatever their shot (1000 - 6 = 994). The kind only changes the
            // side effect checked next.
            assertEquals(994.0F, target.m_21223_(), 0.01F, "its attack damage, 6: " + beast.kind());
            // Deer and tortoise shots must push the cow onward, checked on the motion component
            // along the line the shot flew. Any other kind, here only the owl, must set it
            // burning.
            switch (beast.kind()) {
                case WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE ->
                        assertTrue(target.m_20184_().f_82481_ > 0.25D, "pushed on along the shot");
                default -> assertTrue(target.m_6060_(), "set on fire");
            }
            discard(beast, target);
            x += 20.0D;
        }

        ServerLevel level = HOST.server.m_129783_();
        CultivationBestiaryBeastEntity owl = spawn(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), 9100.5D, 80.0D, 0.5D);
        CultivationBestiaryBeastEntity deer = spawn(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), 9100.5D, 80.0D, 1.0D);
        Cow cow = cow(9101.0D, 80.0D, 0.5D);
        // The owl is set to 100 so that any loss from its own patch would show.
        owl.m_21153_(100.0F);
        // The patch is built and configured by hand, not shot. configure takes the owner, 20, 60
        // and 1.35: the cow loses 20 each second, and the patch is gone after 60 ticks, the three
        // seconds the last check names.
        CultivationBeastFirePatchEntity patch = ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get().m_20615_(level);
        patch.m_6034_(9100.5D, 80.0D, 0.5D);
        patch.configure(owl, 20.0F, 60, 1.35D);
        level.m_7967_(patch);
        // 21, 20 and 20 ticks add up to 61, one past the patch's 60, so each check falls just
        // after a whole second: 1000 - 20 = 980, then 960.
        tick(21);
        assertEquals(980.0F, cow.m_21223_(), 0.01F, "20 damage at the first second");
        tick(20);
        assertEquals(960.0F, cow.m_21223_(), 0.01F, "and again at the next");
        // The owl, as owner, and the deer, as another bestiary beast, stand within half a block of
        // the patch just as the cow does, yet both keep their health.
        assertEquals(100.0F, owl.m_21223_(), "never its owner");
        assertEquals(90.0F, deer.m_21223_(), "nor a beast of the bestiary");
        tick(20);
        assertTrue(patch.m_213877_(), "gone after three seconds");
        discard(owl, deer, cow);
    }

    @Test
    void theKongmingCrystalDazesWhomItHitsAndSplashesThoseBeside() {
        // The crystal is aimed at hit. beside stands one block along +x from it, and the cow one
        // block along -x.
        KongmingBeetleEntity beetle = spawn(ModEntities.KONGMING_BEETLE.get(), 9200.5D, 80.0D, 0.5D);
        LianqiCultivatorEntity hit = spawn(ModEntities.LIANQI_CULTIVATOR.get(), 9200.5D, 80.0D, 8.5D);
        LianqiCultivatorEntity beside = spawn(ModEntities.LIANQI_CULTIVATOR.get(), 9201.5D, 80.0D, 8.5D);
        Cow cow = cow(9199.5D, 80.0D, 8.5D);
        // The cultivators get the same 1000 baseline as the cows, so the blow and the splash are
        // measured alike.
        for (LivingEntity npc : new LivingEntity[] {hit, beside}) {
            npc.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
            npc.m_21153_(1000.0F);
        }
        shootAt(beetle, hit, 55);
        float hitLoss = 1000.0F - hit.m_21223_();
        float besideLoss = 1000.0F - beside.m_21223_();
        // The cultivators' own defence takes the same small share of both.
        assertTrue(hitLoss > 80.0F && hitLoss <= 85.0F, "85 to the one it hits: " + hitLoss);
        // The ratio cancels the defence share: whatever fraction both losses keep, 85 / 55 is
        // about 1.545. If beside had also taken 85, the ratio would be 1.
        assertEquals(85.0F / 55.0F, hitLoss / besideLoss, 0.001F, "55 splash beside, not on the one hit");
        assertTrue(hit.m_21023_(ModEffects.DAZE.get()), "dazed");
        // The cow, one block from hit, is as close as beside yet loses nothing.
        assertEquals(1000.0F, cow.m_21223_(), "no beast is a crystal's mark");
        discard(beetle, hit, beside, cow);
    }

    @Test
    void theFoxfireHomesOntoItsTargetAndTheFoxTurnsOnIt() {
        PhantomVeilFoxEntity fox = spawn(ModEntities.PHANTOM_VEIL_FOX.get(), 9300.5D, 80.0D, 0.5D);
        Cow cow = cow(9300.5D, 80.0D, 12.5D);
        ServerLevel level = HOST.server.m_129783_();
        // The foxfire is made and configured by hand, with the fox as its maker and the cow as its
        // mark, instead of being fired by the fox.
        PhantomFoxfireProjectileEntity foxfire = new PhantomFoxfireProjectileEntity(level, fox);
        foxfire.configure(cow, java.util.UUID.randomUUID(), 0);
        // Shot off to the side: only its homing brings it onto the cow.
        foxfire.m_20256_(new Vec3(0.6D, 0.0D, 0.6D));
        level.m_7967_(foxfire);
        tick(8);
        assertTrue(foxfire.m_20185_() < 9304.0D, "the foxfire turns toward the cow: " + foxfire.m_20182_());
        tick(30);
        assertTrue(foxfire.m_213877_(), "and lands");
        assertEquals(820.0F, cow.m_21223_(), 0.01F, "180 from a Nascent Soul fox");
        // The fox was never given a target in this test, so its turning on the cow comes only from
        // the foxfire's hit. 1000 - 820 = 180 is that hit.
        assertTrue(fox.m_5448_() == cow, "the fox turns on what its foxfire hit");
        discard(fox, cow);
    }

    @Test
    void beastsBreakBlocksOnlyWhereMobGriefingAndTheTerrainSettingsAllow() {
        ServerLevel level = HOST.server.m_129783_();
        // The server's shared mob-griefing rule. Changing it changes it for the whole server,
        // hence the restore in finally.
        GameRules.BooleanValue griefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        CrimsonScaleFlameLizardEntity lizard = spawn(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), 9400.5D, 80.0D, 0.5D);
        Cow cow = cow(9400.5D, 80.0D, 20.5D);
        try {
            // Three shots at the same rebuilt wall. With the rule off nothing breaks. With it on
            // but COMPANIONS sent, nothing breaks either. With 0 sent, more than 24 blocks break.
            griefing.m_46246_(false, HOST.server);
            assertEquals(0, wallBrokenByFireball(lizard, cow, 9400), "no mob griefing, no breaking");
            griefing.m_46246_(true, HOST.server);
            // Tags the lizard with the host player's UUID under icmUndeadOwner, so the player
            // counts as its master and the player's breaking choices govern it.
            lizard.getPersistentData().m_128362_("icmUndeadOwner", HOST.player.m_20148_());
            // A set bit turns that category's breaking off. Sending 0 turns none off.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(
                    BlockBreakingSettings.Category.COMPANIONS.bit()));
            assertEquals(0, wallBrokenByFireball(lizard, cow, 9400), "its master keeps companions from breaking");
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(0));
            assertTrue(wallBrokenByFireball(lizard, cow, 9400) > 24, "a Golden Core burst breaks far more than its base");
        } finally {
            // Restores the rule and the player's choices even if an assertion failed, since both
            // outlive this test on the shared server.
            griefing.m_46246_(true, HOST.server);
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(0));
            discard(lizard, cow);
        }
    }

    /** The lizard spits at a cow behind a stone wall; the wall's blocks gone after the burst. */
    private static int wallBrokenByFireball(CrimsonScaleFlameLizardEntity lizard, Cow cow, int x) {
        ServerLevel level = HOST.server.m_129783_();
        // The box runs from corner to corner + (8, 8, 4). It sits across z 8 to 12, between the
        // lizard at z 0.5 and the cow at z 20.5, and spans the height both stand at.
        BlockPos corner = new BlockPos(x - 4, 77, 8);
        for (BlockPos pos : BlockPos.m_121940_(corner, corner.m_7918_(8, 8, 4))) {
            // Refilling the whole box on each call undoes the previous call's holes, so each count
            // covers one call's shots alone.
            level.m_46597_(pos, Blocks.f_50069_.m_49966_());
        }
        shootAt(lizard, cow, 65);
        tick(5);
        int air = 0;
        for (BlockPos pos : BlockPos.m_121940_(corner, corner.m_7918_(8, 8, 4))) {
            // Every position was just filled, so each air block counted is one the shots broke.
            if (level.m_8055_(pos).m_60795_()) air++;
        }
        return air;
    }

    @Test
    void aShotAtABonePartHurtsItsBeast() {
        ServerLevel level = HOST.server.m_129783_();
        CrimsonSkyFlameFloodDragonEntity dragon = spawn(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), 9500.5D, 80.0D, 0.5D);
        // One tick passes before the head's box is read, so it is read after the server has run
        // the dragon once.
        tick(1);
        float health = dragon.m_21223_();
        Vec3 head = dragon.getParts()[0].m_20191_().m_82399_();
        // The head must reach more than half a block past the body's box along the shot's axis. A
        // shot coming back along that axis from 5 blocks out then meets the head before the body.
        assertTrue(head.f_82481_ > dragon.m_20191_().f_82293_ + 0.5D, "the head stands clear of the body");

        PhantomVeilFoxEntity fox = spawn(ModEntities.PHANTOM_VEIL_FOX.get(), 9500.5D, head.f_82480_, 12.5D);
        PhantomFoxfireProjectileEntity foxfire = new PhantomFoxfireProjectileEntity(level, fox);
        // Placed 5 blocks out from the head's centre and sent back at 0.85 per tick, it closes the
        // gap in about 6 of the 10 ticks.
        foxfire.m_6034_(head.f_82479_, head.f_82480_, head.f_82481_ + 5.0D);
        foxfire.m_20256_(new Vec3(0.0D, 0.0D, -0.85D));
        level.m_7967_(foxfire);
        tick(10);
        assertTrue(foxfire.m_213877_(), "the foxfire ends on the head");
        // A hit on a part counts against the dragon itself: its health drops by the foxfire's 180.
        assertEquals(health - 180.0F, dragon.m_21223_(), 0.01F, "and the dragon takes its blow");

        CultivationBeastProjectileEntity feather = ModEntities.CULTIVATION_BEAST_PROJECTILE.get().m_20615_(level);
        // A bestiary projectile of kind WIND_FEATHER with 50 damage and the fox as owner, sent the
        // same way at 1 per tick.
        feather.configure(fox, CultivationBeastProjectileEntity.Kind.WIND_FEATHER, 50.0F);
        feather.m_6034_(head.f_82479_, head.f_82480_, head.f_82481_ + 5.0D);
        feather.m_20256_(new Vec3(0.0D, 0.0D, -1.0D));
        level.m_7967_(feather);
        // f_19802_ is zeroed before the feather lands. The check after it expects both blows to
        // count: 180 + 50 = 230.
        dragon.f_19802_ = 0;
        tick(10);
        assertTrue(feather.m_213877_());
        assertEquals(health - 230.0F, dragon.m_21223_(), 0.01F, "a beast's feather on the head hurts the dragon too");
        assertFalse(dragon.m_21224_());
        discard(dragon, fox);
    }

    @Test
    void theDragonTurnsItsHeadTowardItsLookWithinItsLimits() {
        run(DragonLookGameTests::verticalLookEasesAndReturnsToRest, DragonLookGameTests::lookingMovesHeadAndJawHitboxes);
    }
}
