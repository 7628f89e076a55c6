/*
 * Checks the Golden Core breakthrough. One test hands four failure game tests to the shared
 * runner, along with a lambda that gives a level from a newly started host. The other drives a
 * fresh server player through ServerEvents.tryBreakthrough and completeJindanBreakthrough. It
 * shows that progress one short of a stage's need keeps the stage, and that meeting the need
 * advances the stage and zeroes progress. It also shows that a core condensed after a pending
 * breakthrough keeps its stage and quality through server ticks and a death.
 */
package com.example.immortal_cultivation_mod.event;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class JindanTribulationTest {
    @Test
    void tribulationDeathLeavesACrackedHalfStepCoreThatCanRetry() {
        run(() -> StandInLauncher.start().server.m_129783_(),
                JindanFailureGameTests::halfStepRequirementsAndOrderingRemainCorrect,
                JindanFailureGameTests::realTribulationDeathCreatesPersistentCrackedCore,
                JindanFailureGameTests::protectedDeathAndOrdinaryDeathDoNotCreateHalfStep,
                JindanFailureGameTests::halfStepCanRetryOnlyAfterDoubleRequirement);
    }

    @Test
    void survivedTribulationKeepsTheCoreAndStagesAdvanceWithProgress() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer player = new ServerPlayer(host.server, host.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "survivor"));
        // 练气前期 needs 2,500 progress.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期")
                .withCultivationProgress(2_499L));
        ServerEvents.tryBreakthrough(player);
        assertEquals("练气前期", ModAttachments.getData(player).cultivationLevel());
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationProgress(2_500L));
        ServerEvents.tryBreakthrough(player);
        assertEquals("练气中期", ModAttachments.getData(player).cultivationLevel());
        assertEquals(0L, ModAttachments.getData(player).cultivationProgress());

        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基后期")
                .withCultivationProgress(80_000L));
        // Completion runs here without a prior tryBreakthrough, so nothing is pending and no
        // tribulation becomes active; only after the next tryBreakthrough does completion with
        // 0.9F and 1 condense a core, of quality "zhongpin".
        ServerEvents.completeJindanBreakthrough(player, 1.0F, 0, 3);
        assertFalse(JindanTribulation.isActive(player), "no pending breakthrough, no core");
        ServerEvents.tryBreakthrough(player);
        ServerEvents.completeJindanBreakthrough(player, 0.9F, 1, 3);
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
        assertEquals("zhongpin", ServerEvents.getJindanQuality(player));
        // Six hundred server ticks and one player tick pass before the checks; by then no
        // tribulation is active, and the death that follows leaves both the stage and the quality
        // unchanged.
        for (int tick = 0; tick < 600; tick++) {
            host.server.m_5705_(() -> true);
        }
        player.m_8119_();
        assertFalse(JindanTribulation.isActive(player));
        player.m_6667_(player.m_269291_().m_269548_());
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
        assertEquals("zhongpin", ServerEvents.getJindanQuality(player));
    }
}
