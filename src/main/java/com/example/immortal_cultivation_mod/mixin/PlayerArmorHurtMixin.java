/*
 * Posts ArmorHurtEvent before Player.hurtArmor wears any armor, so listeners see each worn armor
 * piece with the wear it would take, and can cancel the whole wear.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;

import java.util.EnumMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerArmorHurtMixin {
    /**
     * Posts ArmorHurtEvent with each worn armor piece and the wear vanilla gives it (a quarter of
     * the damage, at least 1); a canceled event wears no armor.
     */
    @Inject(method = "hurtArmor", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$postArmorHurt(DamageSource source, float amount, CallbackInfo callback) {
        Player player = (Player) (Object) this;
        EnumMap<EquipmentSlot, ArmorHurtEvent.Entry> entries = new EnumMap<>(EquipmentSlot.class);
        // Only armor-type slots holding a non-empty stack are entered; the EnumMap keeps them in
        // slot order.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack armor = player.m_6844_(slot);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && !armor.m_41619_()) {
                // Wear is a quarter of the damage but never below 1: 10 damage gives 2.5, 2 damage
                // gives 1.
                entries.put(slot, new ArmorHurtEvent.Entry(armor, Math.max(1.0F, amount / 4.0F)));
            }
        }
        // Without a cancel, vanilla's hurtArmor runs next as usual.
        if (MinecraftForge.EVENT_BUS.post(new ArmorHurtEvent(entries, player, source))) callback.cancel();
    }
}
