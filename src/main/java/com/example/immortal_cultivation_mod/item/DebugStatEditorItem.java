/*
 * Using the item opens the debug weapon editor: one side of the level opens the menu, and both
 * sides hand back the held stack unchanged.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The debug stat editor: using it opens the weapon editor. */
public class DebugStatEditorItem extends Item {
    public DebugStatEditorItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The menu is opened only when the level's flag is false; when it is true, nothing opens.
        if (!level.f_46443_) {
            // The editor takes only the menu id and the player's inventory; the provider's third
            // argument goes unused.
            player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) -> new DebugWeaponEditorMenu(id, inventory),
                    Component.m_237115_("screen.immortal_cultivation_mod.debug_weapon_editor")));
        }
        // The same flag chooses which result kind comes back with the untouched stack.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
