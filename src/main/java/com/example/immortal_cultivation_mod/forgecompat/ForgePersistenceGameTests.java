/*
 * Runs one game test on "fate_test" using three fake players. Qi 17 and a spell list are attached
 * to the first player, and its saved tag is loaded into the second. A Forge clone event is then
 * posted for the third, and qi and spells are checked at each step. The finally block removes all
 * three players even when an assertion throws.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgePersistenceGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void cultivationSurvivesSaveAndClone(GameTestHelper helper) {
        FakePlayer original = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "forge-save"));
        FakePlayer restored = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "forge-load"));
        FakePlayer clone = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "forge-clone"));
        try {
            // The list is kept so spells can be added after setData; the test then checks whether
            // those later additions reach the saved tag.
            var spells = new ArrayList<String>();
            ModAttachments.setData(original, ModAttachments.getData(original)
                    .withKnownSpells(spells).withQi(17));
            spells.add("forge_persistence_test");
            CompoundTag tag = original.m_20240_(new CompoundTag());
            restored.m_20258_(tag);
            helper.m_246336_(ModAttachments.getData(restored).qi() == 17,
                    "Qi survives save/load");
            helper.m_246336_(ModAttachments.getData(restored).knownSpells()
                    .contains("forge_persistence_test"),
                    "Mutable spell changes survive save/load");
            // The true argument marks the clone as coming from a death, matching the assertion
            // message.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(
                    clone, original, true));
            helper.m_246336_(ModAttachments.getData(clone).qi() == 17,
                    "Death clone retains qi");
            // This spell is added after cloning, so the assertion passes only if the clone does
            // not share this list with the original.
            spells.add("after_clone");
            helper.m_246336_(!ModAttachments.getData(clone)
                    .knownSpells().contains("after_clone"),
                    "Clone has independent spell data");
            helper.m_177412_();
        } finally {
            original.m_146870_();
            restored.m_146870_();
            clone.m_146870_();
        }
    }
}
