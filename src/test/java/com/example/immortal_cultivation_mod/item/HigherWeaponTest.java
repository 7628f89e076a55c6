/*
 * Drives the higher weapons' skills through the host player. Three attacks on a tough cow give the
 * seven-star sword three charges; its use spends those and 80 Qi, and the strike's damage reaches
 * the cow only on later server ticks. The whisk's use spends a tenth of its stored Qi once, and
 * its spin hurts a nearby cow over the following ticks. A fan whose data holds Qi under
 * WindFanReservedQi has that Qi in its pool after being held for one tick. The remaining tests
 * pass groups of game tests to GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The higher weapons' skills: a player lights the seven-star sword's stars with the host's attack
 * and casts with the host's item use, the level's tick carries the strike; the first commit's game
 * tests check each skill's numbers, payment and timing.
 */
class HigherWeaponTest {
    /**
     * One launcher shared by every test in the class, so player position, held items and Qi carry
     * over between them.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void starsLitByAttacksAreSpentByTheSwordsUseAndItsStrikeFliesWithTheServerTick() {
        ServerPlayer player = HOST.player;
        player.m_6034_(7300.5D, 80.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(8.0F);
        player.m_20260_(false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SEVEN_STAR_SWORD.get()));
        // A realm string and a pool of exactly 1000 Qi make the strike's 80 cost read as 920
        // afterwards.
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("金丹前期").withQi(1000));
        Cow cow = EntityType.f_20557_.m_20615_(player.m_284548_());
        cow.m_6034_(7300.5D, 80.0D, 3.5D);
        cow.m_21557_(true);
        // Raising maximum health to 1000 and filling it keeps the cow alive through three swings
        // and the strike, so its health loss stays readable.
        cow.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        cow.m_21153_(1000.0F);
        player.m_284548_().m_7967_(cow);
        // Each attack adds one charge; three attacks give the 3 asserted next.
        for (int swing = 0; swing < 3; swing++) player.m_5706_(cow);
        assertEquals(3, SevenStarPattern.charges(player.m_21205_()));
        for (int tick = 0; tick < 20; tick++) HOST.server.m_5705_(() -> true);

        float before = cow.m_21223_();
        player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        assertEquals(920, ModAttachments.getData(player).qi(), "the strike costs 80 Qi");
        assertEquals(0, SevenStarPattern.charges(player.m_21205_()), "and three stars");
        // Right after the use, the cow's health is unchanged; the damage comes only in the 10
        // ticks that follow.
        assertEquals(before, cow.m_21223_(), "the strike is still on its way");
        for (int tick = 0; tick < 10; tick++) HOST.server.m_5705_(() -> true);
        // The strike deals 45, which is 1.5 times the sword's 30, all within those 10 ticks.
        assertEquals(45.0F, before - cow.m_21223_(), 0.001F, "150% of the sword's 30");
    }

    @Test
    void theWhisksUseSpinsItThroughTheTicksAndACarriedOldFanIsMovedOver() {
        ServerPlayer player = HOST.player;
        player.m_6034_(7400.5D, 80.0D, 0.5D);
        ItemStack whisk = new ItemStack(ModItems.FUCHEN.get());
        // Starting from 70 stored Qi, the spin's tenth is 7, which leaves the 63 asserted below.
        QiInfusedWeapon.setQi(whisk, 70.0D);
        player.m_21008_(InteractionHand.MAIN_HAND, whisk);
        Cow cow = EntityType.f_20557_.m_20615_(player.m_284548_());
        cow.m_6034_(7401.5D, 80.0D, 1.5D);
        cow.m_21557_(true);
        player.m_284548_().m_7967_(cow);
        float before = cow.m_21223_();
        player.f_8941_.m_6261_(player, player.m_284548_(), whisk, InteractionHand.MAIN_HAND);
        assertEquals(63.0D, QiInfusedWeapon.getQi(whisk), 1.0E-9, "the spin pays a tenth of the Qi once");
        // Twelve ticks give the spin time to reach the cow one block off on each axis.
        for (int tick = 0; tick < 12; tick++) HOST.server.m_5705_(() -> true);
        assertTrue(cow.m_21223_() < before, "the whisk's hairs lashed the cow");

        ItemStack fan = new ItemStack(ModItems.WIND_FEATHER_FAN.get());
        var data = HigherWeaponItem.data(fan);
        // Only the reserved value is written into the weapon data; after one held tick, getQi
        // reports the same 200 as ordinary pool Qi.
        data.m_128347_("WindFanReservedQi", 200.0D);
        HigherWeaponItem.save(fan, data);
        player.m_21008_(InteractionHand.MAIN_HAND, fan);
        HOST.server.m_5705_(() -> true);
        assertEquals(200.0D, QiInfusedWeapon.getQi(fan), 1.0E-9, "the held-back Qi is back in the pool");
    }

    @Test
    void skillsPayOnceAndDealTheWeaponsCapturedPower() {
        run(HigherWeaponGameTests::skillScalesForgedDamageAndInjectedQiWithoutChargingInvalidCasts,
                HigherWeaponGameTests::areaSkillChargesInjectedQiOnlyOnce,
                HigherWeaponGameTests::capturedDamageAndWeaponEffectsCannotChangeMidCast,
                HigherWeaponGameTests::skillCostsCooldownAndRealmAreAuthoritative);
    }

    @Test
    void strikesAndFallingSwordsLandLaterWithWhatTheCastCaptured() {
        run(HigherWeaponGameTests::travellingSkillRetainsInfusionAfterChangingWeapons,
                HigherWeaponGameTests::realMeleeHitsChargeSevenStarAndRightClickReleasesIt,
                HigherWeaponGameTests::sevenStarsRequireEnergyAndFinishTheirDelayedAttack,
                HigherWeaponGameTests::windBladeStopsAtWalls);
    }

    @Test
    void bindingsAndSpinsHoldAndPulseWithoutPayingAgain() {
        run(HigherWeaponGameTests::whipBindsNormalTargetsAndDamageReleasesThem,
                HigherWeaponGameTests::silkOwnPulsePreservesBindAndExpiryClearsEndpoint,
                HigherWeaponGameTests::npcFuchenSpinAcceptsLivingOwnerAndPaysOnce);
    }

    @Test
    void higherWeaponsForgeAndOldStacksMoveOver() {
        run(HigherWeaponGameTests::everyAdvancedSlipForgesAndTempersTheCorrectWeapon,
                HigherWeaponGameTests::forgeCapacityAndLegacyOverflow,
                HigherWeaponGameTests::legacyFanRestoresQiAndPreservesCustomModifiers);
    }
}
