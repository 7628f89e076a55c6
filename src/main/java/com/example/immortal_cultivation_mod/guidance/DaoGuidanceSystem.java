package com.example.immortal_cultivation_mod.guidance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's Dao guidance, kept in persistent data "ImmortalCultivationDaoGuidance": the
 * discovered side chapters, each chapter's objective index, the completed chapters and how often
 * each "guide_" action was observed. A chapter moves on over every gameplay objective already
 * observed and stops at a reading, which only its acknowledgement passes.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceSystem {
    private static final String KEY = "ImmortalCultivationDaoGuidance";
    /** The layout with the lessons put into storage_equipment and forging (chosen number). */
    private static final int VERSION = 2;

    private DaoGuidanceSystem() {
    }

    /**
     * The state, moved once from the older layout: lessons were put in before storage_equipment's
     * objective 2 and forging's objective 4, so indices from there move up by one and two.
     */
    private static CompoundTag state(ServerPlayer player) {
        CompoundTag state = player.getPersistentData().m_128469_(KEY);
        if (state.m_128451_("Version") < VERSION) {
            CompoundTag indices = child(state, "ObjectiveIndex");
            shift(indices, "storage_equipment", 2, 1);
            shift(indices, "forging", 4, 2);
            state.m_128405_("Version", VERSION);
        }
        player.getPersistentData().m_128365_(KEY, state);
        return state;
    }

    private static void shift(CompoundTag indices, String chapter, int from, int by) {
        if (indices.m_128451_(chapter) >= from) {
            indices.m_128405_(chapter, indices.m_128451_(chapter) + by);
        }
    }

    /** The nested tag, put into the state if it was absent so that writes to it stay. */
    private static CompoundTag child(CompoundTag state, String key) {
        CompoundTag child = state.m_128469_(key);
        state.m_128365_(key, child);
        return child;
    }

    /**
     * Counts the observed action (already prefixed); its first observation gives its hint. Every
     * chapter with an objective on it is discovered and moves on.
     */
    public static void record(ServerPlayer player, String action) {
        CompoundTag observed = child(state(player), "Observed");
        int count = observed.m_128451_(action) + 1;
        observed.m_128405_(action, count);
        if (count == 1) {
            DaoGuidanceObservations.notice(player, action);
        }
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (chapter.objectives().stream().anyMatch(objective -> action.equals(objective.action()))) {
                discover(player, chapter.id());
            }
        }
    }

    /** Makes the chapter known (a secret one is announced once) and moves it over what was observed. */
    public static void discover(ServerPlayer player, String id) {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(id);
        if (chapter == null) {
            return;
        }
        CompoundTag discovered = child(state(player), "Discovered");
        if (!discovered.m_128471_(id)) {
            discovered.m_128379_(id, true);
            if (chapter.secret()) {
                player.m_213846_(Component.m_237110_("guidance.immortal_cultivation_mod.discovered",
                        Component.m_237115_("guidance.immortal_cultivation_mod." + id)));
            }
        }
        advance(player, chapter);
    }

    /**
     * Passes the reading "read:chapter:step_n" only when it is the current objective of a chapter
     * the player can see; gameplay ids, stale or later readings and locked chapters do nothing.
     */
    public static void acknowledge(ServerPlayer player, String reading) {
        String[] parts = reading.split(":");
        DaoGuidanceContent.Chapter chapter = parts.length == 3 && parts[0].equals("read")
                ? DaoGuidanceContent.chapter(parts[1]) : null;
        if (chapter == null) {
            return;
        }
        CompoundTag state = state(player);
        int index = state.m_128469_("ObjectiveIndex").m_128451_(chapter.id());
        if (chapter.secret() && !state.m_128469_("Discovered").m_128471_(chapter.id())
                || state.m_128469_("Completed").m_128471_(chapter.id()) || index >= chapter.objectives().size()
                || !chapter.objectives().get(index).reading() || !parts[2].equals("step_" + (index + 1))) {
            return;
        }
        child(state, "ObjectiveIndex").m_128405_(chapter.id(), index + 1);
        advance(player, chapter);
    }

    /**
     * The player's reading of the guidance: each chapter's current reading is passed through
     * acknowledge, and every reading passed is told to the player.
     */
    public static void read(ServerPlayer player) {
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            int index = state(player).m_128469_("ObjectiveIndex").m_128451_(chapter.id());
            String step = "step_" + (index + 1);
            acknowledge(player, "read:" + chapter.id() + ":" + step);
            if (state(player).m_128469_("ObjectiveIndex").m_128451_(chapter.id()) != index) {
                notice(player, "read", Component.m_237115_("guidance.immortal_cultivation_mod." + chapter.id() + "." + step));
            }
        }
    }

    /** Moves the chapter over its observed gameplay objectives; at its end it is completed. */
    private static void advance(ServerPlayer player, DaoGuidanceContent.Chapter chapter) {
        CompoundTag state = state(player);
        if (state.m_128469_("Completed").m_128471_(chapter.id())) {
            return;
        }
        int index = state.m_128469_("ObjectiveIndex").m_128451_(chapter.id());
        while (index < chapter.objectives().size() && !chapter.objectives().get(index).reading()
                && DaoGuidanceObservations.observed(state, chapter.objectives().get(index).action(),
                        chapter.objectives().get(index).target())) {
            index++;
        }
        child(state, "ObjectiveIndex").m_128405_(chapter.id(), index);
        if (index == chapter.objectives().size()) {
            child(state, "Completed").m_128379_(chapter.id(), true);
            player.m_213846_(Component.m_237110_("guidance.immortal_cultivation_mod.completed",
                    Component.m_237115_("guidance.immortal_cultivation_mod." + chapter.id())));
        }
    }

    /** Shows the player a hint of the guidance. */
    public static void hint(ServerPlayer player, String hint) {
        player.m_213846_(Component.m_237115_("guidance.immortal_cultivation_mod.hint." + hint));
    }

    /** Shows the player a notice of the guidance about the thing named. */
    public static void notice(ServerPlayer player, String notice, Component subject) {
        player.m_213846_(Component.m_237110_("guidance.immortal_cultivation_mod.notice." + notice, subject));
    }

    /** The server's players are watched each tick for what they carry, wear and meet. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            DaoGuidanceObservations.tick(player);
        }
    }
}
