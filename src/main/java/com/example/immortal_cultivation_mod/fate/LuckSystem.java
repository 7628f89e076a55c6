package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A being's fortune. Its record lives in its persistent data under "ImmortalCultivationFate"; Luck
 * runs from 0 to 100, a player's being part of its cultivation and any other being's kept in the
 * record as "Luck".
 */
public final class LuckSystem {
    private static final String KEY = "ImmortalCultivationFate";
    /** A being whose record holds no Luck yet has as much as a new player. */
    private static final int DEFAULT_LUCK = 50;

    private LuckSystem() {
    }

    /** The being's fate record itself, made empty when it has none yet. */
    public static CompoundTag data(LivingEntity entity) {
        if (!entity.getPersistentData().m_128441_(KEY)) entity.getPersistentData().m_128365_(KEY, new CompoundTag());
        return entity.getPersistentData().m_128469_(KEY);
    }

    public static int luck(LivingEntity entity) {
        if (entity instanceof Player player) return ModAttachments.getData(player).luck();
        CompoundTag data = data(entity);
        return data.m_128441_("Luck") ? Math.max(0, Math.min(100, data.m_128451_("Luck"))) : DEFAULT_LUCK;
    }
}
