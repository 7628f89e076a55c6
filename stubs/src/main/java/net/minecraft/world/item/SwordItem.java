// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A sword: its damage is its own plus its tier's, and in the main hand it gives that damage and its
 * attack speed. Durability given in its properties stays; otherwise the tier's is used.
 */
public class SwordItem extends Item {
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public SwordItem(Tier tier, int damage, float speed, Properties properties) {
        super(properties.maxDamage > 0 ? properties : properties.m_41503_(tier.m_6609_()));
        float attackDamage = damage + tier.m_6631_();
        this.modifiers = ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", attackDamage,
                        AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", speed,
                        AttributeModifier.Operation.ADDITION));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }
}
