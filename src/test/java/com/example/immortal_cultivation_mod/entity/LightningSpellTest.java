/*
 * Checks that the host player's lightning spell always hurts and ignites a living target, while
 * its effect on blocks follows the player's breaking choices. The test sends those choices as the
 * same payload the mod uses, builds a rod and a stone block, casts through cast, and reads the cow
 * and the blocks afterwards. A finally block sends 0 again so that every category ends allowed.
 */
package com.example.immortal_cultivation_mod.entity;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The lightning spell: the host's player casts it at a lightning rod on oxidized copper with a cow
 * beside it, the terrain choices arrive as the mod sends them and the server's ticks carry the
 * charge and its bolt; the first commit's game test checks both switches on one strike.
 */
class LightningSpellTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** The player at x looks along z at the block six ahead and casts; the server ticks on. */
    private static void cast(ServerPlayer player, int x, boolean large) {
        player.m_6034_(x + 0.5D, 80.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // A large charge is spawned directly as a LightningProjectileEntity with the true flag.
        // The small one goes through the static cast, which must return true or the test stops
        // here.
        if (large) {
            player.m_284548_().m_7967_(new LightningProjectileEntity(player.m_284548_(), player, true));
        } else {
            assertTrue(LightningProjectileEntity.cast(player));
        }
        // Ten ticks for the charge to reach its block and strike before anything is read.
        for (int tick = 0; tick < 10; tick++) HOST.server.m_5705_(() -> true);
    }

    @Test
    void theBoltStrikesTheLivingAlwaysAndTheTerrainOnlyWhereTheCasterAllowsSpellsTo() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        try {
            for (boolean terrain : new boolean[] {true, false}) {
                // The two passes sit 20 blocks apart, and each wall 100 beyond its rod, so no
                // strike reaches another's blocks.
                int x = terrain ? 11000 : 11020;
                // 0 allows all breaking, while the SPELLS bit turns spells' breaking off. terrain
                // is therefore true only in the pass that sends 0.
                PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(
                        terrain ? 0 : BlockBreakingSettings.Category.SPELLS.bit()));
                BlockPos rod = new BlockPos(x, 81, 6);
                // The rod stands at z 6, six blocks ahead of the player at z 0.5, on the copper
                // block below it. The cow stands one block over in x, beside the rod.
                level.m_46597_(rod.m_7495_(), Blocks.f_152501_.m_49966_());
                level.m_46597_(rod, Blocks.f_152587_.m_49966_());
                Cow cow = EntityType.f_20557_.m_20615_(level);
                cow.m_6034_(x + 1.5D, 80.0D, 6.5D);
                cow.m_21557_(true);
                cow.m_21051_(Attributes.f_22276_).m_22100_(20.0D);
                // Set to 20 so that 20 - 15 = 5 is the bolt's damage, the same in both passes.
                cow.m_21153_(20.0F);
                level.m_7967_(cow);
                cast(player, x, false);
                assertEquals(15.0F, cow.m_21223_(), "the bolt's 5 damage");
                assertTrue(cow.m_6060_(), "and its fire");
                // Each block effect is compared with the flag, so the same assertions require it
                // in the first pass and forbid it in the second.
                assertEquals(terrain, level.m_8055_(rod).m_61143_(LightningRodBlock.f_153703_), "the rod powered");
                assertEquals(terrain, !level.m_8055_(rod.m_7495_()).m_60713_(Blocks.f_152501_), "its copper cleaned");
                cow.m_146870_();

                BlockPos wall = new BlockPos(x + 100, 81, 6);
                level.m_46597_(wall, Blocks.f_50069_.m_49966_());
                cast(player, x + 100, true);
                assertEquals(terrain, level.m_8055_(wall).m_60795_(), "a large charge's crater");
            }
        } finally {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundBlockBreakingPayload(0));
        }
    }

    @Test
    void switchedOffLightningStillStrikesButLeavesCopperAndRods() {
        run(LightningBlockBreakingGameTests::disabledSpellLightningPreservesCopperAndRodsButStillStrikesEntities);
    }
}
