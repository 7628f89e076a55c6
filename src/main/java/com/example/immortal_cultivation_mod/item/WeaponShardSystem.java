package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The shards a spirit weapon breaks into: one for each rank it reached, each holding one 72-layer
 * set of its merged restrictions, the rank, the weapon as it was and the id its split shares.
 */
public final class WeaponShardSystem {
    private static final String KEY = "immortal_cultivation_mod.weapon_shard";

    private WeaponShardSystem() {
    }

    /** The weapon's shards; none for a weapon of rank 0. The weapon is left as it is. */
    public static List<ItemStack> split(ItemStack weapon, RegistryAccess registries) {
        int tier = WeaponRestrictionSystem.tier(weapon);
        UUID source = UUID.randomUUID();
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        int[] merged = new int[types.length];
        for (WeaponRestrictionSystem.RestrictionType type : types) {
            merged[type.ordinal()] = WeaponRestrictionSystem.mergedCount(weapon, type);
        }
        List<ItemStack> shards = new ArrayList<>();
        for (int i = 0; i < tier; i++) {
            CompoundTag layers = new CompoundTag();
            int room = WeaponRestrictionSystem.LAYERS_PER_TIER;
            for (WeaponRestrictionSystem.RestrictionType type : types) {
                int taken = Math.min(room, merged[type.ordinal()]);
                if (taken > 0) layers.m_128405_(type.id(), taken);
                merged[type.ordinal()] -= taken;
                room -= taken;
            }
            CompoundTag data = new CompoundTag();
            data.m_128362_("source", source);
            data.m_128405_("tier", tier);
            data.m_128405_("layer_capacity", WeaponRestrictionSystem.LAYERS_PER_TIER);
            data.m_128365_("layers", layers);
            data.m_128365_("weapon", weapon.m_41739_(new CompoundTag()));
            CompoundTag tag = new CompoundTag();
            tag.m_128365_(KEY, data);
            ItemStack shard = new ItemStack(ModItems.WEAPON_SHARD.get());
            StackData.set(shard, DataComponents.CUSTOM_DATA, CustomData.of(tag));
            shards.add(shard);
        }
        return shards;
    }

    /** A copy of the shard's data; empty for a blank shard or anything else. */
    public static CompoundTag data(ItemStack stack) {
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag().m_128469_(KEY);
    }

    /** Whether the stack is a shard that came from a weapon. */
    public static boolean populated(ItemStack stack) {
        return stack.m_150930_(ModItems.WEAPON_SHARD.get()) && !data(stack).m_128456_();
    }
}
