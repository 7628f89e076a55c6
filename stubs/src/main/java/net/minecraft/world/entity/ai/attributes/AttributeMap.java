// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The attributes of one entity; every registered attribute is there, at its default. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** getInstance */
    public AttributeInstance m_22146_(Attribute attribute) {
        return attribute == null ? null : instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** getValue */
    public double m_22181_(Attribute attribute) {
        return m_22146_(attribute).m_22135_();
    }

    /** save */
    public ListTag m_22180_() {
        ListTag list = new ListTag();
        instances.values().forEach(instance -> list.add(instance.m_22136_()));
        return list;
    }

    /** load */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            if (attribute != null) {
                m_22146_(attribute).m_22113_(tag);
            }
        }
    }
}
