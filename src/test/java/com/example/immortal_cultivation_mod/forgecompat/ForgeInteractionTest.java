package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * A right click on a spirit vein center, placed in a fresh level of the started host, drops every
 * spirit stone it keeps and empties it (the first commit's game test checks the count).
 */
class ForgeInteractionTest {
    @Test
    void rightClickDropsTheStoredStonesAndEmptiesTheCenter() {
        StandInLauncher host = StandInLauncher.start();
        GameTestHelper helper = new GameTestHelper(new ServerLevel(host.server, Level.f_46428_));
        ForgeInteractionGameTests.rightClickReleasesStoredSpiritStones(helper);
        assertTrue(helper.hasSucceeded());
    }
}
