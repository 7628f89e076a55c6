package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * A garment worn in one curio slot of its own (tagged curios:SLOT), mended with wool. A hit that
 * wears armour wears garments too: of the body's layers only the outermost worn one, the cloak
 * over the outer clothes over the inner ones; the head accessory and the boots each for itself.
 * A garment worn out leaves its slot; nothing wears in creative play.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public class CultivationGarmentItem extends Item implements ICurioItem {
    /** The body's layers, outermost first. */
    private static final List<String> BODY_LAYERS = List.of("cloak", "outer_clothes", "inner_clothes");
    /** The layers each worn on their own. */
    private static final List<String> SEPARATE_LAYERS = List.of("head_accessory", "boots");

    private final String slot;

    public CultivationGarmentItem(Item.Properties properties, String slot) {
        super(properties);
        this.slot = slot;
    }

    /** The curio slot the garment goes into. */
    public String slot() {
        return slot;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return slot.equals(slotContext.identifier());
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return repair.m_150930_(Items.f_41870_);
    }

    @SubscribeEvent
    public static void onArmorHurt(ArmorHurtEvent event) {
        Player player = event.getPlayer();
        if (player.m_150110_().f_35937_) {
            return;
        }
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> {
            for (String layer : BODY_LAYERS) {
                if (curios.getStacksHandler(layer).map(handler -> wear(handler.getStacks())).orElse(false)) {
                    break;
                }
            }
            for (String layer : SEPARATE_LAYERS) {
                curios.getStacksHandler(layer).ifPresent(handler -> wear(handler.getStacks()));
            }
        });
    }

    /** Wears each garment in the slots by one; whether any was worn. */
    private static boolean wear(IDynamicStackHandler stacks) {
        boolean worn = false;
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (stack.m_41720_() instanceof CultivationGarmentItem && stack.m_41763_()) {
                worn = true;
                stack.m_41721_(stack.m_41773_() + 1);
                if (stack.m_41773_() >= stack.m_41776_()) {
                    stacks.setStackInSlot(i, ItemStack.f_41583_);
                }
            }
        }
        return worn;
    }
}
