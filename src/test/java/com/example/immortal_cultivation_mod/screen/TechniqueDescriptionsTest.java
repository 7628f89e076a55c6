/*
 * Checks how TechniqueDescriptions turns method and spell ids into translation keys and
 * components, including the fallback for a method without a special effect and the one for a
 * method it does not know.
 */
package com.example.immortal_cultivation_mod.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class TechniqueDescriptionsTest {
    @Test
    void methodsAndSpellsGetTheirDescriptionKeys() {
        // The key is not always the id as given: blood_demon_jindan resolves to the shorter
        // blood_demon key.
        assertEquals("method_special.immortal_cultivation_mod.blood_demon",
                TechniqueDescriptions.methodEffectKey("blood_demon_jindan"));
        assertEquals(Component.m_237115_("method_special.immortal_cultivation_mod.pokong_jue"),
                TechniqueDescriptions.method("pokong_jue"));
        assertEquals("method_special.immortal_cultivation_mod.none",
                TechniqueDescriptions.methodEffectKey("clear_heart"));
        assertEquals(Component.m_237115_("screen.immortal_cultivation_mod.unknown_method"),
                TechniqueDescriptions.method("no_such_method"));
        assertEquals(Component.m_237115_("spell.immortal_cultivation_mod.bijie_shu.description"),
                TechniqueDescriptions.spell(ModSpells.get("bijie_shu")));
    }
}
