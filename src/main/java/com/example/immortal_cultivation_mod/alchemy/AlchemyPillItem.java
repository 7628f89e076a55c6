/*
 * A pill item that stacks to 16. When a server player uses it, AlchemyEffects.consume decides
 * whether the pill takes effect, and one pill is removed only when that call succeeds; the tooltip
 * lines come from PillData.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class AlchemyPillItem extends Item {
    public final String formula;

    public AlchemyPillItem(String formula) { super(new Item.Properties().m_41487_(16)); this.formula = formula; }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Effects run only on the server, so the client never calls consume and only reports the
        // sided result below.
        if (!level.f_46443_ && player instanceof ServerPlayer server && AlchemyEffects.consume(server, stack)) {
            stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> lines, TooltipFlag flag) {
        PillData.tooltip(stack, lines);
    }
}
