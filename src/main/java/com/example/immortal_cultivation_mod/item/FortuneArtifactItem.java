package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A fortune artifact forged in true fire: the fortune mirrors, the fortune guard coin and the
 * fortune lamp. The coin and the lamp are worn as charms; the mirrors are held, never worn, and a
 * mirror still worn from before is taken off into its wearer's inventory.
 */
public class FortuneArtifactItem extends Item implements ICurioItem {
    private final boolean mirror;

    public FortuneArtifactItem(Item.Properties properties, boolean mirror) {
        super(properties);
        this.mirror = mirror;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return !mirror;
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (!mirror || !(slotContext.entity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(curios -> curios.getStacksHandler(slotContext.identifier()))
                .ifPresent(slots -> {
                    ItemStack worn = slots.getStacks().getStackInSlot(slotContext.index());
                    if (worn.m_41720_() == this) {
                        slots.getStacks().setStackInSlot(slotContext.index(), ItemStack.f_41583_);
                        if (!player.m_150109_().m_36054_(worn)) player.m_36176_(worn, false);
                    }
                });
    }
}
