// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A trident: 8 damage and an attack speed of -2.9 in the main hand; throwing it is left out. */
public class TridentItem extends Item {
    private final Multimap<Attribute, AttributeModifier> modifiers = ImmutableMultimap.of(
            Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", 8.0D,
                    AttributeModifier.Operation.ADDITION),
            Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", -2.9D,
                    AttributeModifier.Operation.ADDITION));

    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }
}
