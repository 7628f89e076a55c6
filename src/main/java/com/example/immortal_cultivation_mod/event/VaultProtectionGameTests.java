/*
 * Game tests that build a fake generated sect in the test arena and check that its terrain stays
 * protected while a Jindan vault guardian is alive or not yet loaded, and unlocks only when the
 * last guardian dies. The Sect fixture places a terrain block and a mod machine block, then
 * attaches a small_sect1 structure start and matching chunk references around them. It also
 * derives the protection key from the structure's bounds and hands that key to every guardian it
 * spawns. Each test runs SmallSectProtection, SpellDestruction, a landing crater or a real qi
 * slash against the fixture. It then closes the fixture, which discards the guardians and restores
 * the saved chunk structure data before success is reported.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.BuriedTreasurePieces;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Regression tests for keeping generated sect terrain and Jindan guardians coupled.
 * Every fixture restores the chunk structure data it mutates.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("immortal_cultivation_mod")
public final class VaultProtectionGameTests {
    /**
     * Test fixture that owns every world change a test makes, so closing it undoes them. Guardians
     * spawned through it are discarded, and the restore actions put back the chunk data it
     * overwrote.
     */
    private static final class Sect implements AutoCloseable {
        final ServerLevel level;
        final BlockPos block;
        /**
         * Protection key shared with guardians, in the form dimension id, then "|", then
         * minX,minY,minZ,maxX,maxY,maxZ of the structure bounds.
         */
        final String key;
        final List<VaultGuardianEntity> guardians = new ArrayList<>();
        /**
         * Undo actions, run in insertion order by close(). The structure starts are restored
         * first, then each chunk's references.
         */
        final List<Runnable> restore = new ArrayList<>();

        Sect(GameTestHelper h) {
            this(h, Blocks.f_50080_.m_49966_());
        }

        Sect(GameTestHelper h, BlockState terrain) {
            level = h.m_177100_();
            // The fixture block sits at relative (12,6,11). The Qi slash helper below aims at that
            // position.
            block = h.m_177449_(new BlockPos(12, 6, 11));
            level.m_46597_(block, terrain);
            // An adjacent mod machine block is also part of the protected structure. The last test
            // reuses this position as a player-placed block.
            level.m_46597_(block.m_122019_(), ModBlocks.CU_TIE_XIAODING.get().m_49966_());
            Structure structure = GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(
                    new ResourceLocation("immortal_cultivation_mod", "small_sect1"));
            // The piece's box starts at block offset by (-2,-1,-1) and is grown to include block
            // offset by (2,2,3). If block were at (12,6,11), the bounds would be (10,5,10) to
            // (14,8,14), giving the key "<dimension>|10,5,10,14,8,14".
            BuriedTreasurePieces.BuriedTreasurePiece piece =
                    new BuriedTreasurePieces.BuriedTreasurePiece(block.m_7918_(-2, -1, -1));
            piece.m_73547_().m_162371_(block.m_7918_(2, 2, 3));
            LevelChunk sourceChunk = level.m_46745_(block);
            StructureStart start = new StructureStart(structure,
                    sourceChunk.m_7697_(), 0, new PiecesContainer(List.of(piece)));
            BoundingBox box = start.m_73601_();
            key = level.m_46472_().m_135782_() + "|" + box.m_162395_() + "," + box.m_162396_() + ","
                    + box.m_162398_() + "," + box.m_162399_() + "," + box.m_162400_() + "," + box.m_162401_();

            // Copy the chunk's current starts before adding ours, so the restore action brings
            // back exactly the earlier set.
            Map<Structure, StructureStart> oldStarts = new HashMap<>(sourceChunk.m_6633_());
            restore.add(() -> sourceChunk.m_8040_(oldStarts));
            sourceChunk.m_213792_(structure, start);

            // Register the structure reference in every chunk the bounds touch
            for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; ++x) {
                // Bounds are turned into chunk coordinates with >> 4. For example, x from 10 to 14
                // covers only chunk 0, while x from 14 to 18 covers chunks 0 and 1.
                for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; ++z) {
                    LevelChunk chunk = level.m_6325_(x, z);
                    Map<Structure, LongSet> oldReferences = new HashMap<>();
                    // Each reference set is copied into a new LongOpenHashSet. Adding our
                    // reference below therefore cannot change the saved snapshot.
                    chunk.m_62769_().forEach((s, refs) -> oldReferences.put(s, new LongOpenHashSet(refs)));
                    restore.add(() -> chunk.m_62737_(oldReferences));
                    // Each touched chunk points back to the chunk that holds the start, using its
                    // packed position.
                    chunk.m_213843_(structure, sourceChunk.m_7697_().m_45588_());
                }
            }
        }

        /**
         * Spawns a guardian keyed to this sect. AI and gravity are turned off so it stays put at
         * the centre of block offset by (1,1,1). It is recorded so close() removes it even if the
         * test fails.
         */
        VaultGuardianEntity guardian() {
            VaultGuardianEntity guardian = ModEntities.JINDAN_VAULT_GUARDIAN.get().m_20615_(level);
            guardian.configureAsSmallSectGuardian(key);
            guardian.m_21557_(true);
            guardian.m_20242_(true);
            guardian.m_146884_(Vec3.m_82512_(block.m_7918_(1, 1, 1)));
            level.m_7967_(guardian);
            guardians.add(guardian);
            return guardian;
        }

        @Override
        public void close() {
            // Guardians are discarded before the chunk data is restored, so nothing live is left
            // bound to the synthetic structure.
            guardians.forEach(Entity::m_146870_);
            restore.forEach(Runnable::run);
        }
    }

    /** A heavy landing cannot excavate terrain of a sect whose guardian is alive. */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void heavyLandingCannotExcavateGuardedSect(GameTestHelper h) {
        // Uses a different terrain block than the default, so the check proves this particular
        // block survived the crater.
        try (Sect sect = new Sect(h, Blocks.f_50493_.m_49966_())) {
            VaultGuardianEntity guardian = sect.guardian();
            Vec3 feet = Vec3.m_82539_(sect.block.m_7494_());
            // The crater is centred on the bottom centre of the block above the fixture block, at
            // strength 0.95.
            CombatFeedbackEvents.landingCrater(guardian, feet, 0.95F);
            h.m_246336_(h.m_177100_().m_8055_(sect.block).m_60713_(Blocks.f_50493_),
                    "New landing destruction keeps live guardian terrain protection");
        }
        // Success is reported only after the try block has closed the fixture.
        h.m_177412_();
    }

    /** Protection begins before the live guardian registers and ordinary destroyers cannot bypass it. */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void sectStaysLockedBeforeGuardianLoads(GameTestHelper h) {
        // No guardian is spawned here, so any lock comes from the structure data alone.
        try (Sect sect = new Sect(h)) {
            h.m_246336_(SmallSectProtection.isLocked(h.m_177100_(), sect.block),
                    "Generated sect stays protected before guardian spawning/registration is ready");
            // All three removal paths must report failure. The last call is the level's own block
            // removal, with no drop flag.
            h.m_246336_(!SpellDestruction.breakExternalQiBlock(h.m_177100_(), sect.block, false, null)
                    && !SpellDestruction.breakBlock(h.m_177100_(), sect.block, false, null)
                    && !h.m_177100_().m_7471_(sect.block, false),
                    "External Qi, ordinary spells and direct removal all respect pending guardian lock");
        }
        h.m_177412_();
    }

    /** A reloaded living guardian repairs a stale defeat, and real external-Qi slashes cannot break protected blocks. */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void livingGuardianRepairsDefeatAndStopsRealQiParticles(GameTestHelper h) {
        try (Sect sect = new Sect(h)) {
            VaultGuardianEntity guardian = sect.guardian();
            CompoundTag saved = new CompoundTag();
            // Saves the live guardian's data before it is marked defeated, so a copy can be
            // reloaded later.
            guardian.m_20240_(saved);
            SmallSectProtection.guardianDefeated(h.m_177100_(), guardian);
            guardian.m_146870_();
            h.m_246336_(!SmallSectProtection.isLocked(h.m_177100_(), sect.block),
                    "Fixture has stale defeat state");

            VaultGuardianEntity restored = ModEntities.JINDAN_VAULT_GUARDIAN.get().m_20615_(h.m_177100_());
            // The reloaded guardian gets the saved tag, which includes the sect key, before it is
            // added to the level.
            restored.m_20258_(saved);
            h.m_177100_().m_7967_(restored);
            // Tracked by the fixture so cleanup also discards the reloaded copy.
            sect.guardians.add(restored);
            h.m_246336_(SmallSectProtection.isLocked(h.m_177100_(), sect.block),
                    "Living guardian reload repairs stale defeat before its first AI tick");

            fireAtSect(h);
            h.m_246336_(h.m_177100_().m_8055_(sect.block).m_60713_(Blocks.f_50080_)
                            && h.m_177100_().m_8055_(sect.block.m_122019_())
                                    .m_60713_(ModBlocks.CU_TIE_XIAODING.get()),
                    "Real external-Qi particles cannot destroy protected obsidian or mod machinery");

            h.m_246336_(!SpellDestruction.breakExternalQiBlock(h.m_177100_(), sect.block, false, null),
                    "Protected terrain is rejected instead of queued");
        }
        h.m_177412_();
    }

    /** Destruction queued while the sect was unlocked rechecks the lock once a guardian returns. */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void queuedQiRechecksRestoredGuardianLock(GameTestHelper h) throws Exception {
        // Not try-with-resources, because the fixture has to stay open until the delayed check
        // below has run.
        Sect sect = new Sect(h);
        try {
            VaultGuardianEntity guardian = sect.guardian();
            SmallSectProtection.guardianDefeated(h.m_177100_(), guardian);
            guardian.m_146870_();
            SpellDestruction.hasBudget(h.m_177100_());

            // Temporarily raises the static probes counter in SpellDestruction through reflection,
            // so this break is queued instead of handled at once. The old value is put back in the
            // finally block.
            Field probes = SpellDestruction.class.getDeclaredField("probes");
            probes.setAccessible(true);
            int previous = probes.getInt(null);

            try {
                probes.setInt(null, 65536);
                h.m_246336_(SpellDestruction.breakExternalQiBlock(h.m_177100_(), sect.block, false, null),
                        "Unlocked terrain enters deferred destruction queue");
            } finally {
                probes.setInt(null, previous);
            }

            // A new guardian returns after the break was queued. The delayed check then expects
            // the queued removal to see the restored lock.
            sect.guardian();
            // Three ticks later the block must still be present. The try-with-resources on sect
            // closes the fixture inside the callback.
            h.m_177306_(3L, () -> {
                try (sect) {
                    h.m_246336_(h.m_177100_().m_8055_(sect.block).m_60713_(Blocks.f_50080_),
                            "Queued external Qi rechecks restored guardian protection before removal");
                }
                h.m_177412_();
            });
        } catch (Throwable failure) {
            sect.close();
            throw failure;
        }
    }

    /** Player blocks stay exempt, an earlier guardian death keeps the lock, and the final guardian unlocks the sect. */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void lastGuardianDeathUnlocksButPlacedBlocksStayExempt(GameTestHelper h) {
        try (Sect sect = new Sect(h)) {
            VaultGuardianEntity first = sect.guardian();
            VaultGuardianEntity second = sect.guardian();
            // The adjacent machine block is recorded as player-placed, so it must be exempt while
            // the original terrain stays locked.
            BlockPos placed = sect.block.m_122019_();
            SmallSectProtection.recordPlacedBlock(h.m_177100_(), placed);
            h.m_246336_(!SmallSectProtection.isLocked(h.m_177100_(), placed)
                    && SmallSectProtection.isLocked(h.m_177100_(), sect.block),
                    "Player-added blocks remain exempt while original structure stays protected");

            // Health is set to zero, then the death handler runs with a damage source from the
            // level. This drives the real death path rather than calling guardianDefeated
            // directly.
            first.m_21153_(0.0F);
            first.m_6667_(h.m_177100_().m_269111_().m_287172_());
            h.m_246336_(SmallSectProtection.isLocked(h.m_177100_(), sect.block),
                    "Duplicate guardian death cannot unlock a sect whose guardian is still alive");

            second.m_21153_(0.0F);
            second.m_6667_(h.m_177100_().m_269111_().m_287172_());
            // With both guardians dead, the lock must be gone and an external Qi break must now
            // succeed.
            h.m_246336_(!SmallSectProtection.isLocked(h.m_177100_(), sect.block)
                            && SpellDestruction.breakExternalQiBlock(h.m_177100_(), sect.block, false, null),
                    "Defeating the last guardian unlocks ordinary terrain destruction");
        }
        h.m_177412_();
    }

    /**
     * Fires a real weapon Qi slash from a frozen zombie through the fixture's blocks, to check
     * protection against the entity itself rather than a direct call.
     */
    private static void fireAtSect(GameTestHelper h) {
        Zombie owner = h.m_177176_(EntityType.f_20501_, new BlockPos(12, 6, 8));
        owner.m_21557_(true);
        owner.m_20242_(true);
        owner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        // The cow is created but not added to the level. It only supplies a target 12 blocks along
        // +Z for the release call.
        Cow target = EntityType.f_20557_.m_20615_(h.m_177100_());
        target.m_146884_(owner.m_20182_().m_82520_(0.0D, 0.0D, 12.0D));
        h.m_246336_(WeaponQiSlashEntity.releaseNpc(owner, target, 12.0D, 3.0F, 4.0D, "any", 2,
                false), "Slash releases");
        // Takes the first slash found within 3 blocks of the owner's box.
        WeaponQiSlashEntity slash = (WeaponQiSlashEntity) GameApi.getFirst(h.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, owner.m_20191_().m_82400_(3.0D)));
        try {
            // Redirect the slash straight at the sect and let it break blocks
            CompoundTag tag = new CompoundTag();
            slash.m_20240_(tag);
            // Removing RestrictedTarget and setting a +Z direction, radius 4 and block breaking
            // lets the slash cut terrain instead of only its target.
            tag.m_128473_("RestrictedTarget");
            tag.m_128347_("DirectionX", 0.0D);
            tag.m_128347_("DirectionY", 0.0D);
            tag.m_128347_("DirectionZ", 1.0D);
            tag.m_128347_("Speed", 1.40D);
            tag.m_128347_("Radius", 4.0D);
            tag.m_128405_("RemainingBlocks", 1_600);
            tag.m_128379_("BlockBreaking", true);
            slash.m_20258_(tag);
            // Starts half a block before the fixture block at (12,6,11). At speed 1.4 along +Z, it
            // reaches the protected blocks within the first ticks.
            slash.m_146884_(h.m_177227_(new Vec3(12.5D, 6.5D, 10.5D)));
            // Ticks at most five times, stopping early if the slash removes itself.
            for (int i = 0; i < 5 && !slash.m_213877_(); ++i) slash.m_8119_();
        } finally {
            // Both entities are discarded even if ticking throws, so later tests start from a
            // clean arena.
            slash.m_146870_();
            owner.m_146870_();
        }
    }

}
