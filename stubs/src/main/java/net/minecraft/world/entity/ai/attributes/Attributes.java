// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla attributes this project names, under their obfuscated field names. */
public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = register("generic.max_health", 20, 1, 1024);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0, 1024);
    /** FLYING_SPEED */
    public static final Attribute f_22280_ = register("generic.flying_speed", 0.4, 0, 1024);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = register("generic.attack_damage", 2, 0, 2048);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0, 0, 1);
    /** ATTACK_SPEED */
    public static final Attribute f_22283_ = register("generic.attack_speed", 4, 0, 1024);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = register("generic.follow_range", 32, 0, 2048);
    /** ARMOR */
    public static final Attribute f_22284_ = register("generic.armor", 0, 0, 30);

    private Attributes() {
    }

    private static Attribute register(String id, double value, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name." + id, value, min, max);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation(id), attribute);
        return attribute;
    }
}
