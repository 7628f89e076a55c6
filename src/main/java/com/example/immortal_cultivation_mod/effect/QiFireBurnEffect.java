/*
 * A harmful effect that drains qi from the affected entity, but only while its amplifier is above
 * zero and at most once per 20 game ticks. The time of the last drain is stored under a fixed key
 * in the entity's persistent data. Each drain takes one fiftieth of the target's maximum qi,
 * rounded up and never below one. Players lose it from their cultivation attachment and are then
 * synced. Cultivation NPCs lose it through their profile.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.flame.FlameBurnIcons;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class QiFireBurnEffect extends MobEffect implements BackportedEffectTick {
    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new FlameBurnIcons());
    }

    public QiFireBurnEffect() { super(MobEffectCategory.HARMFUL, 0x1B4DFF); }
    /**
     * Ticking is requested only for amplifier 1 and above, so an amplifier of 0 never drains; the
     * tick method repeats this guard.
     */
    @Override public boolean m_6584_(int duration, int amplifier) {
        return amplifier > 0;
    }

    @Override public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_ || amplifier <= 0) {
            return true;
        }
        long now = entity.m_9236_().m_46467_();
        CompoundTag tag = entity.getPersistentData();
        String key = "icmDragonQiBurnTick";
        long last = tag.m_128454_(key);
        // Drain at most once every 20 game ticks
        if (tag.m_128441_(key) && now >= last && now - last < 20L) {
            return true;
        }
        tag.m_128356_(key, now);
        if (entity instanceof ServerPlayer player && (!player.m_7500_() && !player.m_5833_())) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Summed as long and floored at 1, so a large bonus cannot overflow int and the damage
            // below is never zero.
            long maxQi = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + (long) data.maxQiBonus());
            // Ceiling of maxQi / 50: 1000 gives 20, 51 gives 2, and 1 gives 1.
            long damage = Math.max(1L, (maxQi + 49L) / 50L);
            // Damage is clamped to Integer.MAX_VALUE before the cast, and qi never drops below 0.
            ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - (int) Math.min(Integer.MAX_VALUE, damage))));
            ServerEvents.syncPlayerData(player);
        } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            int maxQi = NpcProfile.maxQi(mob, npc.npcArchetype());
            long damage = Math.max(1L, (maxQi + 49L) / 50L);
            NpcProfile.drainQi(mob, npc.npcArchetype(), (int) Math.min(Integer.MAX_VALUE, damage));
        }
        return true;
    }
}
