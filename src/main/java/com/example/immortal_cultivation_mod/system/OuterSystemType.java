package com.example.immortal_cultivation_mod.system;

/**
 * The outer systems a player can be bound to, one at a time, in the Curios "system" slot.
 */
public enum OuterSystemType {
    LIFE_SIMULATION("life_simulation"),
    DAILY_SIGN_IN("daily_sign_in");

    private final String id;

    OuterSystemType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The type with the id; an unknown id is the life simulation. */
    public static OuterSystemType byId(String id) {
        for (OuterSystemType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return LIFE_SIMULATION;
    }

    public String translationKey() {
        return "system.immortal_cultivation_mod." + id;
    }
}
