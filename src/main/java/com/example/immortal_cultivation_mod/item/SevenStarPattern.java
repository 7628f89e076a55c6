package com.example.immortal_cultivation_mod.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The stars of the seven-star sword: each real melee attack with it lights one, up to seven, and
 * its skills spend them. They are kept in the weapon's data as "Stars".
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SevenStarPattern {
    public static final int MAX_STARS = 7;
    private static final String STARS_KEY = "Stars";

    private SevenStarPattern() {
    }

    public static int charges(ItemStack stack) {
        return Math.min(MAX_STARS, HigherWeaponItem.data(stack).m_128451_(STARS_KEY));
    }

    static void setCharges(ItemStack stack, int stars) {
        CompoundTag data = HigherWeaponItem.data(stack);
        data.m_128405_(STARS_KEY, Math.max(0, Math.min(MAX_STARS, stars)));
        HigherWeaponItem.save(stack, data);
    }

    /**
     * A star for each attack on a living thing, counted when the attack starts, so one that a bonus
     * kills before the swing lands still counts. A skill's hits are no attacks and light none.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        ItemStack stack = event.getEntity().m_21205_();
        if (!event.getEntity().m_9236_().f_46443_ && event.getTarget() instanceof LivingEntity
                && stack.m_150930_(ModItems.SEVEN_STAR_SWORD.get())) {
            setCharges(stack, charges(stack) + 1);
        }
    }
}
