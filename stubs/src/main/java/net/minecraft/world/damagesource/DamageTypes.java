// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    static final ResourceKey<?> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    /** MAGIC */
    public static final ResourceKey<DamageType> f_268515_ = MAGIC;
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    /** IN_FIRE */
    public static final ResourceKey<DamageType> f_268631_ = IN_FIRE;
    /** FIREBALL */
    public static final ResourceKey<DamageType> f_268684_ = key("fireball");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    /**
     * The key's path is player here. Minecraft names this damage type player_attack.
     */
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player");
    /** PLAYER_ATTACK */
    public static final ResourceKey<DamageType> f_268464_ = PLAYER_ATTACK;
    /**
     * The key's path is mob here. Minecraft names this damage type mob_attack.
     */
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    /** INDIRECT_MAGIC */
    public static final ResourceKey<DamageType> f_268530_ = INDIRECT_MAGIC;
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    /** ON_FIRE */
    public static final ResourceKey<DamageType> f_268468_ = ON_FIRE;
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    /** LIGHTNING_BOLT */
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    /** FALL */
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    /** FELL_OUT_OF_WORLD */
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world");

    private DamageTypes() {
    }

    static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
    }
}
