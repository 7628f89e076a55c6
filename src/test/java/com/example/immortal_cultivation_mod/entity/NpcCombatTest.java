/*
 * Checks NPC combat by running one fight on the booted server. A Zhuji cultivator with an edited
 * profile and four chosen inventory items faces a 1000-health zombie. The test reads the NPC's
 * target, its Qi, its combat state tag and its inventory after set numbers of ticks. The fight's
 * steps depend on one another, so each tick count and health change sets up the next check. The
 * other three tests run named groups of game tests through GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.entity;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The NPC cultivators fight: one spawned into the host's level beside a zombie takes it as its
 * target, sends its weapon's Qi at it and strikes it, guards in its combo's recovery, when
 * losing teleports away, takes a pill, raises its shield and flees, and sidesteps a shot, all
 * through the server's ticks. The first commit's game tests check each part in detail.
 */
class NpcCombatTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    @Test
    void anNpcFightsAZombieAndWhenLosingEscapesHealsShieldsAndFlees() {
        ServerLevel level = HOST.server.m_129783_();
        // A 41 by 41 stone floor at y 79 around x 16000, so the NPC and zombie stand on solid
        // ground at y 80.
        for (int x = 15980; x <= 16020; x++) {
            for (int z = -20; z <= 20; z++) level.m_7731_(new BlockPos(x, 79, z), Blocks.f_50069_.m_49966_(), 3);
        }
        ZhujiCultivatorEntity npc = ModEntities.ZHUJI_CULTIVATOR.get().m_20615_(level);
        npc.m_6034_(16000.5D, 80.0D, 0.5D);
        npc.m_6853_(true);
        level.m_7967_(npc);
        // The profile tag is edited after spawning, and the NPC acts on those edits: a fixed
        // realm, a cautious personality, no spells and 100 of 100 Qi. With 100 Qi, what it spends
        // reads directly as a percentage.
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        profile.m_128359_("Realm", "筑基前期");
        profile.m_128359_("Personality", "cautious");
        profile.m_128365_("Spells", new ListTag());
        profile.m_128405_("MaxQi", 100);
        profile.m_128405_("Qi", 100);
        // Two healing pills from one batch. The later check that one is left shows that exactly
        // one was taken.
        ItemStack pills = PillData.create(new AlchemyChemistry.Batch("huichun", 2, Map.of(),
                Map.of(AlchemyChemistry.Effect.HEALTH, new AlchemyChemistry.Dose(1.0D, 0)), 90.0D, 0.0D, "common", false));
        List<ItemStack> items = NpcProfile.inventory(npc);
        // Every slot is emptied first, so only the four items below decide what the NPC can use:
        // slot 1 the pills, slot 2 the amulet behind the water shield, slot 3 the escape talisman.
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, ItemStack.f_41583_);
        items.set(0, new ItemStack(Items.f_42383_));
        items.set(1, pills);
        items.set(2, new ItemStack(ModItems.BOJIN_HUFU.get()));
        items.set(3, new ItemStack(ModItems.DUNKONG_TALISMAN.get()));
        // The edited list is written back through writeInventory. Later checks read the inventory
        // again through NpcProfile.inventory.
        NpcProfile.writeInventory(npc, profile, items);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        zombie.m_21153_(1000.0F);
        // The zombie stands 3 blocks away with 1000 health, so it outlasts the whole fight.
        zombie.m_6034_(16003.5D, 80.0D, 0.5D);
        level.m_7967_(zombie);

        // One tick is enough for the NPC to pick the zombie, spend its Qi and send a slash: 5% of
        // 100 is 5, leaving 95.
        tick(1);
        CompoundTag state = npc.getPersistentData().m_128469_("ImmortalCultivationNpcCombatState");
        assertEquals(zombie, npc.m_5448_(), "the zombie beside it is its enemy");
        assertEquals("external_qi", state.m_128461_("Intent"), "its weapon's Qi goes out first");
        assertEquals(95, profile.m_128451_("Qi"), "for 5% of its Qi");
        assertFalse(level.m_45976_(WeaponQiSlashEntity.class, npc.m_20191_().m_82400_(3.0D)).isEmpty());
        boolean guarded = false;
        // The guard may be up for only part of the 100 ticks, so it is OR-ed over every tick
        // rather than read once at the end.
        for (int tick = 0; tick < 100; tick++) {
            tick(1);
            guarded |= npc.m_21023_(ModEffects.NPC_WEAPON_GUARD.get());
        }
        assertTrue(zombie.m_21223_() < 1000.0F, "its Qi and blows land");
        assertTrue(guarded, "it guards while its combo recovers");

        // Dropping to 8% of its maximum health is what turns it to survival mode on the next tick.
        npc.m_21153_(npc.m_21233_() * 0.08F);
        tick(1);
        assertEquals("SURVIVAL", state.m_128461_("Mode"), "losing, it turns to survival");
        assertTrue(npc.m_20270_(zombie) >= 12.0F, "the void-escape talisman carries it away");
        assertTrue(NpcProfile.inventory(npc).get(3).m_41619_());
        float hurt = npc.m_21223_();
        // The survival steps come in a fixed order: escape, then 13 ticks of preparation before
        // the pill (2 pills become 1), then the shield, then fleeing. The tick counts here follow
        // that order exactly.
        tick(14);
        assertEquals(1, NpcProfile.inventory(npc).get(1).m_41613_(), "after 13 ticks of preparation it takes a pill");
        assertTrue(npc.m_21223_() > hurt);
        tick(1);
        assertTrue(DielangShield.hasShield(npc), "then it raises the amulet's water shield");
        assertTrue(NpcProfile.inventory(npc).get(2).m_41619_());
        tick(1);
        assertEquals("flee", state.m_128461_("Intent"), "and with nothing left it flees");

        // An arrow owned by the zombie, placed at the NPC's position plus (4, 1, 0) with motion
        // (-1, 0, 0), so it is on course toward the NPC.
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        arrow.m_5602_(zombie);
        arrow.m_146884_(npc.m_20182_().m_82520_(4.0D, 1.0D, 0.0D));
        arrow.m_20334_(-1.0D, 0.0D, 0.0D);
        level.m_7967_(arrow);
        tick(1);
        assertEquals("react_to_threat", state.m_128461_("Intent"), "a shot at it it sidesteps");
        // The checked component is the axis the arrow does not travel along. It must exceed 0.2 in
        // either direction.
        assertTrue(Math.abs(npc.m_20184_().f_82481_) > 0.2D, "across the shot's flight");
        arrow.m_146870_();
        npc.m_146870_();
        zombie.m_146870_();
    }

    @Test
    void blowsQiReactionsAndKnowledgeFollowTheirRules() {
        run(NpcCombatGameTests::realNpcSlashUsesDamageScaledCollisionRadius,
                NpcCombatGameTests::externalQiHasPriorityAtMeleeAndPursuitDistances,
                NpcCombatGameTests::shortCombosRequireHitsAndEndWithRecovery,
                NpcCombatGameTests::projectileReactionUsesTrajectoryRatherThanProximity,
                NpcCombatGameTests::weaponGuardIsDirectionalCostsQiAndFailsWhenStunned,
                NpcCombatGameTests::goldenCorePursuesAirborneEnemiesWithoutWindSpellOrGroundSupport,
                NpcCombatGameTests::realmFlightHasThreeTimesPlayerSpeedAndBrakes,
                NpcCombatGameTests::hiddenRealmQiAndSpellsDoNotLeakIntoKnowledge,
                NpcCombatGameTests::sightMemoryExpiresAndIsBounded,
                NpcCombatGameTests::killConfirmationTracksOnlyWitnessedDragonsSoul,
                NpcBattleReferenceGameTests::realExternalQiIsDetectedAndDepartingOrOwnedQiIsIgnored,
                NpcBattleReferenceGameTests::beastUsesOwnDefenseAndCannotStackMeleeDuringIt,
                NpcBattleReferenceGameTests::boxedBeastCannotEvadeWithoutDestination);
    }

    @Test
    void plansResourcesAndSpellsCostWhatTheyShould() {
        run(NpcCombatGameTests::eightPercentWithEscapeOrHealingNeverEntersFrenzy,
                NpcCombatGameTests::trappedFortyPercentRequiresRepeatedFailedExits,
                NpcCombatGameTests::sparringNeverPermitsSuicidalMode,
                NpcCombatGameTests::normalModePreservesQiAndHiddenTechniques,
                NpcCombatGameTests::shieldConsumesSavedItemAndAbsorbsActualDamage,
                NpcCombatGameTests::bloodCombustionAndArtifactSacrificeHaveFiniteCosts,
                NpcCombatGameTests::canceledWindupDoesNotSpendQiOrRevealSpell,
                NpcCombatGameTests::successfulReleaseSpendsOnceAndTagsActualProjectile,
                NpcBattleReferenceGameTests::healingPillPreparesThenConsumesExactBatchOnce,
                NpcBattleReferenceGameTests::damageAndSealingCancelHealingWithoutSpendingPill,
                NpcBattleReferenceGameTests::sustainedNpcPillUsesSameDoseClockAsPlayer,
                NpcBattleReferenceGameTests::spellValueAccountsForVisibleResistanceRangeAndPreparation);
    }

    @Test
    void outwardQiBladesCutByTheirPiecesAndPointedTips() {
        run(ExternalQiDestructionGameTests::legacySixSectionsBecomeParticlesWithoutRevivingConsumedParts,
                ExternalQiDestructionGameTests::externalQiCutsObsidianAndModWorkstations,
                ExternalQiDestructionGameTests::legacyLaunchGraceCannotDisableCollision,
                ExternalQiDestructionGameTests::offCenterConsumptionPreservesNearbyPieces,
                ExternalQiDestructionGameTests::multipleOffCenterGapsKeepOtherPiecesActive,
                ExternalQiDestructionGameTests::terrainCutHasLongPointedEnds,
                ExternalQiDestructionGameTests::strongerSlashCutsWiderAndBreaksMoreTerrain,
                ExternalQiDestructionGameTests::normalWhipCannotBreakTerrainWithToggleEnabled);
    }
}
