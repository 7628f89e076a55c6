/*
 * Writes many components to stacks through StackData and reads them back, most of them after the
 * stack is saved to a CompoundTag and loaded again. A second test sets a container and also a
 * BlockEntityTag on the same stack to see which one get returns, and checks that a FOOD value is
 * refused with IllegalArgumentException. It also covers remove, getOrDefault and reads of keys
 * never set.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class StackDataTest {
    @Test
    void eachKeyKeepsItsValueThroughSaveAndLoad() {
        StandInLauncher.start();
        ItemStack sword = new ItemStack(Items.f_42383_);
        CompoundTag custom = new CompoundTag();
        custom.m_128405_("Qi", 42);
        UUID modifierId = UUID.randomUUID();

        // Eleven set calls fill one stack so a single save and load covers them all at once.
        StackData.set(sword, DataComponents.CUSTOM_DATA, CustomData.of(custom));
        StackData.set(sword, DataComponents.MAX_DAMAGE, 900);
        StackData.set(sword, DataComponents.DAMAGE, 7);
        StackData.set(sword, DataComponents.CUSTOM_NAME, Component.m_237113_("Qi Sword"));
        StackData.set(sword, DataComponents.MAP_ID, new MapId(3));
        StackData.set(sword, DataComponents.UNBREAKABLE, new Unbreakable(false));
        StackData.set(sword, DataComponents.BLOCK_STATE,
                new BlockItemStateProperties(Map.of("lit", "true")));
        StackData.set(sword, DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.f_42415_, 5))));
        StackData.set(sword, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(Attributes.f_22281_, new AttributeModifier(modifierId, "qi", 3.5,
                        AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .build());
        StackData.set(sword, DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
        // Setting null after a value removes the key, which the null get and false has checks
        // confirm after loading.
        StackData.set(sword, DataComponents.CUSTOM_MODEL_DATA, null);

        // The stack is saved into a fresh CompoundTag and rebuilt by m_41712_, so every following
        // get reads the loaded copy, not the original.
        ItemStack loaded = ItemStack.m_41712_(sword.m_41739_(new CompoundTag()));

        assertEquals(42, StackData.get(loaded, DataComponents.CUSTOM_DATA).copyTag().m_128451_("Qi"));
        assertEquals(900, StackData.get(loaded, DataComponents.MAX_DAMAGE));
        assertEquals(7, StackData.get(loaded, DataComponents.DAMAGE));
        assertEquals("Qi Sword", StackData.get(loaded, DataComponents.CUSTOM_NAME).getString());
        assertEquals(new MapId(3), StackData.get(loaded, DataComponents.MAP_ID));
        assertEquals(new Unbreakable(false), StackData.get(loaded, DataComponents.UNBREAKABLE));
        assertEquals(Map.of("lit", "true"),
                StackData.get(loaded, DataComponents.BLOCK_STATE).properties());
        // The container gives back a stream of stacks; its first entry must be the one stack of 5
        // put in.
        ItemStack held = StackData.get(loaded, DataComponents.CONTAINER).stream().findFirst()
                .orElseThrow();
        assertEquals(Items.f_42415_, held.m_41720_());
        assertEquals(5, held.m_41613_());
        var entry = StackData.get(loaded, DataComponents.ATTRIBUTE_MODIFIERS).modifiers().get(0);
        assertEquals(Attributes.f_22281_, entry.attribute());
        assertEquals(modifierId, entry.modifier().m_22209_());
        assertEquals(3.5, entry.modifier().m_22218_());
        assertEquals(EquipmentSlotGroup.MAINHAND, entry.slot());

        assertNull(StackData.get(loaded, DataComponents.CUSTOM_MODEL_DATA));
        assertFalse(StackData.has(loaded, DataComponents.CUSTOM_MODEL_DATA));
        // With the key gone, getOrDefault hands back the given default, here CustomModelData(9).
        assertEquals(new CustomModelData(9), StackData.getOrDefault(loaded,
                DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(9)));
        // A key never written reads as null, not as the item's own default.
        assertNull(StackData.get(loaded, DataComponents.MAX_STACK_SIZE));
    }

    @Test
    void containerReadsBlockEntityItemsFirstAndFoodCannotBeWritten() {
        StandInLauncher.start();
        ItemStack chest = new ItemStack(Items.f_42415_);
        // The component holds two of f_42416_, while the BlockEntityTag written below holds one of
        // f_42383_.
        StackData.set(chest, DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.f_42416_, 2))));
        ListTag items = ItemContainerContents.fromItems(List.of(new ItemStack(Items.f_42383_))).save();
        CompoundTag blockEntity = new CompoundTag();
        blockEntity.m_128365_("Items", items);
        // The Items list is placed under BlockEntityTag in the stack's own tag from m_41784_, next
        // to the component set above.
        chest.m_41784_().m_128365_("BlockEntityTag", blockEntity);

        // The container read returns the BlockEntityTag item first, not the stack set through the
        // component.
        ItemStack first = StackData.get(chest, DataComponents.CONTAINER).stream().findFirst().orElseThrow();
        assertEquals(Items.f_42383_, first.m_41720_());
        assertThrows(IllegalArgumentException.class, () -> StackData.set(chest, DataComponents.FOOD,
                new FoodProperties.Builder().m_38760_(4).m_38767_()));

        StackData.set(chest, DataComponents.CUSTOM_NAME, Component.m_237113_("Chest"));
        // After remove, get on the same stack gives null.
        StackData.remove(chest, DataComponents.CUSTOM_NAME);
        assertNull(StackData.get(chest, DataComponents.CUSTOM_NAME));
        StackData.set(chest, DataComponents.UNBREAKABLE, new Unbreakable(true));
        // The flag passed to Unbreakable is what showInTooltip reads back.
        assertTrue(StackData.get(chest, DataComponents.UNBREAKABLE).showInTooltip());
    }
}
