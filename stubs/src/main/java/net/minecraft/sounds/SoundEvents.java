// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.sounds;

/** The sounds the project plays; the stand-in plays none. */
public final class SoundEvents {
    /** FIRECHARGE_USE */
    public static final SoundEvent f_11874_ = new SoundEvent();
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = new SoundEvent();
    /** PHANTOM_FLAP */
    public static final SoundEvent f_12230_ = new SoundEvent();
    /** SHIELD_BLOCK */
    public static final SoundEvent f_12377_ = new SoundEvent();
    /** AMETHYST_BLOCK_BREAK */
    public static final SoundEvent f_144050_ = new SoundEvent();
    /** DRIPSTONE_BLOCK_BREAK */
    public static final SoundEvent f_144108_ = new SoundEvent();
    /** AMETHYST_CLUSTER_PLACE */
    public static final SoundEvent f_144245_ = new SoundEvent();
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent();
    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_11677_ = new SoundEvent();
    /** BOOK_PAGE_TURN */
    public static final SoundEvent f_11713_ = new SoundEvent();
    /** BEACON_ACTIVATE */
    public static final SoundEvent f_11736_ = new SoundEvent();
    /** BEACON_DEACTIVATE */
    public static final SoundEvent f_11738_ = new SoundEvent();
    /** FIRE_AMBIENT */
    public static final SoundEvent f_11936_ = new SoundEvent();
    /** FLINTANDSTEEL_USE */
    public static final SoundEvent f_11942_ = new SoundEvent();
    /** RESPAWN_ANCHOR_CHARGE */
    public static final SoundEvent f_12490_ = new SoundEvent();
    /** WOODEN_DOOR_OPEN */
    public static final SoundEvent f_12627_ = new SoundEvent();

    private SoundEvents() {
    }
}
