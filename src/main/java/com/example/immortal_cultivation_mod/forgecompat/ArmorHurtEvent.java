package com.example.immortal_cultivation_mod.forgecompat;

import java.util.EnumMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted, by PlayerArmorHurtMixin, when a hit wears a player's armor; canceled, no armor wears.
 */
@Cancelable
public class ArmorHurtEvent extends Event {
    /**
     * A worn armor piece and the wear the hit gives it.
     */
    public record Entry(ItemStack armorItemStack, float damage) {
    }

    private final Player player;

    public ArmorHurtEvent(EnumMap<EquipmentSlot, Entry> armorMap, Player player,
            DamageSource source) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
