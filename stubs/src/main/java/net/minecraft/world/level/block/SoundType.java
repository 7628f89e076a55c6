// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** A block's sounds; the stand-in plays none, so every block sounds alike. */
public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType();

    /** getVolume */
    public float m_56773_() {
        return 1.0F;
    }

    /** getPitch */
    public float m_56774_() {
        return 1.0F;
    }

    /** getHitSound */
    public SoundEvent m_56778_() {
        return SoundEvents.f_12627_;
    }

    /** getPlaceSound */
    public SoundEvent m_56777_() {
        return SoundEvents.f_12627_;
    }
}
