/*
 * Checks that a small sect's block stays locked while any guardian bound to the sect lives.
 * generateSect registers the sect structure if it is absent and builds a start from a single
 * buried-treasure piece around the block. It records that start in the chunk holding the block and
 * references it from every chunk the bounding box covers, then returns a key made from the level
 * and the box. The guardian helper spawns a vault guardian configured with that key.
 * SpellDestruction breaks the block only once both guardians are dead, and a new guardian with the
 * same key locks it again.
 */
package com.example.immortal_cultivation_mod.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.BuriedTreasurePieces;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

/**
 * A small sect's vault: the test plays the data pack and the world generation, which the stand-in
 * has not, by putting the sect's structure in the registry and its start in the chunks, as the
 * first commit's vault game tests do; the guardians are the registered type and die by the host's
 * hurt.
 */
class SmallSectProtectionTest {
    /**
     * A single host serves the whole class, so its level, registry and player are shared by every
     * test here.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** Generates a sect around the block; returns the key its guardians are bound by. */
    @SuppressWarnings("unchecked")
    private static String generateSect(ServerLevel level, BlockPos block) {
        Registry<Structure> structures = GameApi.registryAccess(level).m_175515_(Registries.f_256944_);
        ResourceLocation id = new ResourceLocation("immortal_cultivation_mod", "small_sect1");
        // Registration is skipped when the id is already present, so a repeated call against the
        // same registry does not register the id twice.
        if (structures.m_7745_(id) == null) {
            ((ForgeRegistry<Structure>) structures).register(id, new Structure() { });
        }
        Structure sect = structures.m_7745_(id);
        // The piece's box is built from offsets (-2, -1, -1) and (2, 2, 3) of the block, so the
        // test block lies inside the sect's bounds.
        BuriedTreasurePieces.BuriedTreasurePiece piece = new BuriedTreasurePieces.BuriedTreasurePiece(block.m_7918_(-2, -1, -1));
        piece.m_73547_().m_162371_(block.m_7918_(2, 2, 3));
        LevelChunk source = level.m_46745_(block);
        StructureStart start = new StructureStart(sect, source.m_7697_(), 0, new PiecesContainer(List.of(piece)));
        source.m_213792_(sect, start);
        BoundingBox box = start.m_73601_();
        // Shifting right by 4 turns block coordinates into chunk coordinates of 16 blocks each.
        // With the box spanning x 7798 to 7802 and z -1 to 3, that covers chunk x 487 and chunk z
        // -1 and 0, and each of those chunks gets a reference.
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++) {
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++) {
                level.m_6325_(x, z).m_213843_(sect, source.m_7697_().m_45588_());
            }
        }
        // The key is the dimension's location, then a bar, then the box's six bounds separated by
        // commas; guardians configured with this exact string are the ones tied to this sect.
        return level.m_46472_().m_135782_() + "|" + box.m_162395_() + "," + box.m_162396_() + "," + box.m_162398_()
                + "," + box.m_162399_() + "," + box.m_162400_() + "," + box.m_162401_();
    }

    private static VaultGuardianEntity guardian(ServerLevel level, String key, BlockPos at) {
        VaultGuardianEntity guardian = ModEntities.JINDAN_VAULT_GUARDIAN.get().m_20615_(level);
        guardian.configureAsSmallSectGuardian(key);
        guardian.m_146884_(Vec3.m_82512_(at));
        level.m_7967_(guardian);
        return guardian;
    }

    @Test
    void aSectStaysLockedWhileAGuardianLivesAndOpensWhenTheLastOneDies() {
        ServerLevel level = HOST.server.m_129783_();
        BlockPos block = new BlockPos(7800, 80, 0);
        level.m_46597_(block, Blocks.f_50069_.m_49966_());
        String key = generateSect(level, block);
        // Both break paths are tried before any guardian exists, so the lock comes from the
        // generated structure alone.
        assertFalse(SpellDestruction.breakBlock(level, block, false, null)
                || SpellDestruction.breakExternalQiBlock(level, block, false, null),
                "locked from generation, before a guardian has loaded");

        VaultGuardianEntity first = guardian(level, key, block.m_7918_(1, 1, 1));
        VaultGuardianEntity second = guardian(level, key, block.m_7918_(-1, 1, 1));
        // A blow of 1.0E6 kills the first guardian outright, while the second, bound by the same
        // key, still keeps the block locked.
        first.m_6469_(level.m_269111_().m_269075_(HOST.player), 1.0E6F);
        assertFalse(first.m_6084_());
        assertFalse(SpellDestruction.breakBlock(level, block, false, null), "one guardian still lives");
        second.m_6469_(level.m_269111_().m_269075_(HOST.player), 1000.0F);
        assertTrue(second.m_6084_(), "a Golden Core's health outlasts a blow of 1000");
        second.m_6469_(level.m_269111_().m_269075_(HOST.player), 1.0E6F);
        assertTrue(SpellDestruction.breakBlock(level, block, false, null), "the last guardian's death opens the sect");
        assertTrue(level.m_8055_(block).m_60795_());

        // The block itself was broken, so relocking is checked at a position next to it, still
        // inside the sect's box.
        guardian(level, key, block.m_7918_(1, 1, 1));
        assertTrue(SmallSectProtection.isLocked(level, block.m_7494_()), "a living guardian coming back locks it again");
    }
}
