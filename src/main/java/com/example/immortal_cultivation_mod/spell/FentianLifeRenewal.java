package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The burning life renewal of the fentian method: a cultivator of it whom a blow would kill lives
 * on with one point of health and a renewal pending, the first of every death protection. A
 * second lethal blow while the renewal is pending is not caught by it.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FentianLifeRenewal {
    /** The game time the pending renewal began at. */
    private static final String KEY = "ImmortalCultivationFentianRenewal";

    private FentianLifeRenewal() {
    }

    public static boolean isPending(ServerPlayer player) {
        return player.getPersistentData().m_128441_(KEY);
    }

    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_(KEY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || isPending(player)
                || !CultivationMethods.isFentianLifeRenewal(ModAttachments.getData(player).activeCultivationMethod())) {
            return;
        }
        event.setCanceled(true);
        player.m_21153_(1.0F);
        player.getPersistentData().m_128356_(KEY, player.m_9236_().m_46467_());
    }
}
