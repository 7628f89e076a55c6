package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The operator's debug eye on fortune: the luck page (Luck, Karma, chances, scar, wards, channel,
 * cooldowns, why exploring turns up nothing) and the log of the chances rolled and the notes
 * taken for the player, its latest 64 entries with a count of all. Only an operator whose eye is
 * on (ModPayloads.isDebugEyeEnabled) is logged, and sent the page once a second; reading the page
 * changes nothing and draws no chance.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DebugEyeDiagnostics {
    private static final String KEY = "debug_eye.immortal_cultivation_mod.";
    private static final int HISTORY = 64;
    private static final Map<UUID, Log> LOGS = new HashMap<>();

    private DebugEyeDiagnostics() {
    }

    private static final class Log {
        private final Deque<Component> events = new ArrayDeque<>();
        private int rolls;
        private int successes;
        private int notes;

        private void add(Component event) {
            events.addLast(event);
            if (events.size() > HISTORY) events.removeFirst();
        }
    }

    public static DebugEyePayloads.Snapshot snapshot(ServerPlayer player) {
        CompoundTag fate = LuckSystem.peek(player);
        long now = player.m_9236_().m_46467_();
        int luck = LuckSystem.luck(player);
        List<Component> page = new ArrayList<>();
        page.add(row("luck", luck));
        page.add(row("karma", LuckSystem.karma(player)));
        page.add(row("opportunity", percent(LuckRules.opportunityChance(luck))));
        page.add(row("scar", Math.max(0L, fate.m_128454_("ScarUntil") - now)));
        page.add(row("avoid", Math.max(0L, fate.m_128454_("AvoidUntil") - now)));
        page.add(row("channel", fate.m_128441_("Channel") ? fate.m_128469_("Channel").m_128461_("Id") : "-"));
        for (String key : fate.m_128431_().stream().sorted().toList()) {
            if (key.startsWith("Cooldown_")) {
                page.add(row("cooldown", key.substring(9), Math.max(0L, fate.m_128454_(key) - now)));
            }
        }
        page.add(explorationGate(player));
        Log log = LOGS.get(player.m_20148_());
        List<Component> events = new ArrayList<>();
        if (log != null) {
            events.addAll(log.events);
            events.add(row("counter", log.rolls, log.successes, log.notes));
        }
        events.add(Component.m_237115_(KEY + "hint"));
        return new DebugEyePayloads.Snapshot(now, page, events);
    }

    /**
     * Settles a chance with the draw given, logging the plain chance, the chance with Luck and the
     * draw; true when the draw falls below the chance with Luck.
     */
    public static boolean roll(ServerPlayer player, String kind, double base, double withLuck, double draw) {
        boolean success = draw < withLuck;
        Log log = log(player);
        if (log != null) {
            log.rolls++;
            if (success) log.successes++;
            log.add(row(success ? "roll.success" : "roll.failure", kind, percent(base), percent(withLuck),
                    String.format(Locale.ROOT, "%.4f", draw)));
        }
        return success;
    }

    public static void note(ServerPlayer player, String kind, String what, Object value) {
        Log log = log(player);
        if (log != null) {
            log.notes++;
            log.add(row("note", kind, what, value));
        }
    }

    /**
     * Why exploring turns up no opportunity now: never in creative or spectator mode, nor for a
     * player who has not moved from where they last explored.
     */
    public static Component explorationGate(ServerPlayer player) {
        CompoundTag fate = LuckSystem.peek(player);
        if (player.m_7500_() || player.m_5833_()) return Component.m_237115_(KEY + "gate.creative");
        if (fate.m_128441_("LastExplore") && fate.m_128454_("LastExplore") == player.m_20183_().m_121878_()) {
            return Component.m_237115_(KEY + "gate.movement");
        }
        return Component.m_237115_(KEY + "gate.open");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.m_9236_().m_46467_() % 20L == 0L) {
            send(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOGS.remove(event.getEntity().m_20148_());
    }

    /** Sends the page to the player's client while their eye is on. */
    public static void send(ServerPlayer player) {
        if (ModPayloads.isDebugEyeEnabled(player) && !(player instanceof FakePlayer) && player.f_8906_ != null) {
            PacketDistributor.sendToPlayer(player, snapshot(player));
        }
    }

    private static Log log(ServerPlayer player) {
        if (!ModPayloads.isDebugEyeEnabled(player)) {
            LOGS.remove(player.m_20148_());
            return null;
        }
        return LOGS.computeIfAbsent(player.m_20148_(), id -> new Log());
    }

    private static Component row(String name, Object... values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
        return Component.m_237110_(KEY + name, args);
    }

    private static String percent(double chance) {
        return String.format(Locale.ROOT, "%.2f%%", chance * 100.0D);
    }
}
