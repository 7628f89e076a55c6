package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Restrictions laid on weapons and armour at the restriction table. Each tier takes 72 layers,
 * shared among the types the item allows; a full tier evolves the item (up to rank 7), and its
 * layers are then merged: they keep working but no longer count toward the next tier. Sturdy
 * layers add 1% of the item's original durability each and Qi-storage layers 1% of the Qi it
 * holds, as soon as they are laid; merged sharpness adds 1% of the weapon's own damage per layer,
 * to its blows and to the arrows it shoots. On worn armour and curios, protection takes 0.25% off
 * every hit per layer, and projectile or fire protection 0.5% per layer off the hits they match.
 */
public final class WeaponRestrictionSystem {
    public static final int LAYERS_PER_TIER = 72;
    public static final int MAX_TIER = 7;
    private static final String KEY = "immortal_cultivation_mod.weapon_restrictions";
    private static final UUID SHARPNESS_ID = UUID.fromString("6a1f3c52-8d0e-4b7a-9c31-5e2d7f40b9a8");

    /** A kind of restriction; its id names it in the item's data. */
    public enum RestrictionType {
        PROTECTION("protection"),
        PROJECTILE_PROTECTION("projectile_protection"),
        FIRE_PROTECTION("fire_protection"),
        SHARPNESS("sharpness"),
        STURDY("sturdy"),
        QI_STORAGE("qi_storage");

        private final String id;

        RestrictionType(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    private WeaponRestrictionSystem() {
    }

    /** Melee weapons (damage of their own) and bows. */
    public static boolean isWeapon(ItemStack stack) {
        return QiInfusedWeapon.isWeapon(stack) || stack.m_41720_() instanceof ProjectileWeaponItem;
    }

    /** What the table takes: weapons, armour and curios. */
    public static boolean isEquipment(ItemStack stack) {
        return isWeapon(stack) || isArmor(stack);
    }

    private static boolean isArmor(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem || stack.m_41720_() instanceof ICurioItem;
    }

    /** The types the item may take: armour the protections, weapons sharpness and (melee only) Qi storage, both sturdiness. */
    public static List<RestrictionType> availableTypes(ItemStack stack) {
        List<RestrictionType> types = new ArrayList<>();
        if (isArmor(stack)) {
            types.addAll(List.of(RestrictionType.PROTECTION, RestrictionType.PROJECTILE_PROTECTION,
                    RestrictionType.FIRE_PROTECTION));
        } else if (isWeapon(stack)) {
            types.add(RestrictionType.SHARPNESS);
        }
        if (isEquipment(stack)) {
            types.add(RestrictionType.STURDY);
        }
        if (QiInfusedWeapon.isWeapon(stack)) {
            types.add(RestrictionType.QI_STORAGE);
        }
        return types;
    }

    /** Layers of the type laid in the current tier. */
    public static int count(ItemStack stack, RestrictionType type) {
        return data(stack).m_128469_("layers").m_128451_(type.id());
    }

    /** Layers of the type merged by evolving. */
    public static int mergedCount(ItemStack stack, RestrictionType type) {
        return data(stack).m_128469_("merged").m_128451_(type.id());
    }

    /** Every layer of the type that works: the current tier's and the merged ones. */
    public static int effectiveCount(ItemStack stack, RestrictionType type) {
        return count(stack, type) + mergedCount(stack, type);
    }

    /** The layers laid in the current tier, out of 72. */
    public static int tierProgress(ItemStack stack) {
        int progress = 0;
        for (RestrictionType type : RestrictionType.values()) {
            progress += count(stack, type);
        }
        return progress;
    }

    public static int tier(ItemStack stack) {
        return data(stack).m_128451_("tier");
    }

    public static boolean hasRestrictions(ItemStack stack) {
        for (RestrictionType type : RestrictionType.values()) {
            if (effectiveCount(stack, type) > 0) return true;
        }
        return false;
    }

    /**
     * Whether these layers, indexed by type ordinal, may be laid: none negative, at least one, only
     * types the item allows, and all within what is left of the tier's 72.
     */
    public static boolean validAdditions(ItemStack stack, int[] layers) {
        if (layers == null || layers.length > RestrictionType.values().length) return false;
        List<RestrictionType> allowed = availableTypes(stack);
        long total = 0;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] < 0 || layers[i] > 0 && !allowed.contains(RestrictionType.values()[i])) return false;
            total += layers[i];
        }
        return total > 0 && tierProgress(stack) + total <= LAYERS_PER_TIER;
    }

    /** Lays the layers when they are valid; refused, the item is left as it was. */
    public static boolean addRestrictions(ItemStack stack, int[] layers) {
        if (!validAdditions(stack, layers)) return false;
        CompoundTag data = data(stack);
        CompoundTag current = data.m_128469_("layers");
        for (int i = 0; i < layers.length; i++) {
            String id = RestrictionType.values()[i].id();
            if (layers[i] > 0) current.m_128405_(id, current.m_128451_(id) + layers[i]);
        }
        data.m_128365_("layers", current);
        save(stack, data);
        return true;
    }

    /**
     * A full tier below rank 7 evolves: the rank rises, its layers merge, and merged sharpness is
     * baked in. Not while the weapon is in its tribulation.
     */
    public static boolean evolve(ItemStack stack) {
        if (tierProgress(stack) < LAYERS_PER_TIER || tier(stack) >= MAX_TIER || WeaponTribulation.active(stack)) return false;
        CompoundTag data = data(stack);
        CompoundTag merged = data.m_128469_("merged");
        for (RestrictionType type : RestrictionType.values()) {
            int layers = count(stack, type);
            if (layers > 0) merged.m_128405_(type.id(), merged.m_128451_(type.id()) + layers);
        }
        data.m_128365_("merged", merged);
        data.m_128473_("layers");
        data.m_128405_("tier", tier(stack) + 1);
        save(stack, data);
        return true;
    }

    /** Sets the rank, 0 to 7, leaving the layers as they are. */
    public static void setTier(ItemStack stack, int tier) {
        CompoundTag data = data(stack);
        data.m_128405_("tier", Math.max(0, Math.min(MAX_TIER, tier)));
        save(stack, data);
    }

    /** The debug editor's rank: raising it evolves a full tier first, as a breakthrough would. */
    public static void debugSetTier(ItemStack stack, int tier) {
        if (tier > tier(stack)) evolve(stack);
        setTier(stack, tier);
    }

    /**
     * The debug editor's layers: added ones fill at most the rest of the tier; removed ones come off
     * the current tier first, then off the merged layers, and their effects go with them.
     */
    public static void debugAdjustLayers(ItemStack stack, RestrictionType type, int delta) {
        CompoundTag data = data(stack);
        CompoundTag current = data.m_128469_("layers");
        CompoundTag merged = data.m_128469_("merged");
        int layers = current.m_128451_(type.id());
        if (delta >= 0) {
            layers += Math.min(delta, LAYERS_PER_TIER - tierProgress(stack));
        } else {
            int fromMerged = Math.max(0, -delta - layers);
            layers = Math.max(0, layers + delta);
            merged.m_128405_(type.id(), Math.max(0, merged.m_128451_(type.id()) - fromMerged));
        }
        if (layers > 0) current.m_128405_(type.id(), layers); else current.m_128473_(type.id());
        data.m_128365_("layers", current);
        data.m_128365_("merged", merged);
        save(stack, data);
    }

    /** Keeps only these merged layers (a weapon coming back from its shards); the current tier's are lost. */
    public static void retainShardLayers(ItemStack stack, CompoundTag merged) {
        CompoundTag data = data(stack);
        CompoundTag kept = new CompoundTag();
        for (RestrictionType type : RestrictionType.values()) {
            if (merged.m_128451_(type.id()) > 0) kept.m_128405_(type.id(), merged.m_128451_(type.id()));
        }
        data.m_128365_("merged", kept);
        data.m_128473_("layers");
        save(stack, data);
    }

    /** Bakes layers an item inherited (from forging with shards) into its durability and damage; once only, however often called. */
    public static void finalizeInheritedLayers(ItemStack stack) {
        save(stack, data(stack));
    }

    /** The bestiary's fire, whatever its damage type: the fire owl's feathers, its fire patches and its own magic. */
    private static boolean beastFire(DamageSource source) {
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        return direct instanceof com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity feather
                        && feather.projectileKind() == com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity.Kind.FIRE_FEATHER
                || direct instanceof com.example.immortal_cultivation_mod.entity.CultivationBeastFirePatchEntity
                || direct instanceof com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity beast
                        && beast.kind() == com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity.Kind.EMBER_FEATHER_FIRE_OWL
                        && source.m_19385_().toLowerCase(java.util.Locale.ROOT).contains("magic");
    }

    /** The share of a hit that gets through the restrictions of the entity's worn armour and curios; void damage gets through whole. */
    public static float armorDamageMultiplier(LivingEntity entity, DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268724_)) return 1.0F;
        boolean projectile = source.m_7640_() instanceof Projectile;
        boolean fire = source.m_269533_(DamageTypeTags.f_268745_) || beastFire(source);
        int protection = 0;
        int specific = 0;
        for (ItemStack worn : wornEquipment(entity)) {
            protection += effectiveCount(worn, RestrictionType.PROTECTION);
            if (projectile) specific += effectiveCount(worn, RestrictionType.PROJECTILE_PROTECTION);
            if (fire) specific += effectiveCount(worn, RestrictionType.FIRE_PROTECTION);
        }
        return Math.max(0.0F, 1.0F - 0.0025F * protection - 0.005F * specific);
    }

    /** Worn armour and the curios in their slots; cosmetic curios do not count. */
    private static List<ItemStack> wornEquipment(LivingEntity entity) {
        List<ItemStack> worn = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) worn.add(entity.m_6844_(slot));
        }
        CuriosApi.getCuriosInventory(entity).ifPresent(curios -> curios.getCurios().values().forEach(handler -> {
            for (int i = 0; i < handler.getStacks().getSlots(); i++) worn.add(handler.getStacks().getStackInSlot(i));
        }));
        return worn;
    }

    /** How much harder the weapon's shots hit: 1% per merged sharpness layer. */
    public static float projectileDamageMultiplier(ItemStack weapon) {
        return 1.0F + mergedCount(weapon, RestrictionType.SHARPNESS) / 100.0F;
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag().m_128469_(KEY);
    }

    /** Stores the data and brings the item's durability and damage in line with it. */
    private static void save(ItemStack stack, CompoundTag data) {
        int sturdy = data.m_128469_("layers").m_128451_(RestrictionType.STURDY.id())
                + data.m_128469_("merged").m_128451_(RestrictionType.STURDY.id());
        if (sturdy > 0 || data.m_128441_("base_max_damage")) {
            int base = data.m_128441_("base_max_damage") ? data.m_128451_("base_max_damage") : stack.m_41776_();
            StackData.set(stack, DataComponents.MAX_DAMAGE, (int) Math.ceil(base * (100.0D + sturdy) / 100.0D));
            if (sturdy > 0) data.m_128405_("base_max_damage", base); else data.m_128473_("base_max_damage");
        }
        bakeSharpness(stack, data.m_128469_("merged").m_128451_(RestrictionType.SHARPNESS.id()));
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
        tag.m_128365_(KEY, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** The weapon's own damage gets a modifier of 1% of it per merged sharpness layer, none without. */
    private static void bakeSharpness(ItemStack stack, int sharpness) {
        ItemAttributeModifiers modifiers = StackData.get(stack, DataComponents.ATTRIBUTE_MODIFIERS);
        double own = 0.0D;
        boolean baked = false;
        List<ItemAttributeModifiers.Entry> kept = new ArrayList<>();
        for (var entry : modifiers.modifiers()) {
            if (entry.modifier().m_22209_().equals(SHARPNESS_ID)) {
                baked = true;
                continue;
            }
            kept.add(entry);
            if (entry.attribute() == Attributes.f_22281_ && entry.slot() == EquipmentSlotGroup.MAINHAND
                    && entry.modifier().m_22217_() == AttributeModifier.Operation.ADDITION) {
                own += entry.modifier().m_22218_();
            }
        }
        if (own <= 0.0D || sharpness <= 0 && !baked) return;
        if (sharpness > 0) {
            kept.add(new ItemAttributeModifiers.Entry(Attributes.f_22281_, new AttributeModifier(SHARPNESS_ID,
                    "Restriction sharpness", own * sharpness / 100.0D, AttributeModifier.Operation.ADDITION),
                    EquipmentSlotGroup.MAINHAND));
        }
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.copyOf(kept)));
    }
}
