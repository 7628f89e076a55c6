package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Qi a cultivator pours into a weapon, old or higher. Each point adds 0.05 damage to its hits. The
 * weapon holds four Qi per point of durability; above that it wears every second. The player's
 * outward-Qi settings (release, space fitting, terrain breaking) and the auto channel are kept with
 * the player and survive respawn.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class QiInfusedWeapon {
    public static final String QI_KEY = "immortal_cultivation_mod.weapon_qi";
    private static final double DAMAGE_PER_QI = 0.05D;
    private static final String RELEASE_KEY = "ImmortalCultivationOutwardQiRelease";
    private static final String AUTO_FIT_OFF_KEY = "ImmortalCultivationOutwardQiAutoFitOff";
    private static final String BLOCK_BREAKING_KEY = "ImmortalCultivationOutwardQiBlockBreaking";
    private static final String AUTO_CHANNEL_KEY = "ImmortalCultivationWeaponAutoChannel";
    private static final String STAGE_KEY = "ImmortalCultivationOutwardQiStage";
    private static final List<String> PLAYER_KEYS =
            List.of(RELEASE_KEY, AUTO_FIT_OFF_KEY, BLOCK_BREAKING_KEY, AUTO_CHANNEL_KEY);

    private QiInfusedWeapon() {
    }

    /** A stack whose main-hand attack damage comes from the stack itself. */
    public static boolean isWeapon(ItemStack stack) {
        return !stack.m_41619_() && baseAttackDamage(stack) > 0.0D;
    }

    public static double getQi(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data == null ? 0.0D : data.copyTag().m_128459_(QI_KEY);
    }

    public static void setQi(ItemStack stack, double qi) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (qi > 0.0D) {
            tag.m_128347_(QI_KEY, qi);
        } else {
            tag.m_128473_(QI_KEY);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, tag.m_128456_() ? null : CustomData.of(tag));
    }

    /** Four Qi per point of durability, and 1% more per Qi-storage restriction layer. */
    public static double storageLimit(ItemStack stack) {
        return stack.m_41776_() * 4.0D * (1.0D + WeaponRestrictionSystem.effectiveCount(stack,
                WeaponRestrictionSystem.RestrictionType.QI_STORAGE) / 100.0D);
    }

    public static float injectedQiDamage(ItemStack stack) {
        return (float) (getQi(stack) * DAMAGE_PER_QI);
    }

    /** The main-hand attack damage the stack's own modifiers give, without the wielder's base. */
    public static double baseAttackDamage(ItemStack stack) {
        double damage = 0.0D;
        for (var entry : StackData.get(stack, DataComponents.ATTRIBUTE_MODIFIERS).modifiers()) {
            if (entry.attribute() == Attributes.f_22281_ && entry.slot() == EquipmentSlotGroup.MAINHAND
                    && entry.modifier().m_22217_() == AttributeModifier.Operation.ADDITION) {
                damage += entry.modifier().m_22218_();
            }
        }
        return damage;
    }

    /** A number as the tooltips show it: whole values without a decimal part. */
    public static String format(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /** Adds the stored Qi and its damage bonus below the other lines; nothing when the weapon holds none. */
    public static void appendStoredQiTooltips(ItemStack stack, List<Component> lines) {
        double qi = getQi(stack);
        if (qi <= 0.0D) {
            return;
        }
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_qi",
                format((float) qi), format(injectedQiDamage(stack))).m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Pours one percent of the realm's maximum Qi (at least 1) from the player into the held
     * weapon; the weapon may go past its limit.
     */
    public static void inject(Player player) {
        ItemStack stack = player.m_21205_();
        if (!isWeapon(stack)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int cost = injectionCost(data);
        if (data.qi() < cost) {
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - cost));
        setQi(stack, getQi(stack) + cost);
    }

    private static int injectionCost(ModAttachments.CultivationData data) {
        return Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() / 100);
    }

    /** Once a second, Qi above the limit wears the held weapon: a point per ten Qi over. */
    public static void tickOverflow(Player player) {
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        ItemStack stack = player.m_21205_();
        double over = getQi(stack) - storageLimit(stack);
        if (isWeapon(stack) && over > 0.0D) {
            GameApi.hurtAndBreak(stack, (int) Math.ceil(over / 10.0D), player, EquipmentSlot.MAINHAND);
        }
    }

    public static void setAutoChannel(Player player, boolean enabled) {
        player.getPersistentData().m_128379_(AUTO_CHANNEL_KEY, enabled);
    }

    /**
     * With the auto channel on, the held weapon is filled from the player's Qi once a second, by up
     * to one injection's amount and never past its limit.
     */
    public static void tickAutoChannel(Player player) {
        ItemStack stack = player.m_21205_();
        if (!player.getPersistentData().m_128471_(AUTO_CHANNEL_KEY) || !isWeapon(stack)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        double fill = Math.min(Math.min(storageLimit(stack) - getQi(stack), injectionCost(data)), data.qi());
        if (fill <= 0.0D) {
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - (int) Math.ceil(fill)));
        setQi(stack, getQi(stack) + fill);
    }

    public static void setOutwardQiRelease(Player player, boolean enabled) {
        player.getPersistentData().m_128379_(RELEASE_KEY, enabled);
    }

    public static boolean outwardQiReleaseEnabled(Player player) {
        return player.getPersistentData().m_128471_(RELEASE_KEY);
    }

    public static void setOutwardQiAutoFit(Player player, boolean enabled) {
        player.getPersistentData().m_128379_(AUTO_FIT_OFF_KEY, !enabled);
    }

    /** On unless the player turned it off. */
    public static boolean outwardQiAutoFitEnabled(Player player) {
        return !player.getPersistentData().m_128471_(AUTO_FIT_OFF_KEY);
    }

    public static void setOutwardQiBlockBreaking(Player player, boolean enabled) {
        player.getPersistentData().m_128379_(BLOCK_BREAKING_KEY, enabled);
    }

    public static boolean outwardQiBlockBreakingEnabled(Player player) {
        return player.getPersistentData().m_128471_(BLOCK_BREAKING_KEY);
    }

    /** Carries the player's weapon-Qi settings to the respawned player. */
    public static void copyPersistentData(Player original, Player copy) {
        for (String key : PLAYER_KEYS) {
            if (original.getPersistentData().m_128441_(key)) {
                copy.getPersistentData().m_128379_(key, original.getPersistentData().m_128471_(key));
            }
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        copyPersistentData(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            tickOverflow(event.player);
            if (event.player.f_19797_ % 20 == 0) {
                tickAutoChannel(event.player);
            }
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        appendStoredQiTooltips(event.getItemStack(), event.getToolTip());
    }

    /**
     * An attack puts the player in combat and, with outward release on, sends the weapon's Qi out
     * too: rising, falling and level blades in turn, and a crouching attack is the heavy one.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        CombatStateManager.enterCombat(player);
        if (outwardQiReleaseEnabled(player)) {
            int stage = player.getPersistentData().m_128451_(STAGE_KEY);
            player.getPersistentData().m_128405_(STAGE_KEY, (stage + 1) % 3);
            WeaponQiSlashEntity.release(player, stage, false, player.m_6144_());
        }
    }

    /**
     * A wielder's own melee hit carries the held weapon's Qi and the stats its forging flame gave
     * it; a skill's hits count them themselves.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && event.getSource().m_7640_() == attacker
                && !WeaponSkillAttack.inSkill(attacker, event.getSource())) {
            ItemStack weapon = attacker.m_21205_();
            event.setAmount(ForgingSystem.adjustWeaponDamage(weapon, event.getEntity(), event.getAmount())
                    + ForgingSystem.adjustInjectedQiDamage(weapon, injectedQiDamage(weapon)));
        }
    }

    /** A wielder's own melee hit whose damage was taken brings on the hit effects of the weapon's forging flame. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageTaken(LivingDamageEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && event.getSource().m_7640_() == attacker && event.getAmount() > 0.0F
                && !WeaponSkillAttack.inSkill(attacker, event.getSource())) {
            ForgingSystem.applyWeaponHitEffects(attacker.m_21205_(), event.getEntity());
            ForgingSystem.applyAcceptedWeaponHitEffects(attacker.m_21205_(), event.getEntity());
        }
    }
}
