package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.ProjectileWeapons;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Restrictions at work in a hit: those of the armour and curios worn take their share off it, and
 * a shot hits harder by the merged sharpness of the weapon that launched it.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class EquipmentRestrictionEvents {
    private EquipmentRestrictionEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        event.setAmount(event.getAmount()
                * WeaponRestrictionSystem.armorDamageMultiplier(event.getEntity(), event.getSource()));
    }

    /** The launch weapon is the one the projectile saved when it was shot, not what its shooter holds now. */
    @SubscribeEvent
    public static void onProjectileDamage(LivingIncomingDamageEvent event) {
        ItemStack weapon = ProjectileWeapons.weapon(event.getSource().m_7640_());
        if (!weapon.m_41619_()) {
            event.setAmount(event.getAmount() * WeaponRestrictionSystem.projectileDamageMultiplier(weapon));
        }
    }
}
