package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

/**
 * A higher weapon: a netherite-tier blade with its own durability and damage, whose skill is cast
 * with its use. A skill is paid in Qi and a point of durability, is for cultivators of the
 * weapon's realm and up, and then cools down. Each weapon keeps its skill state in its own data.
 */
public class HigherWeaponItem extends SwordItem {
    private final HigherWeaponSpec spec;

    public HigherWeaponItem(HigherWeaponSpec spec, Properties properties) {
        super(Tiers.NETHERITE, (int) spec.attackDamage - (int) Tiers.NETHERITE.m_6631_(), (float) spec.attackSpeed,
                properties.m_41503_(spec.durability));
        this.spec = spec;
    }

    public HigherWeaponSpec spec() {
        return spec;
    }

    public static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    /** A copy of the stack's custom data: the skill state beside the forging record. */
    public static CompoundTag data(ItemStack stack) {
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag();
    }

    public static void save(ItemStack stack, CompoundTag data) {
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /**
     * Pays for a skill: refused below the weapon's realm, while the weapon cools down, or without
     * the Qi; otherwise takes the Qi and a point of durability, starts the cooldown and shows the
     * skill's clip to the players around.
     */
    public boolean spend(Player player, ItemStack stack, int qi, int cooldown) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (CultivationLevels.getRealmIndex(data.cultivationLevel()) < spec.realm
                || player.m_36335_().m_41519_(this) || data.qi() < qi) {
            return false;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - qi));
        GameApi.hurtAndBreak(stack, 1, player, EquipmentSlot.MAINHAND);
        player.m_36335_().m_41524_(this, cooldown);
        WeaponUseAnimations.send(player, spec);
        return true;
    }

    /** A right-click casts the weapon's skill on the server. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        return HigherWeaponCombat.cast(player, stack, this, false)
                ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    /** An old wind-feather fan is moved over to the one Qi pool while it sits in an inventory. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.f_46443_ && spec == HigherWeaponSpec.WIND_FEATHER_FAN) {
            WindFanQi.migrateLegacyStack(stack);
        }
    }
}
