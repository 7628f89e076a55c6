package com.example.immortal_cultivation_mod.item;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A weapon skill's power, taken when the skill is cast: the weapon's damage and its Qi bonus at
 * that moment. Hits that land later, after the weapon changed or left the hand, deal what was
 * captured. The cast pays a tenth of the weapon's stored Qi once, however many hits it lands.
 */
public final class WeaponSkillAttack {
    private static final Deque<Scope> SCOPES = new ArrayDeque<>();

    private final ItemStack stack;
    private final ItemStack snapshot;
    private final double weaponDamage;
    private final float qiDamage;
    private boolean paid;

    private record Scope(LivingEntity owner, DamageSource source, ItemStack weapon) {
    }

    private WeaponSkillAttack(ItemStack stack) {
        this.stack = stack;
        this.snapshot = stack.m_41777_();
        this.weaponDamage = QiInfusedWeapon.baseAttackDamage(stack);
        this.qiDamage = QiInfusedWeapon.injectedQiDamage(stack);
    }

    public static WeaponSkillAttack capture(ItemStack stack) {
        return new WeaponSkillAttack(stack);
    }

    /** The captured weapon and Qi damage, at this percentage. */
    public float damage(float percent) {
        return (float) ((weaponDamage + qiDamage) * percent / 100.0D);
    }

    /** Takes a tenth of the weapon's stored Qi, the first time only. */
    public void consumeInjectedQi() {
        if (!paid) {
            paid = true;
            QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) * 0.9D);
        }
    }

    /**
     * Runs a hit with this source as the cast's: the owner's weapon for that very source is the
     * captured one while it runs.
     */
    public <T> T withWeapon(LivingEntity owner, DamageSource source, Supplier<T> action) {
        SCOPES.push(new Scope(owner, source, snapshot));
        try {
            return action.get();
        } finally {
            SCOPES.pop();
        }
    }

    /** The weapon a hit from this attacker and source counts: the cast's, else the one in hand. */
    public static ItemStack sourceWeapon(LivingEntity attacker, DamageSource source) {
        Scope scope = SCOPES.peek();
        return scope != null && scope.owner() == attacker && scope.source() == source
                ? scope.weapon() : attacker.m_21205_();
    }

    static boolean inSkill(LivingEntity attacker, DamageSource source) {
        Scope scope = SCOPES.peek();
        return scope != null && scope.owner() == attacker && scope.source() == source;
    }
}
