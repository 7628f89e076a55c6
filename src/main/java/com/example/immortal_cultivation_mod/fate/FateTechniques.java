package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The fate techniques, channelled: the caster pays the Qi up front, and the technique takes hold
 * when the channel has run its time (FateTechniques.tick with the player's ticks).
 * <ul>
 * <li>jietian_duoyun_shu steals fortune from the being in front of the caster: 900 Qi, a channel
 * of 120 ticks, then 900 Qi more, a seventh of the target's Luck moves to the caster, the caster
 * takes 30 Karma and as much again as the target was luckier, and the target is scarred for seven
 * days against further theft. A target gone, dead or beyond 8 blocks breaks the channel: the Qi is
 * lost and the technique rests 60 seconds.</li>
 * <li>bijie_shu: 500 Qi and a channel of 30 ticks keep calamity away for 120 seconds.</li>
 * </ul>
 */
public final class FateTechniques {
    public static final String THEFT = "jietian_duoyun_shu";
    public static final String AVOIDANCE = "bijie_shu";
    private static final double RANGE = 8.0D;
    private static final long SCAR = 7L * 24000L;

    private FateTechniques() {
    }

    /** Starts the technique's channel; false, with nothing paid, when it cannot start. */
    public static boolean start(ServerPlayer player, String id) {
        CompoundTag data = LuckSystem.data(player);
        long now = player.m_9236_().m_46467_();
        if (!(THEFT.equals(id) || AVOIDANCE.equals(id)) || data.m_128441_("Channel")
                || data.m_128454_("Cooldown_" + id) > now) {
            return false;
        }
        LivingEntity target = THEFT.equals(id) ? targetInFront(player) : null;
        if (THEFT.equals(id) && (target == null || LuckSystem.scarred(target))) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), THEFT.equals(id) ? 900 : 500)) {
            return false;
        }
        CompoundTag channel = new CompoundTag();
        channel.m_128359_("Id", id);
        channel.m_128356_("Start", now);
        if (target != null) channel.m_128362_("Target", target.m_20148_());
        data.m_128365_("Channel", channel);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /** Carries the player's channel on: breaks it, or completes it once its time has run. */
    public static void tick(ServerPlayer player) {
        CompoundTag data = LuckSystem.data(player);
        if (!data.m_128441_("Channel")) {
            return;
        }
        CompoundTag channel = data.m_128469_("Channel");
        String id = channel.m_128461_("Id");
        long now = player.m_9236_().m_46467_();
        if (AVOIDANCE.equals(id)) {
            if (now - channel.m_128454_("Start") >= 30L) {
                data.m_128473_("Channel");
                data.m_128356_("AvoidUntil", now + 2400L);
                data.m_128356_("Cooldown_" + id, now + 2400L);
            }
            return;
        }
        Entity found = channel.m_128403_("Target") ? player.m_284548_().m_8791_(channel.m_128342_("Target")) : null;
        if (!(found instanceof LivingEntity target) || !target.m_6084_() || target.m_20270_(player) > RANGE) {
            data.m_128473_("Channel");
            data.m_128356_("Cooldown_" + id, now + 1200L);
            return;
        }
        if (now - channel.m_128454_("Start") < 120L) {
            return;
        }
        data.m_128473_("Channel");
        data.m_128356_("Cooldown_" + id, now + 6000L);
        if (!ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), 900)) {
            return;
        }
        int targetLuck = LuckSystem.luck(target);
        int stolen = targetLuck / 7;
        data.m_128405_("Karma", LuckSystem.karma(player) + 30 + Math.max(0, targetLuck - LuckSystem.luck(player)));
        LuckSystem.change(target, -stolen);
        LuckSystem.change(player, stolen);
        LuckSystem.data(target).m_128356_("ScarUntil", now + SCAR);
        ServerEvents.syncPlayerData(player);
    }

    /** The nearest living being within 8 blocks that the player looks at. */
    private static LivingEntity targetInFront(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE),
                        entity -> entity != player && entity.m_6084_() && entity.m_20270_(player) <= RANGE
                                && entity.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(look) > 0.9D)
                .stream().min(Comparator.comparingDouble(entity -> entity.m_20280_(player))).orElse(null);
    }
}
