/*
 * Reads, writes and removes item stack values named by DataComponents keys by mapping them onto
 * entries of the stack's tag. get branches on which key it is given, set branches on the runtime
 * type of the value, and set with null delegates to remove. Container contents go to
 * BlockEntityTag's "Items" list whenever BlockEntityTag exists, so get and set agree on where they
 * live.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.HashMap;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class StackData {
    @SuppressWarnings("unchecked")
    public static <T> T get(ItemStack stack, DataComponents.Key<T> key) {
        CompoundTag tag = stack.m_41783_();
        Object value = null;
        if (key == DataComponents.FOOD) {
            value = stack.m_41720_().getFoodProperties(stack, null);
        } else if (key == DataComponents.CUSTOM_NAME) {
            value = stack.m_41788_() ? stack.m_41786_() : null;
        } else if (key == DataComponents.ATTRIBUTE_MODIFIERS) {
            var builder = ItemAttributeModifiers.builder();
            // Each EquipmentSlot's modifiers are grouped under the EquipmentSlotGroup constant
            // with the same name, and Enum.valueOf throws IllegalArgumentException if no such
            // constant exists. The result is never null, so has() is always true for this key.
            for (var slot : EquipmentSlot.values()) {
                stack.m_41638_(slot).forEach((attribute, modifier) ->
                        builder.add(attribute, modifier,
                                EquipmentSlotGroup.valueOf(slot.name())));
            }
            value = builder.build();
        } else if (key == DataComponents.CONTAINER
                && tag != null && tag.m_128441_("BlockEntityTag")) {
            // When both exist, BlockEntityTag takes priority over the key's own
            // "CultivationContainer" entry.
            value = ItemContainerContents.load(tag.m_128469_("BlockEntityTag")
                    .m_128437_("Items", Tag.TAG_COMPOUND));
        } else if (tag != null && tag.m_128441_(key.tag())) {
            if (key == DataComponents.CUSTOM_DATA
                    || key == DataComponents.BLOCK_ENTITY_DATA) {
                value = CustomData.of(tag.m_128469_(key.tag()));
            } else if (key == DataComponents.CONTAINER) {
                // List entries of other types than compound are not read.
                value = ItemContainerContents.load(tag.m_128437_(key.tag(), Tag.TAG_COMPOUND));
            } else if (key == DataComponents.MAX_DAMAGE
                    || key == DataComponents.MAX_STACK_SIZE
                    || key == DataComponents.DAMAGE) {
                value = tag.m_128451_(key.tag());
            } else if (key == DataComponents.CUSTOM_MODEL_DATA) {
                value = new CustomModelData(tag.m_128451_(key.tag()));
            } else if (key == DataComponents.MAP_ID) {
                value = new MapId(tag.m_128451_(key.tag()));
            } else if (key == DataComponents.UNBREAKABLE) {
                // HideFlags bit 4 hides the unbreakable line in the tooltip
                value = tag.m_128471_(key.tag())
                        ? new Unbreakable((tag.m_128451_("HideFlags") & 4) == 0) : null;
            } else if (key == DataComponents.BLOCK_STATE) {
                var props = new HashMap<String, String>();
                CompoundTag states = tag.m_128469_(key.tag());
                for (String k : states.m_128431_()) {
                    props.put(k, states.m_128461_(k));
                }
                value = new BlockItemStateProperties(props);
            } else {
                // Any other present key, such as BUNDLE_CONTENTS, yields the raw tag entry, which
                // the unchecked cast hands back as T.
                value = tag.m_128423_(key.tag());
            }
        }
        return (T) value;
    }

    public static <T> T getOrDefault(ItemStack stack, DataComponents.Key<T> key,
            T fallback) {
        T value = get(stack, key);
        // The fallback is used only when get gives null, which never happens for
        // ATTRIBUTE_MODIFIERS.
        return value == null ? fallback : value;
    }

    public static boolean has(ItemStack stack, DataComponents.Key<?> key) {
        // Presence means get returned non-null, so an Unbreakable entry saved as false counts as
        // absent.
        return get(stack, key) != null;
    }

    public static <T> void remove(ItemStack stack, DataComponents.Key<T> key) {
        // Custom names go through the stack's own name handling; other keys are touched only when
        // the stack already has a tag.
        if (key == DataComponents.CUSTOM_NAME) {
            stack.m_41787_();
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(key.tag());
            // CONTAINER also clears BlockEntityTag's Items, because get reads that list first.
            if (key == DataComponents.CONTAINER) stack.m_41783_().m_128469_("BlockEntityTag").m_128473_("Items");
        }
    }

    public static <T> void set(ItemStack stack, DataComponents.Key<T> key,
            T value) {
        if (value == null) {
            remove(stack, key);
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // Dispatch is on the value's runtime type, not on the key. Any Integer is written as an
        // int under the key's tag, and container contents go into BlockEntityTag's Items when
        // BlockEntityTag already exists.
        if (value instanceof ItemContainerContents contents) {
            if (tag.m_128441_("BlockEntityTag")) {
                tag.m_128469_("BlockEntityTag").m_128365_("Items", contents.save());
            } else {
                tag.m_128365_(key.tag(), contents.save());
            }
        } else if (value instanceof CustomData data) {
            tag.m_128365_(key.tag(), data.copyTag());
        } else if (value instanceof Integer number) {
            tag.m_128405_(key.tag(), number);
        } else if (value instanceof Component name) {
            // The key's tag string is not used here; the name is set through the stack.
            stack.m_41714_(name);
        } else if (value instanceof CustomModelData model) {
            tag.m_128405_(key.tag(), model.value());
        } else if (value instanceof MapId map) {
            tag.m_128405_(key.tag(), map.id());
        } else if (value instanceof Unbreakable unbreakable) {
            tag.m_128379_("Unbreakable", true);
            if (!unbreakable.showInTooltip()) {
                // Other HideFlags bits are kept, so a stored 1 becomes 5 when the line is hidden.
                tag.m_128405_("HideFlags", tag.m_128451_("HideFlags") | 4);
            }
        } else if (value instanceof BlockItemStateProperties states) {
            CompoundTag data = new CompoundTag();
            states.properties().forEach(data::m_128359_);
            tag.m_128365_(key.tag(), data);
        } else if (value instanceof ItemAttributeModifiers modifiers) {
            ListTag entries = new ListTag();
            for (var entry : modifiers.modifiers()) {
                for (var slot : EquipmentSlot.values()) {
                    // One entry is written per matching EquipmentSlot, so a modifier whose group
                    // covers two slots appears twice, each with its own Slot name.
                    if (entry.slot().test(slot)) {
                        CompoundTag item = entry.modifier().m_22219_();
                        item.m_128359_("AttributeName",
                                Objects.requireNonNull(ForgeRegistries.ATTRIBUTES
                                        .getKey(entry.attribute())).toString());
                        item.m_128359_("Slot", slot.m_20751_());
                        entries.add(item);
                    }
                }
            }
            tag.m_128365_("AttributeModifiers", entries);
        } else {
            // FoodProperties values, among others, reach this throw.
            throw new IllegalArgumentException(
                    "Unsupported item component: " + key.tag());
        }
    }
}
