package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The life simulation system: a simulated life, kept in the outer system data under
 * "LifeSimulation", that the player starts, lives year by year and settles, and whose inheritance
 * the player then claims once. Only a player wearing the life simulation system acts on it.
 * Attempts, Insight, Upgrades and the EndingCollection carry over from life to life.
 */
public final class LifeSimulationSystem {
    public static final String KEY = "LifeSimulation";
    private static final int DEFAULT_ATTEMPTS = 3;
    private static final int START_AGE = 6;
    private static final int ACTION_POINTS = 3;
    private static final long YEARLY_PROGRESS = 100L;
    private static final long WORK_WAGE = 100L;
    private static final int MATERIAL_STONES = 18;
    private static final List<String> SURNAMES = List.of("李", "王", "张", "林", "陈");
    private static final List<String> GIVEN_NAMES = List.of("青云", "长生", "逍遥", "若水", "明远");
    private static final List<String> INHERITANCES = List.of("materials", "progress", "insight");

    private LifeSimulationSystem() {
    }

    public static void setAttempts(ServerPlayer player, int attempts) {
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag life = outer.m_128469_(KEY);
        life.m_128405_("Attempts", attempts);
        outer.m_128365_(KEY, life);
        OuterSystemData.save(player, outer);
    }

    /** Runs the action; an action the life is not in a state for changes nothing. */
    public static void handleAction(ServerPlayer player, String action) {
        if (OuterSystemData.type(player) != OuterSystemType.LIFE_SIMULATION) {
            return;
        }
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag life = outer.m_128469_(KEY);
        boolean changed;
        if (action.equals("start")) {
            CompoundTag started = start(player, life);
            changed = started != null;
            life = changed ? started : life;
        } else if (action.startsWith("inherit:")) {
            changed = inherit(player, life, action.substring("inherit:".length()));
        } else if (!living(life)) {
            changed = false;
        } else if (action.equals("settle")) {
            finish(life, "settled");
            changed = true;
        } else if (action.equals("advance") || action.equals("advance_5")) {
            changed = false;
            for (int year = action.equals("advance") ? 1 : 5; year > 0 && living(life) && advance(life); year--) {
                changed = true;
                // Each year lived is an event of the life for the Dao guidance.
                DaoGuidanceObservations.record(player, "life_event");
            }
        } else if (action.startsWith("choice:")) {
            changed = choose(life, action.substring("choice:".length()));
        } else if (action.equals("activity:work")) {
            changed = !life.m_128441_("CurrentEvent") && life.m_128451_("AnnualActionPoints") > 0;
            if (changed) {
                life.m_128405_("AnnualActionPoints", life.m_128451_("AnnualActionPoints") - 1);
                life.m_128356_("Wealth", life.m_128454_("Wealth") + WORK_WAGE);
            }
        } else if (action.startsWith("map:")) {
            changed = !life.m_128441_("CurrentEvent") && LifeSimulationWorldMap.act(life, action.substring("map:".length()));
        } else {
            changed = false;
        }
        if (changed) {
            outer.m_128365_(KEY, life);
            OuterSystemData.save(player, outer);
            // The guidance sees the start, a choice, the settling and the claimed inheritance.
            String observed = action.equals("start") ? "life_started" : action.startsWith("choice:") ? "life_choice"
                    : action.equals("settle") ? "life_settled" : action.startsWith("inherit:") ? "life_finished" : "";
            if (!observed.isEmpty()) {
                DaoGuidanceObservations.record(player, observed);
            }
        }
    }

    private static boolean living(CompoundTag life) {
        return life.m_128471_("Active") && life.m_128471_("Alive") && !life.m_128471_("Finished")
                && life.m_128441_("Name");
    }

    /** A new life, for one attempt, once the last one's inheritance is claimed; null when refused. */
    private static CompoundTag start(ServerPlayer player, CompoundTag old) {
        int attempts = old.m_128441_("Attempts") ? old.m_128451_("Attempts") : DEFAULT_ATTEMPTS;
        if (old.m_128471_("Active") || attempts <= 0) {
            return null;
        }
        CompoundTag life = new CompoundTag();
        life.m_128405_("Attempts", attempts - 1);
        life.m_128405_("Insight", old.m_128451_("Insight"));
        life.m_128365_("Upgrades", old.m_128437_("Upgrades", Tag.TAG_STRING));
        life.m_128365_("EndingCollection", old.m_128437_("EndingCollection", Tag.TAG_STRING));
        life.m_128379_("Active", true);
        life.m_128379_("Alive", true);
        life.m_128379_("Finished", false);
        life.m_128379_("RewardClaimed", false);
        var random = player.m_217043_();
        life.m_128359_("Name", SURNAMES.get(random.m_188503_(SURNAMES.size()))
                + GIVEN_NAMES.get(random.m_188503_(GIVEN_NAMES.size())));
        life.m_128362_("SimulationId", UUID.randomUUID());
        life.m_128405_("Age", START_AGE);
        life.m_128405_("Realm", 0);
        life.m_128405_("HighestRealm", 0);
        life.m_128405_("MaximumLifespan", lifespan(0));
        life.m_128405_("Health", 100);
        life.m_128405_("Mentality", 100);
        life.m_128405_("Reputation", 0);
        life.m_128405_("Morality", 0);
        life.m_128356_("Wealth", 0L);
        life.m_128356_("CultivationProgress", 0L);
        life.m_128405_("AnnualActionPoints", ACTION_POINTS);
        life.m_128365_("Flags", new ListTag());
        life.m_128365_(LifeSimulationWorldMap.KEY, LifeSimulationWorldMap.start());
        return life;
    }

    private static int lifespan(int realm) {
        return CultivationLevels.getLevelDef(CultivationLevels.allLevels().get(realm)).maxAge();
    }

    /**
     * A year: the action points come back, the cultivation grows and breaks through, a journey
     * goes on; at the end of the lifespan the life ends. Not while an event or an arrival waits.
     */
    private static boolean advance(CompoundTag life) {
        if (life.m_128441_("CurrentEvent") || LifeSimulationWorldMap.hasPendingArrival(life)) {
            return false;
        }
        life.m_128405_("Age", life.m_128451_("Age") + 1);
        life.m_128405_("AnnualActionPoints", ACTION_POINTS);
        List<String> levels = CultivationLevels.allLevels();
        long progress = life.m_128454_("CultivationProgress") + YEARLY_PROGRESS;
        int realm = life.m_128451_("Realm");
        while (realm < levels.size() - 1 && progress >= CultivationLevels.getTotalQiNeeded(levels.get(realm))) {
            progress -= CultivationLevels.getTotalQiNeeded(levels.get(realm));
            realm++;
            life.m_128405_("MaximumLifespan", lifespan(realm));
        }
        life.m_128356_("CultivationProgress", progress);
        life.m_128405_("Realm", realm);
        life.m_128405_("HighestRealm", Math.max(realm, life.m_128451_("HighestRealm")));
        LifeSimulationWorldMap.travel(life);
        if (life.m_128451_("Age") >= life.m_128451_("MaximumLifespan")) {
            finish(life, "lifespan_end");
        }
        return true;
    }

    /** Takes a choice of the waiting event: its effects, "stat:amount", are added to the life. */
    private static boolean choose(CompoundTag life, String id) {
        ListTag choices = life.m_128469_("CurrentEvent").m_128437_("Choices", Tag.TAG_COMPOUND);
        for (int i = 0; i < choices.size(); i++) {
            if (!choices.m_128728_(i).m_128461_("Id").equals(id)) {
                continue;
            }
            ListTag effects = choices.m_128728_(i).m_128437_("Effects", Tag.TAG_STRING);
            for (int j = 0; j < effects.size(); j++) {
                String[] effect = effects.m_128778_(j).split(":");
                String stat = Character.toUpperCase(effect[0].charAt(0)) + effect[0].substring(1);
                long amount = Long.parseLong(effect[1]);
                if (life.m_128425_(stat, Tag.TAG_LONG)) {
                    life.m_128356_(stat, life.m_128454_(stat) + amount);
                } else {
                    life.m_128405_(stat, (int) (life.m_128451_(stat) + amount));
                }
            }
            life.m_128473_("CurrentEvent");
            return true;
        }
        return false;
    }

    /**
     * Ends the life where it stands: the score of its years (30 each), a quarter of its wealth and
     * 1,100 a realm; a hundredth of it, 8 to 160, is earned as insight. Waiting events and travel
     * end, and three inheritances are offered.
     */
    private static void finish(CompoundTag life, String ending) {
        life.m_128379_("Finished", true);
        life.m_128379_("Alive", false);
        life.m_128379_("RewardClaimed", false);
        long score = life.m_128451_("Age") * 30L + life.m_128454_("Wealth") / 4 + life.m_128451_("Realm") * 1_100L;
        life.m_128356_("Score", score);
        int insight = (int) Math.max(8L, Math.min(160L, score / 100));
        life.m_128405_("InsightEarned", insight);
        life.m_128405_("Insight", life.m_128451_("Insight") + insight);
        life.m_128473_("CurrentEvent");
        LifeSimulationWorldMap.clear(life);
        ListTag rewards = new ListTag();
        for (String id : INHERITANCES) {
            CompoundTag reward = new CompoundTag();
            reward.m_128359_("Id", id);
            rewards.add(reward);
        }
        life.m_128365_("InheritanceRewards", rewards);
        ListTag endings = life.m_128437_("EndingCollection", Tag.TAG_STRING);
        if (!endings.contains(StringTag.m_129297_(ending))) {
            endings.add(StringTag.m_129297_(ending));
        }
        life.m_128365_("EndingCollection", endings);
    }

    /**
     * Claims one inheritance of a finished life: 18 spirit stones, a tenth of the life's
     * cultivation progress as the player's own, or the earned insight once more. The life is
     * then complete.
     */
    private static boolean inherit(ServerPlayer player, CompoundTag life, String id) {
        if (!life.m_128471_("Active") || !life.m_128471_("Finished") || life.m_128471_("RewardClaimed")
                || !INHERITANCES.contains(id)) {
            return false;
        }
        switch (id) {
            case "materials" -> {
                ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE.get(), MATERIAL_STONES);
                if (!player.m_150109_().m_36054_(stones)) {
                    player.m_36176_(stones, false);
                }
            }
            case "progress" -> {
                ModAttachments.CultivationData data = ModAttachments.getData(player);
                ModAttachments.setData(player, data.withCultivationProgress(
                        data.cultivationProgress() + life.m_128454_("CultivationProgress") / 10));
                ServerEvents.syncPlayerData(player);
            }
            default -> life.m_128405_("Insight", life.m_128451_("Insight") + life.m_128451_("InsightEarned"));
        }
        life.m_128379_("RewardClaimed", true);
        life.m_128379_("Active", false);
        return true;
    }
}
