package com.example.immortal_cultivation_mod.magicritual.block.custom;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What a magic circle block of a formation does: attack, defend or restore.
 */
public enum CircleType implements StringRepresentable {
    ATTACK, DEFENSE, REGENERATION;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
