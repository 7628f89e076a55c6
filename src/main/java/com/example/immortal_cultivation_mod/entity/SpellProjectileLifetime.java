package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How long a spell's projectile that hits nothing may fly: 600 ticks for the light ball's orb,
 * flying or waiting, 200 for the other spell projectiles (a wind blade, a lightning charge, an
 * elemental technique's). Its deadline is set in game time when it is first seen and saved with
 * it, so a reload does not start it again; past it, the projectile is gone before its next tick.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellProjectileLifetime {
    private static final String DEADLINE = "ImmortalCultivationSpellDeadline";

    private SpellProjectileLifetime() {
    }

    /** The ticks the entity may live; 0 for an entity this does not limit, which keeps its own. */
    public static int maximumTicks(Entity entity) {
        if (entity instanceof LightBeamProjectileEntity) {
            return 600;
        }
        return entity instanceof WindBladeProjectileEntity || entity instanceof LightningProjectileEntity
                || entity instanceof ElementalTechniqueProjectileEntity ? 200 : 0;
    }

    /** Removes the projectile if its time is up, on the server; whether it did. */
    public static boolean expire(Entity entity) {
        int maximum = maximumTicks(entity);
        if (maximum <= 0 || entity.m_9236_().f_46443_) {
            return false;
        }
        long now = entity.m_9236_().m_46467_();
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(DEADLINE)) {
            data.m_128356_(DEADLINE, now + maximum - entity.f_19797_);
        }
        if (now < data.m_128454_(DEADLINE)) {
            return false;
        }
        entity.m_146870_();
        return true;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (expire(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
