package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

/**
 * The player skill clips of the higher weapons, one per weapon family, each sent by its packet id
 * and played from {@code player_animation/weapon_skills.json}.
 */
public final class WeaponUseAnimations {
    private WeaponUseAnimations() {
    }

    /** A weapon family: its packet id and the name of its skill clip. */
    public enum Type {
        SWORD(0, "skill_sword"),
        WHIP(1, "skill_whip"),
        HOOK(2, "skill_hook"),
        FAN(3, "skill_fan"),
        HALBERD(4, "skill_halberd"),
        SABER(5, "skill_saber");

        public final int packetId;
        public final String clip;

        Type(int packetId, String clip) {
            this.packetId = packetId;
            this.clip = clip;
        }
    }

    /** The family a packet names. */
    public static Type fromPacket(int packetId) {
        for (Type type : Type.values()) {
            if (type.packetId == packetId) {
                return type;
            }
        }
        throw new IllegalArgumentException("No weapon animation with packet id " + packetId);
    }

    /** The family of a higher weapon. */
    public static Type type(HigherWeaponSpec spec) {
        return switch (spec) {
            case BLACK_IRON_JIAN, SEVEN_STAR_SWORD -> Type.SWORD;
            case SPIRIT_SILK_WHIP -> Type.WHIP;
            case SOUL_HOOK -> Type.HOOK;
            case WIND_FEATHER_FAN -> Type.FAN;
            case MOON_CRESCENT_HALBERD -> Type.HALBERD;
            case FLAME_PATTERN_DAO -> Type.SABER;
        };
    }
}
