/*
 * Checks the cultivation fires on a shared host level. It covers Qi fire's burn and Qi drain, the
 * lingering damage of a special flame's burn, the lifetime of a placed special flame with and
 * without a ding above it, and the heat range and Qi cost a ding's menu reads from the fire
 * beneath it. Fires are laid on stone by the fire helper. The tick helper both ticks the server
 * and runs the effect ticks of BackportedEffectTick effects for the entities passed to it, and the
 * asserted damage and drain depend on that. The final test hands batches of flame game tests to
 * GameTestRuns.run, one batch on the host's level and one on a ServerLevel built for it.
 */
package com.example.immortal_cultivation_mod.flame;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The cultivators' fires in the host's level: Qi fire burns the body and the Qi of what stands in
 * it, a special flame's burn goes on after its victim steps out, a placed special flame dies after
 * its lifetime (longer under a ding), and each fire gives the ding above it its own heat range.
 */
class SpiritFlameTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    /** The fire at pos, on stone. */
    private static void fire(BlockPos pos, Block fire) {
        // The stone is set before the fire, so the fire is placed with support already under it.
        level().m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        level().m_46597_(pos, fire.m_49966_());
    }

    /**
     * Ticks the server, playing MobEffectInstanceMixin's part for the burning: in the game a
     * BackportedEffectTick effect's own tick runs on its effect ticks, and one that says false ends.
     */
    private static void tick(int ticks, LivingEntity... burning) {
        for (int i = 0; i < ticks; i++) {
            for (LivingEntity entity : burning) {
                // List.copyOf snapshots the active effects first, because m_21195_ inside the loop
                // removes an effect and would otherwise change the collection being walked.
                for (MobEffectInstance effect : List.copyOf(entity.m_21220_())) {
                    // An effect is acted on only when it implements BackportedEffectTick and its
                    // type's m_6584_ answers true for the remaining duration and amplifier. If its
                    // own tick then returns false, the effect is taken off. All of this runs
                    // before each server tick, once per pass.
                    if (effect.m_19544_() instanceof BackportedEffectTick own
                            && effect.m_19544_().m_6584_(effect.m_19557_(), effect.m_19564_())
                            && !own.cultivation$applyEffectTick(entity, effect.m_19564_())) {
                        entity.m_21195_(effect.m_19544_());
                    }
                }
            }
            HOST.server.m_5705_(() -> true);
        }
    }

    @Test
    void qiFireBurnsWhatStandsInItAndAStrongerQiBurnDrainsTheQiOfPlayersAndNpcs() {
        ServerPlayer player = HOST.player;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        Vec3 home = player.m_20182_();
        // The player stands in one Qi fire at 5400 and the NPC in a second fire at 5403, so both
        // burn in the same ticks. The NPC's Qi is read before any tick as the baseline.
        BlockPos at = new BlockPos(5400, 81, 0);
        fire(at, ModBlocks.LING_FIRE.get());
        fire(new BlockPos(5403, 81, 0), ModBlocks.LING_FIRE.get());
        ZhujiCultivatorEntity npc = ModEntities.ZHUJI_CULTIVATOR.get().m_20615_(level());
        npc.m_6034_(5403.5, 81.0, 0.5);
        level().m_7967_(npc);
        int npcQi = NpcProfile.qi(npc, npc.npcArchetype());
        ModAttachments.setData(player, data.withQi(1_000));
        player.m_6034_(5400.5, 81.0, 0.5);
        try {
            // After 21 ticks in fire, the player must be burning and hurt and carry the Qi burn at
            // amplifier 0, yet still hold all 1000 Qi. The NPC's Qi must also be unchanged.
            tick(21, player, npc);
            assertTrue(player.m_6060_() && player.m_21223_() < player.m_21233_(), "Qi fire burns the player");
            assertEquals(0, player.m_21124_(ModEffects.QI_FIRE_BURN.get()).m_19564_(), "an ordinary Qi burn");
            assertEquals(1_000, ModAttachments.getData(player).qi(), "which leaves the Qi alone");
            assertTrue(npc.m_6060_() && NpcProfile.qi(npc, npc.npcArchetype()) == npcQi);
            // Both are moved off the fire, the NPC to 5410, and given the Qi burn for 90 ticks at
            // amplifier 1. Any Qi lost in the next 21 ticks therefore comes from the stronger burn
            // alone, not from fresh contact.
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            npc.m_6034_(5410.5, 81.0, 0.5);
            for (LivingEntity burning : List.of(player, npc)) {
                burning.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 90, 1));
            }
            tick(21, player, npc);
            assertTrue(ModAttachments.getData(player).qi() < 1_000, "a stronger burn drains Qi");
            assertTrue(NpcProfile.qi(npc, npc.npcArchetype()) < npcQi, "and the NPC's");
        } finally {
            // Restores the shared player whether or not an assertion failed. The NPC is removed,
            // the player is sent home, the burn is removed, m_20095_ is called, health is refilled
            // and the saved cultivation data is put back.
            npc.m_146870_();
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            player.m_21195_(ModEffects.QI_FIRE_BURN.get());
            player.m_20095_();
            player.m_21153_(player.m_21233_());
            ModAttachments.setData(player, data);
        }
    }

    @Test
    void aSpiritFlamesBurnLingersAfterItsVictimStepsOutAndHurtsOnceASecond() {
        BlockPos at = new BlockPos(5420, 81, 0);
        fire(at, FlameKind.CRIMSON.block());
        Cow cow = EntityType.f_20557_.m_20615_(level());
        cow.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        cow.m_21153_(200.0F);
        cow.m_6034_(5420.5, 81.0, 0.5);
        level().m_7967_(cow);
        // One tick on the flame gives the first hit, 200 − 12.5 = 187.5, and the burn records
        // CRIMSON as its kind.
        tick(1, cow);
        assertEquals(187.5F, cow.m_21223_(), "a crimson flame burns for 12.5");
        assertEquals(FlameKind.CRIMSON, SpiritFlameBurnEffect.kind(cow));
        // Moved five blocks away, out of the flame. Health holds at 187.5 for 19 ticks, and the
        // 20th tick after the first hit takes 12.5 more (175). Each 20 ticks after that takes
        // another 12.5 (162.5), so the burn keeps a 20-tick period without the fire block.
        cow.m_6034_(5425.5, 81.0, 0.5);
        tick(19, cow);
        assertEquals(187.5F, cow.m_21223_(), "not again within the second");
        tick(1, cow);
        assertEquals(175.0F, cow.m_21223_(), "out of the flame, its burn hurts a second later");
        tick(20, cow);
        assertEquals(162.5F, cow.m_21223_(), "and each second on");
        cow.m_146870_();
    }

    @Test
    void aPlacedSpiritFlameDiesAfterThirtySecondsButLivesOnUnderADing() {
        BlockPos open = new BlockPos(5440, 81, 0);
        BlockPos covered = new BlockPos(5445, 81, 0);
        fire(open, FlameKind.SOLAR.block());
        fire(covered, FlameKind.SOLAR.block());
        level().m_46597_(covered.m_7494_(), ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        // The flame's first tick is the one it is lit on; it goes out 600 ticks on (3600 under a ding).
        tick(601);
        assertTrue(level().m_8055_(open).m_60795_(), "an open flame is gone after 30 seconds");
        assertTrue(level().m_8055_(covered).m_60713_(FlameKind.SOLAR.block()), "one under a ding burns on");
        // Replacing the ding with f_50016_ and ticking once puts the covered flame out at once. A
        // flame already past 600 ticks therefore burns on only while a ding stands over it.
        level().m_46597_(covered.m_7494_(), Blocks.f_50016_.m_49966_());
        tick(1);
        assertTrue(level().m_8055_(covered).m_60795_(), "until its ding is taken away");
    }

    @Test
    void eachFireUnderTheDingGivesItsOwnHeatRangeAndQiCost() {
        // Stone goes two below the ding at y 78, so each fire the range helper places at y 79,
        // directly under the ding, stands on it.
        BlockPos pos = new BlockPos(5460, 80, 0);
        level().m_46597_(pos.m_6630_(-2), Blocks.f_50069_.m_49966_());
        level().m_46597_(pos, ModBlocks.QINGTONG_YINHUO_DING.get().m_49966_());
        // One menu is opened on the ding's block entity and read after every fire swap. Because
        // the same menu gives five different answers, it must read lowTemp, highTemp and fireCost
        // from the current fire rather than from the moment it was opened.
        DingMenu menu = new DingMenu(0, HOST.player.m_150109_(), (DingBlockEntity) level().m_7702_(pos));
        assertEquals(List.of(0, 4000, 10), range(menu, pos, Blocks.f_49991_), "lava");
        assertEquals(List.of(0, 4000, 20), range(menu, pos, ModBlocks.LING_FIRE.get()), "Qi fire");
        assertEquals(List.of(0, 10000, 40), range(menu, pos, ModBlocks.ZHEN_FIRE.get()), "true fire");
        assertEquals(List.of(1500, 8000, 30), range(menu, pos, FlameKind.SOLAR.block()), "the solar flame");
        assertEquals(List.of(3000, 12000, 80), range(menu, pos, FlameKind.HEAVENLY.block()), "the heavenly flame");
    }

    @Test
    void theGameTestsOfPlacedFlamesTheirCarriersAndTheirForgingPass() {
        run(HOST.server::m_129783_, QiFireVisualGameTests::animatedQiFireKeepsItsBurnAndDoesNotAcquireSpecialFireExpiry,
                QiFireVisualGameTests::oldQiFireBlocksGainRenderCarriersOnChunkMigration,
                FlameCombatGameTests::legacyLoadedChunksRecreateMissingFlameCarriersWithoutResettingSavedDeadlines);
        // The second batch gets its level from a supplier that builds a new ServerLevel on the
        // host server, not the host's own level that the other tests here place blocks in.
        run(() -> new ServerLevel(HOST.server, Level.f_46428_),
                FlameCombatGameTests::everyPlacedFlameSavesThirtySecondDeadlineAndExpiresAfterUnloadedTime,
                FlameCombatGameTests::realServerTickerRemovesSavedFlameAtItsDeadline,
                FlameCombatGameTests::bothForgesExtendEveryFlameWithoutResettingItsAge,
                FlameCombatGameTests::legacyThreeMinuteSavesPreserveElapsedAgeUnderNewLifetimeRules,
                FlameCombatGameTests::legacyFlameDeadlineInitializesOnceAndStaleBlockEntitiesCannotDeleteReplacements,
                FlameCombatGameTests::contactDamageIsGatedAcrossFlameBlocksUntilTwentyTicksElapse,
                FlameCombatGameTests::protectedContactDoesNotIgniteApplyStatusOrBypassInvulnerability,
                FlameForgingGameTests::everyAnimatedFlameBlockSavesKindAndKeepsLegacyHeatSeparate,
                FlameForgingGameTests::catalogBlocksSupplyTheirActualHeatAndRequireSupport,
                FlameForgingGameTests::specialFlameCeilingGuardsNativeWeaponsAndOriginalShardRank,
                FlameForgingGameTests::savedFlameBatchesRejectOldTargetsAndClampHeatBeforeSampling,
                FlameForgingGameTests::woodFlameReturnsConsumedIngredientsOnceOnFailure,
                FlameForgingGameTests::solarNetherAndThunderBonusesEnterRealCombatStats,
                FlameForgingGameTests::crimsonSeedRecipeUsesBeastMaterialsAndOrdinaryHeat,
                FlameForgingGameTests::dragonSeedRecipeAndWeaponBonusUseRealBeastMaterialsAndQiBurn,
                FlameForgingGameTests::dragonQiBurnRequiresDamageAcceptedByTheRealProtectionPipeline);
    }

    /** The lowest and highest heat and the Qi a pulse costs that the ding's menu shows over this fire. */
    private static List<Integer> range(DingMenu menu, BlockPos ding, Block fire) {
        // Overwrites whatever fire was under the ding, so each call measures only this one. No
        // tick runs between placing the fire and reading the menu.
        level().m_46597_(ding.m_7495_(), fire.m_49966_());
        return List.of(menu.lowTemp(), menu.highTemp(), menu.fireCost());
    }
}
