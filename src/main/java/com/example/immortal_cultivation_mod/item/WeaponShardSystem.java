package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Weapon shards. A restricted weapon that breaks splits into one shard per completed tier, each
 * holding 72 of its merged layers and the whole weapon as it was; the layers of the unfinished
 * tier are lost. The whole set of one split and 128 spirit stones reforge that weapon, repaired
 * and its Qi within its limit.
 * Shards also go into a forging batch as extras, and the weapon tempered from it inherits their
 * layers.
 */
public final class WeaponShardSystem {
    /** The spirit stones a reforge costs. */
    public static final int REFORGE_STONES = 128;
    private static final String KEY = "immortal_cultivation_mod.weapon_shard";

    private WeaponShardSystem() {
    }

    /**
     * The shards the weapon breaks into, one per completed tier, the weapon left as it is. The
     * merged layers fill the shards in type order, 72 to a shard; all shards of one split share a
     * new source id.
     */
    public static List<ItemStack> split(ItemStack weapon, RegistryAccess registries) {
        List<ItemStack> shards = new ArrayList<>();
        int parts = WeaponRestrictionSystem.tier(weapon);
        if (weapon.m_41619_() || parts <= 0) return shards;
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        int[] left = new int[types.length];
        for (int i = 0; i < types.length; i++) left[i] = WeaponRestrictionSystem.mergedCount(weapon, types[i]);
        UUID source = UUID.randomUUID();
        int type = 0;
        for (int index = 0; index < parts; index++) {
            CompoundTag layers = new CompoundTag();
            int room = index == parts - 1 ? Integer.MAX_VALUE : WeaponRestrictionSystem.LAYERS_PER_TIER;
            for (; type < types.length && room > 0; type++) {
                int taken = Math.min(room, left[type]);
                if (taken > 0) layers.m_128405_(types[type].id(), taken);
                left[type] -= taken;
                room -= taken;
                if (left[type] > 0) break;
            }
            CompoundTag data = new CompoundTag();
            data.m_128362_("source", source);
            data.m_128405_("index", index);
            data.m_128405_("parts", parts);
            data.m_128405_("tier", parts);
            data.m_128405_("layer_capacity", WeaponRestrictionSystem.LAYERS_PER_TIER);
            data.m_128359_("item", String.valueOf(ForgeRegistries.ITEMS.getKey(weapon.m_41720_())));
            data.m_128365_("weapon", PersistenceCompat.saveOptional(weapon));
            data.m_128365_("layers", layers);
            ItemStack shard = new ItemStack(ModItems.WEAPON_SHARD.get());
            CompoundTag tag = new CompoundTag();
            tag.m_128365_(KEY, data);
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

    /** A shard that holds a weapon. */
    public static boolean populated(ItemStack stack) {
        return stack.m_150930_(ModItems.WEAPON_SHARD.get()) && data(stack).m_128441_("weapon");
    }

    /**
     * Whether the inputs are the whole set of one split, each piece once and on its own, with at
     * least 128 spirit stones and nothing else.
     */
    public static boolean canReforge(List<ItemStack> inputs) {
        List<ItemStack> shards = new ArrayList<>();
        int stones = 0;
        for (ItemStack input : inputs) {
            if (populated(input)) {
                shards.add(input);
            } else if (com.example.immortal_cultivation_mod.magicritual.item.ModItems.isSpiritStone(input.m_41720_())) {
                stones += input.m_41613_();
            } else if (!input.m_41619_()) {
                return false;
            }
        }
        if (shards.isEmpty() || stones < REFORGE_STONES || !validAdditives(shards)) return false;
        CompoundTag first = data(shards.get(0));
        for (ItemStack shard : shards) {
            CompoundTag data = data(shard);
            if (!data.m_128342_("source").equals(first.m_128342_("source"))
                    || data.m_128451_("parts") != first.m_128451_("parts")
                    || !data.m_128469_("weapon").equals(first.m_128469_("weapon"))) return false;
        }
        return shards.size() == first.m_128451_("parts");
    }

    /**
     * The weapon a complete set gives back: as it was split, repaired, with the shards' layers
     * merged and without the Qi over its limit; empty otherwise.
     */
    public static ItemStack reforge(List<ItemStack> inputs, RegistryAccess registries) {
        if (!canReforge(inputs)) return ItemStack.f_41583_;
        CompoundTag first = data(inputs.stream().filter(WeaponShardSystem::populated).findFirst().orElseThrow());
        ItemStack result = PersistenceCompat.parseOptional(first.m_128469_("weapon"));
        if (result.m_41619_()) return result;
        WeaponRestrictionSystem.retainShardLayers(result, layers(inputs));
        if (result.m_41773_() > 0) result.m_41721_(0);
        double limit = QiInfusedWeapon.storageLimit(result);
        if (QiInfusedWeapon.getQi(result) > limit) QiInfusedWeapon.setQi(result, limit);
        return result;
    }

    /** Whether these shards may go into a batch together: populated single pieces, none of them twice. */
    public static boolean validAdditives(List<ItemStack> shards) {
        Set<String> pieces = new HashSet<>();
        for (ItemStack shard : shards) {
            CompoundTag data = data(shard);
            if (!populated(shard) || shard.m_41613_() != 1
                    || !pieces.add(data.m_128342_("source") + "/" + data.m_128451_("index"))) return false;
        }
        return true;
    }

    /** The merged layers of all the shards among the inputs, by type id. */
    public static CompoundTag layers(List<ItemStack> inputs) {
        CompoundTag merged = new CompoundTag();
        for (ItemStack input : inputs) {
            if (!populated(input)) continue;
            CompoundTag layers = data(input).m_128469_("layers");
            for (String type : layers.m_128431_()) merged.m_128405_(type, merged.m_128451_(type) + layers.m_128451_(type));
        }
        return merged;
    }
}
