package com.example.immortal_cultivation_mod.forgecompat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Attribute modifiers named by a ResourceLocation, as newer versions name them. A modifier keeps
 * its id as its name, and its UUID is made from the id, so both survive NBT.
 */
public final class AttributeBridge {
    /**
     * The id of the base attack damage of weapons, whose UUID is the vanilla one.
     */
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID =
            new ResourceLocation("minecraft", "base_attack_damage");
    private static final UUID BASE_ATTACK_DAMAGE_UUID =
            UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");

    private AttributeBridge() {
    }

    private static UUID uuid(ResourceLocation id) {
        return BASE_ATTACK_DAMAGE_ID.equals(id) ? BASE_ATTACK_DAMAGE_UUID
                : UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static AttributeModifier modifier(ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        return new AttributeModifier(uuid(id), id.toString(), amount, operation);
    }

    public static AttributeModifier getModifier(AttributeInstance instance, ResourceLocation id) {
        return instance.m_22111_(uuid(id));
    }

    public static boolean hasModifier(AttributeInstance instance, ResourceLocation id) {
        return getModifier(instance, id) != null;
    }

    public static void removeModifier(AttributeInstance instance, ResourceLocation id) {
        instance.m_22120_(uuid(id));
    }

    /**
     * The id a modifier was made with. A modifier made elsewhere, whose name is no id, is named by
     * its UUID.
     */
    public static ResourceLocation resourceId(AttributeModifier modifier) {
        if (BASE_ATTACK_DAMAGE_UUID.equals(modifier.m_22209_())) {
            return BASE_ATTACK_DAMAGE_ID;
        }
        ResourceLocation named = ResourceLocation.m_135820_(modifier.m_22214_());
        return named != null ? named : new ResourceLocation("minecraft", modifier.m_22209_().toString());
    }

    public static boolean effectIs(MobEffect effect, MobEffect expected) {
        return effect == expected;
    }
}
