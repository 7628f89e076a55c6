package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * The wind-feather fan once folded: closed, it held part of its Qi back and hit weaker. Now all its
 * Qi is in the one pool and it always has its full damage; an old stack is moved over once.
 */
public final class WindFanQi {
    private static final String OPEN_KEY = "WindFanOpen";
    private static final String RESERVED_KEY = "WindFanReservedQi";

    private WindFanQi() {
    }

    /** Returns the held-back Qi to the pool and restores the fan's own base damage, once. */
    public static void migrateLegacyStack(ItemStack stack) {
        CompoundTag data = HigherWeaponItem.data(stack);
        if (!data.m_128441_(OPEN_KEY) && !data.m_128441_(RESERVED_KEY)) {
            return;
        }
        double reserved = data.m_128459_(RESERVED_KEY);
        data.m_128473_(OPEN_KEY);
        data.m_128473_(RESERVED_KEY);
        HigherWeaponItem.save(stack, data);
        QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) + reserved);
        var builder = ItemAttributeModifiers.builder();
        for (var entry : StackData.get(stack, DataComponents.ATTRIBUTE_MODIFIERS).modifiers()) {
            boolean base = entry.attribute() == Attributes.f_22281_
                    && AttributeBridge.resourceId(entry.modifier()).equals(AttributeBridge.BASE_ATTACK_DAMAGE_ID);
            builder.add(entry.attribute(), base ? AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID,
                    HigherWeaponSpec.WIND_FEATHER_FAN.attackDamage, entry.modifier().m_22217_()) : entry.modifier(),
                    entry.slot());
        }
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }
}
