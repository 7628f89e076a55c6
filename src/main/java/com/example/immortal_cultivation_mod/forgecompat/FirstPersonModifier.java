package com.example.immortal_cultivation_mod.forgecompat;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

/**
 * Sets how the wrapped animation shows in first person, whatever the animation itself says.
 */
public class FirstPersonModifier extends AbstractModifier {
    private FirstPersonMode currentFirstPersonMode = FirstPersonMode.NONE;

    public void setCurrentFirstPersonMode(FirstPersonMode mode) {
        this.currentFirstPersonMode = mode;
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return currentFirstPersonMode;
    }
}
