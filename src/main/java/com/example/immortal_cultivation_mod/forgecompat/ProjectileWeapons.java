package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Arrows that remember the weapon that shot them.
 */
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
}
