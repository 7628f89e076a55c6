/*
 * Round-trips an attribute modifier identified by a ResourceLocation through a player's save and
 * load, then checks that AttributeBridge finds, replaces and removes it by that id. The speeds
 * follow MULTIPLY_TOTAL: a 0.7 base times (1 + 0.5) gives 1.05, times (1 + 1.0) gives 1.4, and
 * with no modifier it is back to 0.7.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class AttributeBridgeTest {
    /**
     * One id is used throughout, so every lookup, replacement and removal must match the modifier
     * added before saving.
     */
    private static final ResourceLocation SPEED = new ResourceLocation("immortal_cultivation_mod", "test_speed");

    private static ServerPlayer player(StandInLauncher host) {
        return new ServerPlayer(host.server, host.server.m_129783_(), new GameProfile(UUID.randomUUID(), "p"));
    }

    @Test
    void modifiersAreFoundReplacedAndRemovedByIdAfterSaveAndLoad() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer saved = player(host);
        saved.m_21051_(Attributes.f_22279_).m_22125_(
                AttributeBridge.modifier(SPEED, 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
        ServerPlayer loaded = player(host);
        // A second, fresh player is given the first player's saved tag, so the modifier exists on
        // it only if saving and loading kept it together with its id.
        loaded.m_20258_(saved.m_20240_(new CompoundTag()));
        AttributeInstance speed = loaded.m_21051_(Attributes.f_22279_);

        AttributeModifier found = AttributeBridge.getModifier(speed, SPEED);
        assertEquals(SPEED, AttributeBridge.resourceId(found));
        assertEquals(0.7 * 1.5, speed.m_22135_(), 1e-9);

        AttributeBridge.removeModifier(speed, SPEED);
        // Removing first and then adding a modifier under the same id replaces the 0.5 amount with
        // 1.0.
        speed.m_22118_(AttributeBridge.modifier(SPEED, 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        assertTrue(AttributeBridge.hasModifier(speed, SPEED));
        assertEquals(1.4, speed.m_22135_(), 1e-9);

        AttributeBridge.removeModifier(speed, SPEED);
        assertNull(AttributeBridge.getModifier(speed, SPEED));
        assertFalse(AttributeBridge.hasModifier(speed, SPEED));
        assertEquals(0.7, speed.m_22135_(), 1e-9);
    }
}
