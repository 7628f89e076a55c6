/*
 * Spells are cast along a client's path, either a cast payload sent through
 * PacketDistributor.sendToServer or key presses through KeyPresses.press. The server is then
 * advanced in seconds of 20 ticks by ticks(), and the tests check the caster's Qi and effects and
 * the movement speed of nearby zombies. Every direct test shares the HOST player, and caster()
 * rewrites its position, realm and Qi so each test starts from a chosen realm. Tests end either by
 * posting a PlayerLoggedOutEvent, which ends realm pressure, or by undoing their changes in a
 * finally.
 */
package com.example.immortal_cultivation_mod.spell;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.CultivationKeys;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Spells cast as a client casts them, by payload, and sustained by the server's ticks: realm
 * pressure and the time domain.
 */
class SpellCastingTest {
    /**
     * Shared by every direct test below, so the player's realm, Qi and effects persist between
     * them unless reset.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Rewrites only realm and Qi, keeping other data such as known spells. The realm therefore
     * decides which spells the server accepts, and the Qi is the base for each cost check.
     */
    private static ServerPlayer caster(double x, String level, int qi) {
        ServerPlayer player = HOST.player;
        player.m_6034_(x, 80.0D, 0.5D);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel(level).withQi(qi));
        return player;
    }

    /**
     * Spawns a zombie at the caster's height and z, so its distance from the caster is just the
     * difference in x.
     */
    private static Zombie zombie(ServerLevel level, double x) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(x, 80.0D, 0.5D);
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * One iteration runs one server tick; twenty make the second over which sustained spells
     * charge Qi again.
     */
    private static void ticks(int count) {
        for (int tick = 0; tick < count; tick++) HOST.server.m_5705_(() -> true);
    }

    /**
     * Reads Qi from the attached data, where every cast and per-second charge is recorded.
     */
    private static int qi(ServerPlayer player) {
        return ModAttachments.getData(player).qi();
    }

    @Test
    void pressureReachesExactlyItsRadiusSparesHigherRealmsAndHoldsTheRain() {
        // Five realm-pressure game tests run as one case: radius, cost per stage, higher realms
        // and the held rain.
        run(RealmPressureGameTests::pressureGrowsWithEveryStageAndCostsTwoPercent,
                RealmPressureGameTests::pressureUsesExactRadiusAndRespectsHigherRealms,
                RealmPressureGameTests::pressureTogglePaysOnceAndTimedPressureExpires,
                RealmPressureGameTests::rainCeilingKeepsWeatherOutsideThePressureDome,
                RealmPressureGameTests::rainIsHeldThenFallsWhenPressureReleases);
    }

    @Test
    void theKeysCastTheChosenKnownSpellsAndTheServerRefusesOneItDoesNotKnow() {
        // Late Golden Core with 100 000 Qi, the realm at which the time domain is known.
        ServerPlayer player = caster(7700.5D, "金丹后期", 100_000);
        // Cleared first, so the refusal check below reads this flag and not one left over from an
        // earlier cast.
        player.m_150110_().f_35936_ = false;
        // The client's data holds wind riding, which the server's data does not.
        ClientData.update(player.m_20148_(), ModAttachments.getData(player).withKnownSpells(List.of("yufeng_jue")));
        // The client cycles through its own list, which includes wind riding, and casts it. The
        // server's data lacks the spell, so it refuses: the flag stays false and no Qi is spent.
        press(CultivationKeys.NEXT_SPELL, CultivationKeys.CAST_SPELL);
        assertFalse(player.m_150110_().f_35936_, "wind riding is refused");
        assertEquals(100_000, qi(player));
        // Each further press moves one place in the client's cycle. For this player the order runs
        // wind riding, then the time domain, then realm pressure.
        press(CultivationKeys.NEXT_SPELL, CultivationKeys.CAST_SPELL);
        assertTrue(player.m_21023_(ModEffects.SHIXU_CHILIU.get()), "the time domain, known at late Golden Core");
        press(CultivationKeys.NEXT_SPELL, CultivationKeys.CAST_SPELL);
        assertTrue(player.m_21023_(ModEffects.WEIYA.get()), "then realm pressure");
        // Logging out ends the sustained effects, so the next test starts without them.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Test
    void aReturningPlayersLearntSpellIsOfferedByTheSpellKeyRightAfterLogin() {
        ServerPlayer player = caster(7800.5D, "金丹后期", 1000);
        ModAttachments.setData(player, ModAttachments.getData(player).withKnownSpells(List.of("bijie_shu")));
        // The client is given a default copy, so bijie_shu can only reach it through what the
        // login sends.
        ClientData.update(player.m_20148_(), ModAttachments.CultivationData.createDefault()); // a new client's copy
        List<String> offered = new ArrayList<>();
        Minecraft client = Minecraft.m_91087_();
        // This client player records the translation key of every message it would show. A press
        // of NEXT_SPELL therefore leaves behind the key of the spell offered.
        client.f_91074_ = new LocalPlayer(player.m_284548_(), player.m_36316_()) {
            @Override
            public void m_5661_(Component message, boolean actionBar) {
                offered.add(((TranslatableContents) message.m_214077_()).m_237508_());
            }
        };
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            // Up to eight presses, stopping as soon as bijie_shu is offered. The bound keeps a
            // missing spell from looping forever, and the assertion prints every key offered.
            for (int i = 0; i < 8 && !offered.contains("spell.immortal_cultivation_mod.bijie_shu"); i++) {
                press(CultivationKeys.NEXT_SPELL);
            }
            assertTrue(offered.contains("spell.immortal_cultivation_mod.bijie_shu"), offered.toString());
        } finally {
            client.f_91074_ = null;
            // Known spells are emptied so the shared player does not keep bijie_shu into later
            // tests.
            ModAttachments.setData(player, ModAttachments.getData(player).withKnownSpells(List.of()));
        }
    }

    @Test
    void realmPressureSlowsAndPinsWeakerBeingsInItsFieldForQiEachSecond() {
        ServerPlayer player = caster(7500.5D, "凡人", 1000);
        Zombie near = zombie(player.m_284548_(), 7505.5D);
        Zombie far = zombie(player.m_284548_(), 7520.5D);
        // The zombie's base movement speed is recorded so it can be compared once the slow is
        // applied and again once it is lifted.
        double speed = near.m_21133_(Attributes.f_22279_);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("weiya"));
        assertFalse(player.m_21023_(ModEffects.WEIYA.get()), "a mortal has no pressure");

        // Same spot, now at early Qi Refining. The zombies stay where they are: near 5 blocks
        // away, far 20.
        caster(7500.5D, "练气前期", 1000);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("weiya"));
        assertEquals(998, qi(player), "2% of early Qi Refining's 100 Qi");
        assertTrue(near.m_21023_(ModEffects.WEIYA_SUPPRESSED.get()), "5 blocks off, in the 12-block field");
        assertFalse(far.m_21023_(ModEffects.WEIYA_SUPPRESSED.get()), "20 blocks off");
        assertEquals(speed * 0.5D, near.m_21133_(Attributes.f_22279_), 1.0E-9, "slowed");
        // The zombie is given an upward motion of 0.42. After a second its vertical motion must be
        // exactly 0, so the field cancels the jump rather than merely damping it.
        near.m_20334_(0.0D, 0.42D, 0.0D);
        ticks(20);
        assertEquals(0.0D, near.m_20184_().f_82480_, "pinned: its jump is taken");
        // 998 − 2 = 996: after the cast's own payment, the second-long tick charges the same 2
        // again.
        assertEquals(996, qi(player), "and a second's more");

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertFalse(player.m_21023_(ModEffects.WEIYA.get()), "logging out ends it");
        // The zombie's speed is checked only after a further second of ticks, so the slow may be
        // lifted on a server tick rather than at the logout itself.
        ticks(20);
        assertEquals(speed, near.m_21133_(Attributes.f_22279_), 1.0E-9, "the being is free a second later");
        near.m_146870_();
        far.m_146870_();
    }

    @Test
    void theTimeDomainNeedsLateGoldenCoreHoldsEnemiesAndTheirShotsAndEndsWithItsQi() {
        // Middle Golden Core: the level just below late Golden Core, which the domain needs.
        ServerPlayer player = caster(7600.5D, "金丹中期", 100_000);
        ServerLevel level = player.m_284548_();
        Zombie near = zombie(level, 7620.5D);
        Zombie far = zombie(level, 7640.5D);
        // The snowball is owned by the near zombie and given a velocity of 1.5 in −x, toward the
        // caster.
        Snowball shot = new Snowball(level, near);
        shot.m_6034_(7610.5D, 81.0D, 0.5D);
        shot.m_20256_(new Vec3(-1.5D, 0.0D, 0.0D));
        level.m_7967_(shot);
        double walk = player.m_21133_(Attributes.f_22279_);
        double speed = near.m_21133_(Attributes.f_22279_);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("shixu_chiliu"));
        assertFalse(player.m_21023_(ModEffects.SHIXU_CHILIU.get()), "refused below late Golden Core");
        assertEquals(100_000, qi(player));

        caster(7600.5D, "金丹后期", 100_000);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("shixu_chiliu"));
        // 100 000 − 500 = 99 500: the first second is paid on cast, and 99 000 follows after
        // twenty ticks.
        assertEquals(99_500, qi(player));
        assertEquals(walk * 3.0D, player.m_21133_(Attributes.f_22279_), 1.0E-9, "the caster is three times as fast");
        // Together with the far zombie's unchanged speed, this places the domain's reach between
        // 20 and 40 blocks.
        assertEquals(speed * 0.05D, near.m_21133_(Attributes.f_22279_), 1.0E-9, "an enemy 20 blocks off keeps 5%");
        assertEquals(speed, far.m_21133_(Attributes.f_22279_), 1.0E-9, "40 blocks off is outside");
        assertEquals(Vec3.f_82478_, shot.m_20184_(), "its shot is frozen");
        assertTrue(shot.m_20068_());
        ticks(20);
        assertEquals(99_000, qi(player), "500 Qi a second");

        // 400 Qi is below the 500 charged each second, so the next second's charge cannot be paid
        // and the domain ends.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(400));
        ticks(20);
        assertFalse(player.m_21023_(ModEffects.SHIXU_CHILIU.get()), "without Qi the domain ends");
        assertEquals(walk, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        assertEquals(speed, near.m_21133_(Attributes.f_22279_), 1.0E-9);
        // The shot's original velocity comes back exactly, so the frozen motion is kept and handed
        // back rather than lost.
        assertEquals(new Vec3(-1.5D, 0.0D, 0.0D), shot.m_20184_(), "the shot flies on");
        assertFalse(shot.m_20068_());
        near.m_146870_();
        far.m_146870_();
        shot.m_146870_();
    }
}
