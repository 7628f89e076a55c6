/*
 * Holds the last life-state tag and rebuilds every button whenever show receives a new one. Init
 * builds a list of action strings: the fixed actions, one map selection per location, travel and
 * arrival, then one per event choice and one per inheritance read from the tag. Each action
 * becomes a button that sends its string to the server. Rendering draws the window frame, then
 * draws the design-size content under a translate-and-scale transform. The game keeps running
 * while the screen is open.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.LifeSimulationWorldMap;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * The life simulation's window: the life's state as the server last sent it, and
 * buttons for the actions LifeSimulationSystem.handleAction takes (start, work, a year and five
 * years, a place on the map, the journey there and its arrival, settling), with one for each
 * choice of a waiting event and each inheritance of a finished life.
 */
public class LifeSimulationScreen extends Screen {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 302;
    private static final String KEY = "screen.immortal_cultivation_mod.life_simulation.";
    /** The life's values shown, in order. */
    private static final List<String> SHOWN = List.of("Name", "Attempts", "Age", "MaximumLifespan", "Realm", "Health",
            "Mentality", "Reputation", "Morality", "Wealth", "CultivationProgress", "AnnualActionPoints", "Insight", "Score",
            "InsightEarned");
    private final SystemWindowState window = new SystemWindowState(WIDTH, HEIGHT);
    /**
     * Starts empty, so before the first show there are no choice or inheritance buttons and no
     * state rows, since each row needs its key.
     */
    private CompoundTag life = new CompoundTag();

    public LifeSimulationScreen() {
        super(Component.m_237115_(OuterSystemType.LIFE_SIMULATION.translationKey()));
    }

    /** Shows the life's state the server sent; the buttons follow its waiting event and inheritances. */
    public void show(CompoundTag life) {
        this.life = life;
        // Re-running init at the current size rebuilds the buttons, so the choice and inheritance
        // buttons follow the new tag.
        m_6575_(f_96541_, f_96543_, f_96544_);
    }

    @Override
    protected void m_7856_() {
        // The window must be placed before any button position is computed, because both init and
        // render read window.x() and window.y().
        window.initializeCentered(f_96543_, f_96544_);
        List<String> actions = new ArrayList<>(List.of("start", "activity:work", "advance", "advance_5", "settle"));
        LifeSimulationWorldMap.LOCATIONS.forEach(place -> actions.add("map:select:" + place));
        actions.addAll(List.of("map:travel:foot", "map:arrival:enter"));
        ListTag choices = life.m_128469_("CurrentEvent").m_128437_("Choices", Tag.TAG_COMPOUND);
        // A missing event or choice list yields no entries, so no choice buttons are added.
        for (int i = 0; i < choices.size(); i++) actions.add("choice:" + choices.m_128728_(i).m_128461_("Id"));
        ListTag rewards = life.m_128437_("InheritanceRewards", Tag.TAG_COMPOUND);
        for (int i = 0; i < rewards.size(); i++) actions.add("inherit:" + rewards.m_128728_(i).m_128461_("Id"));
        SystemWindowState.ContentLayout layout = window.contentLayout(WIDTH, HEIGHT);
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            // Colons become dots in the translation key, so "map:travel:foot" looks up KEY +
            // "map.travel.foot".
            SystemGuiButton button = new SystemGuiButton(0, 0, 84, 18, Component.m_237115_(KEY + action.replace(':', '.')),
                    () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundLifeSimulationAction(action)));
            // Two columns right of the state, laid out at the design size and scaled into the window.
            int x = window.x() + 296 + i % 2 * 88;
            // Action i = 5 lands in column 1 of row 2, at design offset (384, 84).
            int y = window.y() + 40 + i / 2 * 22;
            // Design coordinates map to the screen as translation + coordinate × scale, the same
            // transform render applies, so clicks land where the labels are drawn.
            button.setScaledBounds((int) (layout.translationX() + x * layout.scale()),
                    (int) (layout.translationY() + y * layout.scale()), (int) (84 * layout.scale()),
                    (int) (18 * layout.scale()), (float) layout.scale());
            m_142416_(button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SystemGuiTextures.drawWindow(graphics, window.x(), window.y(), window.width(), window.renderedHeight());
        SystemWindowState.ContentLayout layout = window.contentLayout(WIDTH, HEIGHT);
        // The transform is pushed here and popped before super draws the buttons, because their
        // bounds are already scaled and would otherwise be scaled twice.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_((float) layout.translationX(), (float) layout.translationY(), 0.0F);
        graphics.m_280168_().m_85841_((float) layout.scale(), (float) layout.scale(), 1.0F);
        graphics.m_280614_(f_96547_, f_96539_, window.x() + 12, window.y() + 11, 0xffffffff, true);
        int y = window.y() + 40;
        for (String key : SHOWN) {
            if (life.m_128441_(key)) {
                // Realm holds an index into the level list, Name is text, and every other value is
                // read as a long.
                String value = key.equals("Realm") ? CultivationLevels.allLevels().get(life.m_128451_(key))
                        : key.equals("Name") ? life.m_128461_(key) : String.valueOf(life.m_128454_(key));
                graphics.m_280614_(f_96547_, Component.m_237110_(KEY + key, value), window.x() + 12, y, 0xff72cfff, false);
                // The y position advances only for values present, so absent keys leave no blank
                // rows.
                y += 11;
            }
        }
        // The location row goes directly under the last value shown.
        if (life.m_128441_("WorldMap")) {
            String place = life.m_128469_("WorldMap").m_128461_("CurrentLocation");
            graphics.m_280614_(f_96547_, Component.m_237110_(KEY + "Location", place), window.x() + 12, y, 0xff72cfff, false);
        }
        graphics.m_280168_().m_85849_();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click on the close area closes the screen before any button sees it.
        if (button == 0 && SystemGuiTextures.isOverClose(mouseX, mouseY, window.x(), window.y(), window.width())) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // Returning false lets the world keep running behind the window.
        return false;
    }
}
