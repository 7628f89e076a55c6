/*
 * Drives a life simulation from start to finish in one host. The player uses the system item, the
 * boot screen is ticked until it finishes and is dismissed, and every later step is a button press
 * found by its translation key. The saved life tag is read back between steps to check attempts,
 * wealth, age, location, score and insight. Spirit stones in the inventory are counted before and
 * after the inheritance claims. A text-capturing graphics object then records what the reopened
 * window draws, and the guidance counters are checked last.
 */
package com.example.immortal_cultivation_mod.system;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.client.CultivationKeys;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.screen.LifeSimulationScreen;
import com.example.immortal_cultivation_mod.screen.MenuViewportGameTests;
import com.example.immortal_cultivation_mod.screen.SystemBootScreen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The outer system: a player binds the life simulation system with the item's use, the client plays
 * the boot log, and the window's buttons that follow it start a life, act in it, settle it and
 * claim its inheritance, whose buttons come with the state sent back, and its key opens the window
 * again; the first commit's game tests
 * check settlement and the system windows' fit.
 */
class LifeSimulationTest {
    /**
     * Started once when the class loads and shared by both tests, so the player and client state
     * one test leaves behind are what the other sees.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** Presses the window's button of the action, as its label names it. */
    private static void act(String action) {
        // Colons become dots to form the key, e.g. "map:select:futian_academy" gives
        // "screen.immortal_cultivation_mod.life_simulation.map.select.futian_academy"; if no
        // button's label text equals it, orElseThrow fails the test at that step.
        String label = "screen.immortal_cultivation_mod.life_simulation." + action.replace(':', '.');
        Minecraft.m_91087_().f_91080_.m_6702_().stream().map(AbstractButton.class::cast)
                .filter(button -> button.m_6035_().getString().equals(label)).findFirst().orElseThrow().m_5691_();
    }

    private static CompoundTag life(ServerPlayer player) {
        // The life's sub-tag is not cached: the test calls this again after later actions instead
        // of reusing a tag it read earlier.
        return OuterSystemData.read(player).m_128469_("LifeSimulation");
    }

    private static int stones(ServerPlayer player) {
        // Adds up the counts of every matching stack in the inventory list, so stones split over
        // several slots count together.
        return player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(ModItems.SPIRIT_STONE.get()))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void boundSystemLivesSettlesAndLeavesItsInheritanceOnce() {
        ServerPlayer player = HOST.player;
        ItemStack system = OuterSystemItem.create(OuterSystemType.LIFE_SIMULATION);
        player.m_21008_(InteractionHand.MAIN_HAND, system);
        // The item is used with the same stack that was just put in the main hand, so the
        // emptiness check below looks at the very stack that was used.
        player.f_8941_.m_6261_(player, player.m_284548_(), system, InteractionHand.MAIN_HAND);
        assertTrue(system.m_41619_(), "the system leaves the hand for its slot");
        assertEquals(OuterSystemType.LIFE_SIMULATION, OuterSystemData.type(player));
        SystemBootScreen boot = assertInstanceOf(SystemBootScreen.class, Minecraft.m_91087_().f_91080_);
        // Ticks at most 2000 times, stopping as soon as the log reports done, so a log that never
        // finishes cannot loop the test forever.
        for (int tick = 0; tick < 2000 && !boot.m_6913_(); tick++) boot.m_86600_();
        boot.m_7933_(257, 0, 0);
        assertInstanceOf(LifeSimulationScreen.class, Minecraft.m_91087_().f_91080_, "the finished log gives way to the window");

        // Done before any action, so the guidance counters checked at the end come only from the
        // steps below.
        player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        act("start");
        act("activity:work");
        act("map:select:futian_academy");
        act("map:travel:foot");
        act("advance_5");
        CompoundTag life = life(player);
        assertEquals(2, life.m_128451_("Attempts"), "a start takes one of the first three attempts");
        assertEquals(100L, life.m_128454_("Wealth"));
        assertEquals(8, life.m_128451_("Age"), "the years stop at the arrival");
        assertEquals("futian_academy", life.m_128469_("WorldMap").m_128461_("CurrentLocation"));
        // The arrival must be entered before the next advance, which then moves the age from 8 to
        // 9.
        act("map:arrival:enter");
        act("advance");
        assertEquals(9, life(player).m_128451_("Age"));

        act("settle");
        life = life(player);
        assertTrue(life.m_128471_("Finished") && !life.m_128471_("Alive"));
        // Nine years at 30 each plus a quarter of the 100 wealth: 270 + 25 = 295, the number later
        // read off the window.
        assertEquals(9 * 30L + 100 / 4, life.m_128454_("Score"));
        assertEquals(8, life.m_128451_("InsightEarned"), "a short life earns the least insight");
        int before = stones(player);
        // Pressed twice on purpose: the next check expects the stones to rise by 18 only once, and
        // the flag to be set.
        act("inherit:materials");
        act("inherit:materials");
        assertEquals(before + 18, stones(player));
        assertTrue(life(player).m_128471_("RewardClaimed"));
        // The screen is set to null before the key press, so the window found afterwards can only
        // have come from the key.
        Minecraft.m_91087_().m_91152_(null);
        press(CultivationKeys.LIFE_SIMULATION);
        LifeSimulationScreen window = assertInstanceOf(LifeSimulationScreen.class, Minecraft.m_91087_().f_91080_,
                "its key opens the window again");
        Map<String, Object> shown = new HashMap<>();
        // Draws nothing; it only records the text the window asks it to draw.
        window.m_88315_(new GuiGraphics() {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                // Keeps only translatable text that has arguments, mapping each translation key to
                // its first argument; plain text is ignored.
                if (text.m_214077_() instanceof TranslatableContents row && row.m_237523_().length > 0) {
                    shown.put(row.m_237508_(), row.m_237523_()[0]);
                }
                return x;
            }
        }, 0, 0, 0.0F);
        // The value is compared with the string "295", so the score must reach the screen as text,
        // not as a number object.
        assertEquals("295", shown.get("screen.immortal_cultivation_mod.life_simulation.Score"),
                "the life's state at once, a long as its number");
        Minecraft.m_91087_().m_91152_(null);
        CompoundTag guidance = player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance");
        assertEquals(1, guidance.m_128469_("ObjectiveIndex").m_128451_("life_simulation"),
                "no choice was made, so the guidance waits at it");
        // Three counted events match the age going from 8 to 9 within this test plus the years
        // stepped before the arrival.
        assertEquals(3, guidance.m_128469_("Observed").m_128451_("guide_life_event"), "each year lived is an event");
        assertEquals(1, guidance.m_128469_("Observed").m_128451_("guide_life_finished"), "the claim is seen once");
    }

    @Test
    void settlementGameTestsPass() {
        // Six game tests run through the shared helper: four on settlement and two on the system
        // windows fitting the screen.
        run(LifeSimulationGameTests::highRealmLifeSettlesAtCurrentAgeAndStats,
                LifeSimulationGameTests::pendingChoicesAndTravelCannotBlockSettlementOrConsumeRescue,
                LifeSimulationGameTests::settledLifeRejectsStaleActionsAndInheritanceSurvivesSaveOnce,
                LifeSimulationGameTests::settlementRequiresEquippedSystemAndCurrentLivingLife,
                MenuViewportGameTests::cultivationControlsFitAndHitAtEveryGuiScale,
                MenuViewportGameTests::systemWindowFitsAfterGuiScaleChanges);
    }
}
