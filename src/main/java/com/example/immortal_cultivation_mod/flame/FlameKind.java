package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlocks;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The fires a cultivator can hold: mortal fire, then the eight special flames in rising rank. Each
 * special flame's damage is that of the realm it matches; its heat range and Qi cost are what a
 * ding reads from the flame burning under it.
 */
public enum FlameKind {
    MORTAL(0, 1.0F, "练气前期", 3, 100, 50, 0, 4000, 10),
    CRIMSON(1, 12.5F, "筑基前期", 5, 320, 78, 800, 6000, 15),
    EARTH(2, 35.0F, "筑基后期", 5, 380, 90, 1200, 6200, 20),
    WOOD(3, 75.0F, "金丹前期", 15, 300, 95, 0, 7000, 5),
    SOLAR(4, 125.0F, "金丹中期", 15, 520, 70, 1500, 8000, 30),
    NETHER(5, 200.0F, "金丹后期", 15, 480, 65, 1000, 8000, 30),
    THUNDER(6, 400.0F, "元婴前期", 60, 700, 55, 2000, 9500, 45),
    DRAGON(7, 650.0F, "元婴中期", 60, 900, 60, 2500, 10200, 60),
    HEAVENLY(8, 1100.0F, "元婴后期", 60, 1200, 99, 3000, 12000, 80);

    private final int modelIndex;
    private final float contactDamagePerSecond;
    private final String damageCultivationLevel;
    private final int destructionRadius;
    private final int power;
    private final int stability;
    private final int minTemperature;
    private final int maxTemperature;
    private final int qiCost;

    FlameKind(int modelIndex, float contactDamagePerSecond, String damageCultivationLevel, int destructionRadius,
            int power, int stability, int minTemperature, int maxTemperature, int qiCost) {
        this.modelIndex = modelIndex;
        this.contactDamagePerSecond = contactDamagePerSecond;
        this.damageCultivationLevel = damageCultivationLevel;
        this.destructionRadius = destructionRadius;
        this.power = power;
        this.stability = stability;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.qiCost = qiCost;
    }

    /** Every flame but mortal fire is special and has a block of its own. */
    public boolean special() {
        return this != MORTAL;
    }

    /** The fire id recipes and saved batches use; mortal fire is the "normal_fire" of a forge. */
    public String id() {
        return this == MORTAL ? "normal_fire" : name().toLowerCase(Locale.ROOT) + "_fire";
    }

    /** The kind with this id; mortal fire for an unknown one. */
    public static FlameKind fromId(String id) {
        for (FlameKind kind : values()) {
            if (kind.id().equals(id)) return kind;
        }
        return MORTAL;
    }

    /** The block this flame burns as when placed: its spirit flame block, the game's fire for mortal fire. */
    public Block block() {
        return special() ? ModBlocks.SPIRIT_FLAMES.get(this).get() : Blocks.f_50083_;
    }

    /** 0 for mortal fire, 1 to 8 for the special flames. */
    public int modelIndex() {
        return modelIndex;
    }

    public float contactDamagePerSecond() {
        return contactDamagePerSecond;
    }

    /** A shot hits three times as hard as the flame burns. */
    public float shotDamage() {
        return contactDamagePerSecond * 3.0F;
    }

    public String damageCultivationLevel() {
        return damageCultivationLevel;
    }

    public int destructionRadius() {
        return destructionRadius;
    }

    public int power() {
        return power;
    }

    public int stability() {
        return stability;
    }

    public int minTemperature() {
        return minTemperature;
    }

    public int maxTemperature() {
        return maxTemperature;
    }

    /** The Qi one heat pulse of this flame costs. */
    public int qiCost() {
        return qiCost;
    }
}
