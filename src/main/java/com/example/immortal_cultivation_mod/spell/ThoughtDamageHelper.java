/*
 * Computes damage as a non-negative base plus a non-negative mental attack bonus, which only
 * players supply from their cultivation data.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Adds a player's mental attack bonus to a base damage value.
 */
public final class ThoughtDamageHelper {
    private ThoughtDamageHelper() {}
    /**
     * Non-players give 0, and a negative mentalAttack clamps to 0.
     */
    public static int bonus(Entity source) {
        return source instanceof Player p ? Math.max(0, ModAttachments.getData(p).mentalAttack()) : 0;
    }
    public static int total(Entity source, int baseDamage) { return Math.round(total(baseDamage, bonus(source))); }
    public static int total(int baseDamage, int bonus) {
        // Both parts clamp at 0 first, e.g. base -5 and bonus 3 give 3.
        return Math.max(0, baseDamage) + Math.max(0, bonus);
    }
}
