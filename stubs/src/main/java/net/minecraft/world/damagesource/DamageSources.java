// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** Makes the damage sources of the vanilla damage types. */
public class DamageSources {
    private static Holder<DamageType> type(ResourceKey<DamageType> key) {
        // Each call builds a new holder whose message id is the key's path and whose exhaustion is
        // always 0.1. In Minecraft, the damage types come from a registry, and each has its own
        // message id and exhaustion, which differ between types.
        return new Holder.Reference<>(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    /** source: a source of any damage type */
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return source(key, direct, causing);
    }

    /** generic */
    public DamageSource m_269264_() {
        return source(DamageTypes.GENERIC, null, null);
    }

    /** inFire */
    public DamageSource m_269387_() {
        return source(DamageTypes.IN_FIRE, null, null);
    }

    /** magic */
    public DamageSource m_269425_() {
        return source(DamageTypes.MAGIC, null, null);
    }

    /** playerAttack */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /** mobAttack */
    public DamageSource m_269333_(net.minecraft.world.entity.LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    /** arrow */
    public DamageSource m_269418_(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    /** lightningBolt */
    public DamageSource m_269548_() {
        return source(DamageTypes.f_268450_, null, null);
    }

    /** thrown */
    public DamageSource m_269390_(Entity projectile, Entity owner) {
        return source(DamageTypes.THROWN, projectile, owner);
    }

    /** fall */
    public DamageSource m_268989_() {
        return source(DamageTypes.f_268671_, null, null);
    }

    /** fellOutOfWorld */
    public DamageSource m_269341_() {
        return source(DamageTypes.f_268724_, null, null);
    }

    /** onFire */
    public DamageSource m_269549_() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    /** freeze */
    public DamageSource m_269109_() {
        return source(DamageTypes.FREEZE, null, null);
    }

    /** lava */
    public DamageSource m_269233_() {
        return source(DamageTypes.LAVA, null, null);
    }

    /** genericKill */
    public DamageSource m_287172_() {
        return source(DamageTypes.GENERIC_KILL, null, null);
    }
}
