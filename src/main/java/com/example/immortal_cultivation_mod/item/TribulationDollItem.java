package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.stream.IntStream;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * A tribulation doll, worn as a charm, dies in its owner's stead: a lethal blow breaks it and
 * carries the owner, whole, out of the killer's reach. With no safe place to go to the doll cannot
 * stand in and is kept. Without a doll, a protective jade pendant carried in the inventory breaks
 * instead and leaves its bearer a quarter of their health. Both come after the life renewal and
 * before the normal death handlers and Luck.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public class TribulationDollItem extends Item implements ICurioItem {
    public TribulationDollItem(Item.Properties properties) {
        super(properties);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preventDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim.m_9236_().f_46443_) {
            return;
        }
        ItemStack doll = CuriosApi.getCuriosInventory(victim).resolve().flatMap(curios -> curios.getCurios().values()
                .stream().map(ICurioStacksHandler::getStacks).flatMap(stacks -> IntStream
                        .range(0, stacks.getSlots()).mapToObj(stacks::getStackInSlot))
                .filter(stack -> stack.m_41720_() instanceof TribulationDollItem).findFirst()).orElse(ItemStack.f_41583_);
        Vec3 threat = event.getSource().m_7639_() == null ? victim.m_20182_() : event.getSource().m_7639_().m_20182_();
        Vec3 landing = doll.m_41619_() ? null : LuckSystem.safeEscape(victim, threat);
        if (landing != null) {
            doll.m_41774_(1);
            event.setCanceled(true);
            victim.m_21153_(victim.m_21233_());
            victim.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
            return;
        }
        if (victim instanceof Player player) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(ModItems.PROTECTIVE_JADE_PENDANT.get())) {
                    stack.m_41774_(1);
                    event.setCanceled(true);
                    victim.m_21153_(victim.m_21233_() * 0.25F);
                    return;
                }
            }
        }
    }
}
