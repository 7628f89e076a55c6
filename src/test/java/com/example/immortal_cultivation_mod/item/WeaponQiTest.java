/*
 * Tests Qi poured into a weapon and blades of outward Qi sent from it. Player commands are sent as
 * serverbound payloads through PacketDistributor.sendToServer and act on the host player. Attacks
 * go through the player's attack path, and level ticks move the blades. armedPlayer puts the
 * player at a given x with the sword and a large Qi pool, and cow spawns cows at block centres.
 * Each test uses its own x (7000, 7100, 7200) so entities from different tests do not meet. The
 * last two tests run game tests.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Qi poured into weapons and sent out of them: the player's commands arrive as payloads, attacks
 * go through the host's attack, and the first commit's game tests check the numbers, the shapes
 * and the space fitting.
 */
class WeaponQiTest {
    /**
     * Shared across the class; armedPlayer resets position, facing, held item and Qi each time it
     * is called.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerPlayer armedPlayer(int x) {
        ServerPlayer player = HOST.player;
        player.m_6034_(x + 0.5D, 80.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // The sword the assertion messages count as 5 damage.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // A pool of 100 000 Qi lets a cost be read back as 100 000 minus what remains, and is
        // large enough that no test here runs dry.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(100_000));
        return player;
    }

    private static Cow cow(ServerLevel level, BlockPos pos) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        // Adding 0.5 puts the cow at the centre of the block.
        cow.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        cow.m_21557_(true);
        level.m_7967_(cow);
        return cow;
    }

    @Test
    void anInjectionCostsThePlayerQiAndTheWeaponHitsHarderForIt() {
        ServerPlayer player = armedPlayer(7000);
        ItemStack sword = player.m_21205_();
        // The payload's false flags request an injection. Every point of Qi taken from the player
        // lands in the sword, since the cost equals the sword's stored Qi.
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundWeaponQiPayload(false, false));
        int cost = 100_000 - ModAttachments.getData(player).qi();
        assertTrue(cost >= 1);
        assertEquals(cost, QiInfusedWeapon.getQi(sword));

        Cow cow = cow(player.m_284548_(), new BlockPos(7000, 80, 2));
        float before = cow.m_21223_();
        player.m_5706_(cow);
        // Damage is 1 from the player, 5 from the sword and 0.05 per injected Qi; an injection of
        // 100 would give 1 + 5 + 5 = 11.
        assertEquals(1.0F + 5.0F + cost * 0.05F, before - cow.m_21223_(), 0.001F,
                "the player's own damage, the iron sword's and the Qi's");
    }

    @Test
    void anAttackWithOutwardQiOnSendsABladeThatHitsOnceAndCutsTerrainOnlyWhenAllowed() {
        ServerPlayer player = armedPlayer(7100);
        ServerLevel level = player.m_284548_();
        ItemStack sword = player.m_21205_();
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(true, false, true));
        Cow near = cow(level, new BlockPos(7100, 80, 1));
        Cow far = cow(level, new BlockPos(7100, 80, 6));
        // The stone wall stands at z 12, past the far cow at z 6, so the blade crosses both cows
        // before it meets the wall.
        BlockPos wall = new BlockPos(7100, 81, 12);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());

        QiInfusedWeapon.setQi(sword, 100.0D);
        player.m_20260_(true);
        player.m_5706_(near);
        // Releasing the blade takes a tenth of the 100 stored Qi, leaving 90.
        assertEquals(90.0D, QiInfusedWeapon.getQi(sword), 1.0E-9, "the release takes a tenth of the stored Qi");
        float farBefore = far.m_21223_();
        for (int tick = 0; tick < 20; tick++) level.m_8793_(() -> true);
        // The far cow loses exactly 10 (sword 5 plus Qi 5) over 20 ticks, so the blade hit it
        // once.
        assertEquals(5.0F + 5.0F, farBefore - far.m_21223_(), 0.001F, "the blade hit the far cow once, with the sword's damage and its Qi's");
        assertTrue(level.m_8055_(wall).m_60713_(Blocks.f_50069_), "terrain breaking is off");
        // No slash entity is left within 30 blocks of the wall, so the blade ended there instead
        // of flying on.
        assertTrue(level.m_45976_(WeaponQiSlashEntity.class, new AABB(wall).m_82400_(30.0D)).isEmpty(),
                "the wall stopped the blade");

        PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(true, true, true));
        player.m_5706_(near);
        for (int tick = 0; tick < 20; tick++) level.m_8793_(() -> true);
        // With terrain breaking on, the crouching attack's blade removes the wall block.
        assertTrue(level.m_8055_(wall).m_60795_(), "a crouching attack with terrain breaking on cuts the wall");
        // Stands the shared player back up for later tests.
        player.m_20260_(false);
    }

    @Test
    void anNpcsBladeFliesAtItsTargetAndHitsNothingElse() {
        ServerLevel level = HOST.server.m_129783_();
        Zombie npc = EntityType.f_20501_.m_20615_(level);
        npc.m_6034_(7200.5D, 80.0D, 0.5D);
        level.m_7967_(npc);
        Cow bystander = cow(level, new BlockPos(7200, 80, 3));
        Cow target = cow(level, new BlockPos(7200, 80, 7));
        float before = target.m_21223_();
        // Sends a blade from the zombie at the cow at z 7; the call returns true when a blade was
        // released.
        assertTrue(WeaponQiSlashEntity.releaseNpc(npc, target, 12.0D, 3.0F, 0.8D, "water", 2, false));
        for (int tick = 0; tick < 20; tick++) level.m_8793_(() -> true);
        // The target loses exactly the 3 damage passed in, so it was hit once.
        assertEquals(3.0F, before - target.m_21223_(), 0.001F, "one hit of the blade's damage");
        // The cow at z 3 stands between the zombie and the target, yet keeps full health: the
        // NPC's blade hits only its target.
        assertEquals(bystander.m_21233_(), bystander.m_21223_(), "the blade passes what stands between");
    }

    @Test
    void weaponQiScalesShowsAndReleasesAsTheGameTestsSay() {
        run(WeaponQiGameTests::externalQiWidthGrowsWithDamageAndStaysBounded,
                WeaponQiGameTests::oldAndNewWeaponsShareInjectionAutoChannelAndOverflow,
                WeaponQiGameTests::newWeaponsShowQiAndUseHundredToFiveConversion,
                WeaponQiGameTests::playerExternalQiCollidesImmediately,
                WeaponQiGameTests::fanStoresAllQiInOneVisiblePool,
                WeaponQiGameTests::externalQiBreaksTerrainOnlyForEnabledHeavyAttacks);
    }

    @Test
    void outwardQiFitsCorridorsAndLowRoofsButNotOpenGround() {
        run(ExternalQiSpaceFitGameTests::spaceFitDetectsEnclosuresButNotOutdoorGround,
                ExternalQiSpaceFitGameTests::fittedReleaseKeepsDamageCostAndSavedSize);
    }
}
