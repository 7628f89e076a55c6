package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.fate.LuckSystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The five-mountains talisman: burnt, it lends its user 10 Luck (as much as Luck has room for)
 * for five minutes. When a ward ends, its Luck goes and 5 more with it, the price of borrowed
 * fortune.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public class UtilityTalismanItem extends Item {
    private static final String WARDS = "immortal_cultivation_mod:five_mountains_luck";
    private static final int BONUS = 10;
    private static final long DURATION = 6000L;
    private static final int PENALTY = 5;

    public UtilityTalismanItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            int before = LuckSystem.luck(player);
            LuckSystem.change(player, BONUS);
            CompoundTag ward = new CompoundTag();
            // Only what the ward really added goes with it; Luck never passes 100.
            ward.m_128405_("Bonus", LuckSystem.luck(player) - before);
            ward.m_128356_("Expires", level.m_46467_() + DURATION);
            ListTag wards = player.getPersistentData().m_128437_(WARDS, Tag.TAG_COMPOUND);
            wards.add(ward);
            player.getPersistentData().m_128365_(WARDS, wards);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Ends the wards whose time is up, each once. */
    public static void tickPlayer(ServerPlayer player) {
        ListTag wards = player.getPersistentData().m_128437_(WARDS, Tag.TAG_COMPOUND);
        long now = player.m_9236_().m_46467_();
        for (int i = wards.size() - 1; i >= 0; i--) {
            CompoundTag ward = wards.m_128728_(i);
            if (ward.m_128454_("Expires") <= now) {
                wards.remove(i);
                LuckSystem.change(player, -ward.m_128451_("Bonus") - PENALTY);
            }
        }
        player.getPersistentData().m_128365_(WARDS, wards);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            tickPlayer(player);
        }
    }
}
