package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arrows that remember the weapon that shot them.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ProjectileWeapons {
    /**
     * The persistent data key of the saved copy of the weapon an arrow was shot from.
     */
    private static final String WEAPON_KEY = "immortal_cultivation_mod.weapon";

    private ProjectileWeapons() {
    }

    /**
     * Makes, without spawning it, the arrow the ammo shoots, keeping a copy of the weapon.
     */
    public static Arrow arrow(ServerLevel level, LivingEntity shooter, ItemStack ammo,
            ItemStack weapon) {
        ArrowItem item = ammo.m_41720_() instanceof ArrowItem arrowItem ? arrowItem
                : (ArrowItem) Items.f_42412_;
        AbstractArrow made = item.m_6394_(level, ammo, shooter);
        Arrow arrow = made instanceof Arrow plain ? plain : new Arrow(level, shooter);
        arrow.getPersistentData().m_128365_(WEAPON_KEY, weapon.m_41777_().m_41739_(new CompoundTag()));
        return arrow;
    }

    /** The weapon the projectile was shot from; EMPTY when it kept none. */
    public static ItemStack weapon(Entity projectile) {
        return projectile == null || !projectile.getPersistentData().m_128441_(WEAPON_KEY) ? ItemStack.f_41583_
                : ItemStack.m_41712_(projectile.getPersistentData().m_128469_(WEAPON_KEY));
    }

    /** An arrow shot from the bow or crossbow in its shooter's hand keeps a copy of it, as arrow() makes them. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof AbstractArrow arrow && arrow.m_19749_() instanceof LivingEntity shooter
                && !arrow.getPersistentData().m_128441_(WEAPON_KEY)) {
            ItemStack weapon = shooter.m_21205_().m_41720_() instanceof ProjectileWeaponItem
                    ? shooter.m_21205_() : shooter.m_21206_();
            if (weapon.m_41720_() instanceof ProjectileWeaponItem) {
                arrow.getPersistentData().m_128365_(WEAPON_KEY, weapon.m_41777_().m_41739_(new CompoundTag()));
            }
        }
    }
}
