package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What an NPC knows of its enemies, only from what it saw: where it last saw each, how often, how
 * its Qi stood when it saw it cast, that it fights at range or defends itself, its realm once its
 * aura showed it, and whether it saw it die. The memory, the profile's CombatKnowledge by enemy
 * id, holds at most 12 enemies and forgets one unseen for 6000 ticks. It also keeps which of its
 * own arts the NPC has shown, in its combat state.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatKnowledge {
    private static final int MEMORY = 12;
    private static final long FORGET_TICKS = 6000L;
    private static final double WITNESS_RANGE = 32.0D;

    /**
     * The NPC's picture of an enemy: its realm above the NPC's (0 while unknown), its Qi as a
     * share of its maximum (-1 while unknown), whether it fights at range or defends itself, where
     * the NPC last saw it (null if never) and how often.
     */
    public record View(int realmDelta, float qi, boolean ranged, boolean defends, Vec3 lastPosition,
            int observations) {
    }

    private NpcCombatKnowledge() {
    }

    /**
     * The observer looks at the enemy and learns, if it sees it, where it is, and that it cast
     * (its Qi then and that it fights at range), defended itself, or showed its realm's aura.
     */
    public static View observe(PathfinderMob observer, LivingEntity enemy, boolean cast, boolean defended,
            boolean aura) {
        if (!observer.m_142582_(enemy)) {
            return view(observer, enemy);
        }
        CompoundTag entry = see(observer, enemy);
        if (cast) {
            entry.m_128379_("Ranged", true);
            float qi = qiShare(enemy);
            if (qi >= 0.0F) entry.m_128350_("Qi", qi);
        }
        if (defended) entry.m_128379_("Defends", true);
        int realm = realm(enemy);
        if (aura && realm >= 0) entry.m_128405_("RealmDelta", realm - realm(observer));
        return view(entry);
    }

    /** What the observer knows of the enemy now. */
    public static View view(PathfinderMob observer, LivingEntity enemy) {
        return view(memory(observer).m_128469_(enemy.m_20148_().toString()));
    }

    private static View view(CompoundTag entry) {
        return new View(entry.m_128451_("RealmDelta"), entry.m_128441_("Qi") ? entry.m_128457_("Qi") : -1.0F,
                entry.m_128471_("Ranged"), entry.m_128471_("Defends"),
                entry.m_128441_("X") ? new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z")) : null,
                entry.m_128451_("Observations"));
    }

    /** Whether the NPC has shown the art in a fight. */
    public static boolean wasRevealed(PathfinderMob mob, String spell) {
        return NpcCombatBrain.state(mob).m_128469_("Revealed").m_128441_(spell);
    }

    /** The NPC has shown the art. */
    public static void reveal(PathfinderMob mob, String spell) {
        CompoundTag state = NpcCombatBrain.state(mob);
        CompoundTag revealed = state.m_128469_("Revealed");
        revealed.m_128356_(spell, mob.m_9236_().m_46467_());
        state.m_128365_("Revealed", revealed);
    }

    /** Each NPC near that fought or saw the dying one remembers its death. */
    @SubscribeEvent
    public static void witnessedDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        for (PathfinderMob mob : victim.m_9236_().m_6443_(PathfinderMob.class,
                victim.m_20191_().m_82400_(WITNESS_RANGE), mob -> mob instanceof CultivationNpc && mob != victim
                        && (mob.m_5448_() == victim || mob.m_142582_(victim)))) {
            see(mob, victim).m_128379_("Died", true);
        }
    }

    /** Whether the NPC saw the body of this escaped soul die, so that it knows the soul for its own. */
    public static boolean witnessedCore(PathfinderMob mob, EscapedYuanyingCoreEntity core) {
        UUID origin = core.originalDragon();
        return origin != null && memory(mob).m_128469_(origin.toString()).m_128471_("Died");
    }

    /** The enemy's entry, seen now where it is; the oldest entry past the limit is forgotten. */
    private static CompoundTag see(PathfinderMob observer, LivingEntity enemy) {
        CompoundTag memory = memory(observer);
        String key = enemy.m_20148_().toString();
        CompoundTag entry = memory.m_128469_(key);
        entry.m_128356_("LastSeen", observer.m_9236_().m_46467_());
        entry.m_128347_("X", enemy.m_20185_());
        entry.m_128347_("Y", enemy.m_20186_());
        entry.m_128347_("Z", enemy.m_20189_());
        entry.m_128405_("Observations", entry.m_128451_("Observations") + 1);
        memory.m_128365_(key, entry);
        while (memory.m_128440_() > MEMORY) {
            String oldest = null;
            for (String other : memory.m_128431_()) {
                if (!other.equals(key) && (oldest == null || memory.m_128469_(other).m_128454_("LastSeen")
                        < memory.m_128469_(oldest).m_128454_("LastSeen"))) {
                    oldest = other;
                }
            }
            memory.m_128473_(oldest);
        }
        return entry;
    }

    /** The observer's memory, with the enemies it has not seen for too long forgotten. */
    private static CompoundTag memory(PathfinderMob observer) {
        CompoundTag profile = NpcProfile.cultivationProfile(observer);
        if (!profile.m_128441_("CombatKnowledge")) profile.m_128365_("CombatKnowledge", new CompoundTag());
        CompoundTag memory = profile.m_128469_("CombatKnowledge");
        long now = observer.m_9236_().m_46467_();
        memory.m_128431_().removeIf(key -> now - memory.m_128469_(key).m_128454_("LastSeen") > FORGET_TICKS);
        return memory;
    }

    /** The being's realm index, -1 for one without a cultivation of its own. */
    static int realm(LivingEntity entity) {
        if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        if (entity instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        return -1;
    }

    /** The being's Qi as a share of its maximum, -1 for one without Qi of its own. */
    private static float qiShare(LivingEntity entity) {
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc) {
            CompoundTag profile = NpcProfile.cultivationProfile(mob);
            return profile.m_128451_("Qi") / (float) Math.max(1, profile.m_128451_("MaxQi"));
        }
        if (entity instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int max = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
            return data.qi() / (float) Math.max(1, max);
        }
        return -1.0F;
    }
}
