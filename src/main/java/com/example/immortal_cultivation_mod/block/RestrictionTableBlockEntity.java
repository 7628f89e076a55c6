package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The restriction table. Slot 0 holds the weapon or armour, slot 1 the spirit stones that pay for
 * its restriction layers, one stone a layer; a full tier is evolved, or a weapon's tribulation
 * begun, from here.
 */
public class RestrictionTableBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
    public static final int ITEM_SLOT = 0;
    public static final int STONE_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RestrictionTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESTRICTION_TABLE.get(), pos, state);
    }

    /**
     * Lays one layer of the type on the item for a spirit stone. Refused, nothing is spent: without
     * a stone, or when the item cannot take the layer.
     */
    public boolean addLayer(WeaponRestrictionSystem.RestrictionType type) {
        ItemStack stones = items.get(STONE_SLOT);
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[type.ordinal()] = 1;
        if (!ModItems.isSpiritStone(stones.m_41720_())
                || !WeaponRestrictionSystem.addRestrictions(items.get(ITEM_SLOT), layers)) {
            return false;
        }
        stones.m_41774_(1);
        m_6596_();
        return true;
    }

    /**
     * Once the item's tier holds all 72 layers, armour evolves, and a weapon leaves the table for its
     * tribulation, laid at the player; else the player is told it is not ready.
     */
    public void evolveWeapon(ServerPlayer player) {
        ItemStack item = items.get(ITEM_SLOT);
        boolean weapon = WeaponRestrictionSystem.isWeapon(item);
        if (weapon ? WeaponTribulation.start(player, item) : WeaponRestrictionSystem.evolve(item)) {
            if (weapon) items.set(ITEM_SLOT, ItemStack.f_41583_);
            m_6596_();
        } else {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.restriction_table.not_ready"), true);
        }
    }

    /** Nothing at the table runs over time: layers are laid and tiers evolved when the player asks. */
    public static void serverTick(Level level, BlockPos pos, RestrictionTableBlockEntity table) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items.clear();
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    public int m_6643_() {
        return SLOT_COUNT;
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(items, slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    /** Slot 0 takes what can bear restrictions, slot 1 spirit stones. */
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        return slot == ITEM_SLOT ? WeaponRestrictionSystem.isEquipment(stack)
                : slot == STONE_SLOT && ModItems.isSpiritStone(stack.m_41720_());
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        items.clear();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_(m_58900_().m_60734_().m_7705_());
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new RestrictionTableMenu(containerId, inventory, this);
    }
}
