// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Attributes {
    public static final Attribute MAX_HEALTH = register("generic.max_health", 20, 1, 1024);
    public static final Attribute KNOCKBACK_RESISTANCE =
            register("generic.knockback_resistance", 0, 0, 1);
    public static final Attribute MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0, 1024);
    public static final Attribute ATTACK_DAMAGE = register("generic.attack_damage", 2, 0, 2048);
    public static final Attribute ATTACK_KNOCKBACK = register("generic.attack_knockback", 0, 0, 5);
    public static final Attribute ATTACK_SPEED = register("generic.attack_speed", 4, 0, 1024);
    public static final Attribute ARMOR = register("generic.armor", 0, 0, 30);
    public static final Attribute ARMOR_TOUGHNESS = register("generic.armor_toughness", 0, 0, 20);

    private Attributes() {
    }

    private static Attribute register(String id, double value, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name." + id, value, min, max);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation(id), attribute);
        return attribute;
    }
}
