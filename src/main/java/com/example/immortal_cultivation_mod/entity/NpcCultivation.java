package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cultivator NPC cultivating on its own, kept in its profile's "AutonomousCultivation". Below its
 * stage's threshold it meditates (state 1), gaining a 72000th of the threshold a tick, the fraction
 * kept as Fraction. At the threshold it spends half its Qi on a breakthrough channel (state 2) of
 * 200 Ticks, whose end its Luck decides: success raises it a stage, its stats with it, and rests it
 * 1200 ticks; failure costs a tenth of the threshold and rests it 2400 (RestTicks). Attempts,
 * Successes and LastOutcome record it. Damage breaks a channel off, keeping the progress, for a
 * rest of 600. A blocker stops it (see blocker); an NPC without AI does nothing.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCultivation {
    private static final String TRAINING = "AutonomousCultivation";
    private static final int MEDITATING = 1;
    private static final int CHANNELLING = 2;
    private static final int CHANNEL_TICKS = 200;
    private static final double TICKS_PER_THRESHOLD = 72000.0D;
    private static final int SUCCESS_REST = 1200;
    private static final int FAILURE_REST = 2400;
    private static final int INTERRUPT_REST = 600;

    private NpcCultivation() {
    }

    /** One tick of the NPC's cultivation, on the server. */
    public static void tick(PathfinderMob mob) {
        if (mob.m_9236_().f_46443_ || mob.m_21525_() || !(mob instanceof CultivationNpc npc)) return;
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (!profile.m_128425_(TRAINING, Tag.TAG_COMPOUND)) profile.m_128365_(TRAINING, new CompoundTag());
        CompoundTag training = profile.m_128469_(TRAINING);
        String blocker = blocker(mob);
        int channel = training.m_128451_("Ticks");
        if (channel > 0) {
            if (blocker != null) {
                interrupt(mob);
            } else if (channel > 1) {
                training.m_128405_("Ticks", channel - 1);
                npc.setNpcCultivationState(CHANNELLING);
            } else {
                training.m_128405_("Ticks", 0);
                resolve(mob, profile, training);
            }
            return;
        }
        int rest = training.m_128451_("RestTicks");
        if (rest > 0 || blocker != null) {
            training.m_128405_("RestTicks", Math.max(0, rest - 1));
            npc.setNpcCultivationState(0);
            return;
        }
        String realm = profile.m_128461_("Realm");
        long goal = CultivationLevels.getTotalQiNeeded(realm);
        long progress = profile.m_128454_("CultivationProgress");
        int cost = profile.m_128451_("MaxQi") / 2;
        if (progress >= goal && profile.m_128451_("Qi") >= cost) {
            profile.m_128405_("Qi", profile.m_128451_("Qi") - cost);
            training.m_128405_("Ticks", CHANNEL_TICKS);
            training.m_128405_("Attempts", training.m_128451_("Attempts") + 1);
            npc.setNpcCultivationState(CHANNELLING);
            return;
        }
        npc.setNpcCultivationState(MEDITATING);
        if (progress < goal) {
            double gained = training.m_128459_("Fraction") + goal / TICKS_PER_THRESHOLD;
            training.m_128347_("Fraction", gained - Math.floor(gained));
            profile.m_128356_("CultivationProgress", Math.min(goal, progress + (long) gained));
        }
    }

    /** The channel's end: Luck in a hundred is the chance of the next stage. */
    private static void resolve(PathfinderMob mob, CompoundTag profile, CompoundTag training) {
        String realm = profile.m_128461_("Realm");
        long goal = CultivationLevels.getTotalQiNeeded(realm);
        long progress = profile.m_128454_("CultivationProgress");
        if (mob.m_217043_().m_188500_() < LuckSystem.luck(mob) / 100.0D) {
            String next = CultivationLevels.getNextStage(realm);
            CultivationLevels.LevelDef from = CultivationLevels.getLevelDef(realm);
            CultivationLevels.LevelDef to = CultivationLevels.getLevelDef(next);
            profile.m_128359_("Realm", next);
            profile.m_128356_("CultivationProgress", progress - goal);
            profile.m_128405_("MaxQi", to.maxQi());
            profile.m_128405_("Qi", to.maxQi());
            profile.m_128405_("Age", profile.m_128451_("Age") + to.maxAge() - from.maxAge());
            raise(mob, Attributes.f_22276_, to.maxHp());
            raise(mob, Attributes.f_22284_, to.armor());
            AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
            if (attack != null) attack.m_22100_(attack.m_22115_() + CultivationLevels.getRealmIndex(next));
            mob.m_21153_(mob.m_21233_());
            training.m_128405_("Successes", training.m_128451_("Successes") + 1);
            training.m_128359_("LastOutcome", "success");
            training.m_128405_("RestTicks", SUCCESS_REST);
        } else {
            profile.m_128356_("CultivationProgress", Math.max(0L, progress - (goal - goal * 9L / 10L)));
            training.m_128359_("LastOutcome", "failed");
            training.m_128405_("RestTicks", FAILURE_REST);
        }
        ((CultivationNpc) mob).setNpcCultivationState(0);
    }

    /** Raises the attribute's base to the value, never lowers it. */
    private static void raise(PathfinderMob mob, Attribute attribute, double value) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null && instance.m_22115_() < value) instance.m_22100_(value);
    }

    /**
     * Breaks off the NPC's meditation or channel: a broken channel keeps its progress, is recorded
     * as "interrupted" and rests it 600 ticks.
     */
    public static void interrupt(PathfinderMob mob) {
        if (!(mob instanceof CultivationNpc npc)) return;
        CompoundTag training = NpcProfile.cultivationProfile(mob).m_128469_(TRAINING);
        if (training.m_128451_("Ticks") > 0) {
            training.m_128405_("Ticks", 0);
            training.m_128359_("LastOutcome", "interrupted");
            training.m_128405_("RestTicks", Math.max(training.m_128451_("RestTicks"), INTERRUPT_REST));
        }
        npc.setNpcCultivationState(0);
    }

    /**
     * What keeps the NPC from cultivating, null for nothing: "mortal", "no_method", "method_limit"
     * (its stage is its method's last), "following" a player, "combat" while it has a target, or
     * "unsafe_ground" off the ground. Reads the profile only.
     */
    public static String blocker(PathfinderMob mob) {
        CompoundTag profile = mob.getPersistentData().m_128469_("ImmortalCultivationNpc");
        String realm = profile.m_128461_("Realm");
        CultivationMethods.MethodDef method = CultivationMethods.get(profile.m_128461_("Method"));
        if (CultivationLevels.isMortal(realm)) return "mortal";
        if (method == null) return "no_method";
        if (CultivationLevels.getStageIndex(realm) >= CultivationLevels.getStageIndex(method.limitLevel())) {
            return "method_limit";
        }
        if (profile.m_128403_("FollowingPlayer")) return "following";
        if (mob.m_5448_() != null) return "combat";
        if (!mob.m_20096_()) return "unsafe_ground";
        return null;
    }

    /** The NPC's cultivation as text for the debug editor; reads only, draws no random number. */
    public static List<String> debugLines(PathfinderMob mob) {
        CompoundTag profile = mob.getPersistentData().m_128469_("ImmortalCultivationNpc");
        CompoundTag training = profile.m_128469_(TRAINING);
        String realm = profile.m_128461_("Realm");
        String blocker = blocker(mob);
        return List.of(
                "realm " + realm + ", progress " + profile.m_128454_("CultivationProgress") + "/"
                        + CultivationLevels.getTotalQiNeeded(realm),
                "qi " + profile.m_128451_("Qi") + "/" + profile.m_128451_("MaxQi") + ", method "
                        + profile.m_128461_("Method"),
                "state " + ((CultivationNpc) mob).npcCultivationState() + ", channel " + training.m_128451_("Ticks")
                        + ", rest " + training.m_128451_("RestTicks"),
                "attempts " + training.m_128451_("Attempts") + ", successes " + training.m_128451_("Successes")
                        + ", last " + training.m_128461_("LastOutcome"),
                "blocker " + (blocker == null ? "none" : blocker));
    }

    /** Real damage breaks a channel off. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getAmount() > 0 && event.getEntity() instanceof PathfinderMob mob && mob instanceof CultivationNpc
                && !mob.m_9236_().f_46443_) {
            interrupt(mob);
        }
    }
}
