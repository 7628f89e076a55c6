package com.example.immortal_cultivation_mod.item;

/**
 * The higher weapons forged from advanced slips: their item id, durability, the realm that wields
 * them (2 Foundation Establishment, 3 Golden Core) and their attack damage and speed.
 */
public enum HigherWeaponSpec {
    BLACK_IRON_JIAN("black_iron_jian", 1400, 2, 12.0D, -2.4D),
    SEVEN_STAR_SWORD("seven_star_sword", 2600, 3, 30.0D, -2.4D),
    SPIRIT_SILK_WHIP("spirit_silk_whip", 1200, 2, 11.0D, -2.6D),
    SOUL_HOOK("soul_hook", 1500, 2, 13.0D, -2.8D),
    WIND_FEATHER_FAN("wind_feather_fan", 1100, 2, 11.0D, -2.2D),
    MOON_CRESCENT_HALBERD("moon_crescent_halberd", 2800, 3, 28.0D, -3.0D),
    FLAME_PATTERN_DAO("flame_pattern_dao", 2700, 3, 29.0D, -2.8D);

    public final String id;
    public final int durability;
    public final int realm;
    public final double attackDamage;
    public final double attackSpeed;

    HigherWeaponSpec(String id, int durability, int realm, double attackDamage, double attackSpeed) {
        this.id = id;
        this.durability = durability;
        this.realm = realm;
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }
}
