package com.example.immortal_cultivation_mod.hair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Hair styling through the host: a player places the table, uses it and sends the screen's
 * draft; the first commit's game tests check the table's shape, the menu's rules, the Curios
 * slots and the skin colour picker.
 */
class HairTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked as the server
     * ticks its levels, between the level tick events, until it succeeds.
     */
    @SafeVarargs
    private static void run(Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
            GameTestHelper helper = new GameTestHelper(level);
            test.accept(helper);
            for (int tick = 0; tick < 100 && !helper.hasSucceeded(); tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                level.m_8793_(() -> true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            }
            assertTrue(helper.hasSucceeded());
        }
    }

    @Test
    void theTableTheMenuTheCuriosSlotsAndThePickerKeepTheirRules() {
        run(HairGameTests::tablePlacementFacesPlayerAndRotatesMirrorHitbox,
                HairGameTests::emptySlotAndRepeatedStylingNeverCreateSpareItems,
                HairGameTests::accessoriesRemainIndependentAndAreNotGeneratedByTheTable,
                HairGameTests::invalidDraftsAndDistantTablesCannotChangeEquipment,
                HairGameTests::itemAndCuriosPersistenceKeepIndependentColors,
                HairGameTests::itemsOnlyFitTheirDedicatedCuriosSlots,
                HairGameTests::pixelPickerReadsExactFaceCoordinatesAndColorChannels);
    }
}
