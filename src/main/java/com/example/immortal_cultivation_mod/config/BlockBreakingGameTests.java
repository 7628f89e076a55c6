/*
 * Game tests for per-player terrain-breaking settings. Each test makes a survival fake player and
 * places stone in the arena template. It writes a disabled-category bitmask onto the player, then
 * calls SpellDestruction entry points inside a BlockBreakingSettings source scope. Each check
 * asserts both the boolean the call returns and the block state actually left in the level.
 * Deferred work is forced either by making the probe budget look spent or by queuing an area, and
 * is checked from delayed callbacks. Other tests cover projectile owner attribution, NBT save/load
 * and cloning, sanitizing of unknown mask bits, and restoring the scope after an exception.
 */
package com.example.immortal_cultivation_mod.config;

import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The tests are registered under the mod namespace, and the prefix flag is off, so each test names
 * the "npc_combat_arena" template as written, without a class-name prefix.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class BlockBreakingGameTests {
    /**
     * Persistent-data key that the sanitizing test reads and writes directly, so it sees what
     * BlockBreakingSettings really stored rather than what its accessors return.
     */
    private static final String SETTINGS_TAG = "ImmortalCultivationBlockBreakingDisabled";

    /**
     * Owns one fake player so tests can use try-with-resources, and close discards the entity.
     * Each instance gets a random UUID, so the several users in one test are distinct players with
     * separate settings.
     */
    private static final class User implements AutoCloseable {
        final FakePlayer player;

        User(GameTestHelper helper) {
            player = new FakePlayer(helper.m_177100_(), new GameProfile(
                    UUID.randomUUID(), "block-setting-test"));
            player.m_143403_(GameType.SURVIVAL);
            // The relative position is converted to absolute coordinates. y 6 is the same height
            // at which the stone helper places its blocks.
            player.m_146884_(helper.m_177227_(new Vec3(2.0, 6.0, 2.0)));
        }

        @Override
        public void close() {
            // Removes the fake player's entity so it does not outlive the test that created it.
            player.m_146870_();
        }
    }

    /**
     * Sets stone at relative (x, 6, z) with block-update flag 2 and returns the absolute position.
     * Tests give each block a distinct x so positions never collide. Some tests then overwrite the
     * returned position with another block.
     */
    private static BlockPos stone(GameTestHelper helper, int x, int z) {
        BlockPos pos = helper.m_177449_(new BlockPos(x, 6, z));
        helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
        return pos;
    }

    /**
     * Erases one block immediately inside a scope that attributes the work to the given category
     * and player. The tests read the returned boolean as whether the erase was allowed.
     */
    private static boolean impact(
            GameTestHelper helper, ServerPlayer player, BlockPos pos,
            BlockBreakingSettings.Category category) {
        return BlockBreakingSettings.withSource(category, player, () ->
                SpellDestruction.eraseImpactBlockNow(helper.m_177100_(), pos, player));
    }

    // Makes the destruction probe budget look exhausted so new work is deferred.
    private static <T> T exhaustedBudget(
            GameTestHelper helper, Supplier<T> action) throws Exception {
        SpellDestruction.hasBudget(helper.m_177100_());
        // probes is a private static int, so it is read and written through reflection with a null
        // instance.
        Field probes = SpellDestruction.class.getDeclaredField("probes");
        probes.setAccessible(true);
        int previous = probes.getInt(null);
        try {
            // Example: if probes held 12, it is raised to 65536 while the action runs. The finally
            // block puts 12 back even if the action throws, so later tests see the real budget
            // again.
            probes.setInt(null, 65536);
            return action.get();
        } finally {
            probes.setInt(null, previous);
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void categoriesIndependentlyGateActualTerrainRemoval(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            int x = 3;
            // ALL is the master switch, so it is skipped here and tested on its own below.
            for (BlockBreakingSettings.Category category
                    : BlockBreakingSettings.Category.values()) {
                if (category == BlockBreakingSettings.Category.ALL) {
                    continue;
                }
                // The mask holds only this category's bit, which leaves every other category
                // enabled.
                BlockBreakingSettings.setDisabledMask(user.player, category.bit());
                // x starts at 3 and grows only for categories that are tested, so each category
                // gets its own fresh stone: the first at x 3, the next at x 4, and so on.
                BlockPos pos = stone(helper, x++, 8);
                // Both parts must hold: the call is refused and the stone is still there, so a
                // true return or a silent removal both fail.
                helper.m_246336_(
                        !impact(helper, user.player, pos, category)
                        && helper.m_177100_().m_8055_(pos).m_60713_(Blocks.f_50069_),
                        "Disabled " + category.id() + " cannot remove actual terrain");
                // other is SPELLS unless the disabled category is SPELLS itself, in which case it
                // is WEAPONS. So other is never the disabled category.
                BlockBreakingSettings.Category other = category
                        == BlockBreakingSettings.Category.SPELLS
                        ? BlockBreakingSettings.Category.WEAPONS
                        : BlockBreakingSettings.Category.SPELLS;
                // The same stone is then erased under the other category and must turn to air.
                // This shows that the mask gates each category on its own.
                helper.m_246336_(
                        impact(helper, user.player, pos, other)
                        && helper.m_177100_().m_8055_(pos).m_60795_(),
                        "Disabling " + category.id() + " leaves "
                                + other.id() + " terrain effects available");
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void masterDisableBlocksEveryCategoryWithoutErasingChoices(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            // The mask sets ALL together with WEAPONS so the test can later check that the
            // separate weapon choice survives under the master switch.
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.ALL.bit()
                    | BlockBreakingSettings.Category.WEAPONS.bit());
            BlockPos pos = stone(helper, 4, 8);
            // The loop includes ALL itself, and every call must be refused while the master bit is
            // set.
            for (BlockBreakingSettings.Category category
                    : BlockBreakingSettings.Category.values()) {
                helper.m_246336_(!impact(helper, user.player, pos, category),
                        "Master disable blocks " + category.id());
            }
            helper.m_246336_(helper.m_177100_().m_8055_(pos)
                    .m_60713_(Blocks.f_50069_), "Master disable preserves terrain");
            // Clears only the master bit. For example, ALL|WEAPONS with ~ALL applied leaves just
            // WEAPONS.
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.disabledMask(user.player)
                    & ~BlockBreakingSettings.Category.ALL.bit());
            helper.m_246336_(!impact(helper, user.player, pos,
                            BlockBreakingSettings.Category.WEAPONS),
                    "Turning master back on retains the independently disabled weapon choice");
            // The stone is still present because every earlier call was refused, so SPELLS can now
            // remove it.
            helper.m_246336_(impact(helper, user.player, pos,
                            BlockBreakingSettings.Category.SPELLS),
                    "Turning master back on restores categories that were not individually disabled");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void defaultSpellsAndExplicitSourcesKeepExistingBlockProtections(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.SPELLS.bit());
            BlockPos pos = stone(helper, 4, 8);
            // Called outside any source scope while only SPELLS is disabled. The refusal shows
            // that unscoped destruction is classed as spells.
            helper.m_246336_(!SpellDestruction.breakNow(helper.m_177100_(), pos,
                            false, user.player),
                    "An unscoped shared destruction call defaults to spells");
            // The same stone is erased under SPECIAL_ITEMS, which is still enabled.
            helper.m_246336_(impact(helper, user.player, pos,
                            BlockBreakingSettings.Category.SPECIAL_ITEMS),
                    "Explicit item attribution is not incorrectly treated as a disabled spell");

            // Both positions get stone first and are then overwritten, bedrock at x 5 and a chest
            // at x 6.
            BlockPos bedrock = stone(helper, 5, 8);
            BlockPos chest = stone(helper, 6, 8);
            helper.m_177100_().m_7731_(bedrock, Blocks.f_50752_.m_49966_(), 2);
            helper.m_177100_().m_7731_(chest, Blocks.f_50087_.m_49966_(), 2);
            // SPECIAL_ITEMS is enabled, yet both calls must be refused. This shows that the
            // category gate only adds restrictions on top of the existing block protections.
            helper.m_246336_(!impact(helper, user.player, bedrock,
                            BlockBreakingSettings.Category.SPECIAL_ITEMS)
                    && !impact(helper, user.player, chest,
                            BlockBreakingSettings.Category.SPECIAL_ITEMS),
                    "Enabling an effect cannot bypass unbreakable blocks or inventory-block protection");
            helper.m_246336_(helper.m_177100_().m_8055_(bedrock).m_60713_(Blocks.f_50752_)
                    && helper.m_177100_().m_8055_(chest).m_60713_(Blocks.f_50087_),
                    "Protected blocks remain intact");
        }
        helper.m_177412_();
    }

    /**
     * The 80-tick timeout leaves room for the delayed check that follows.
     */
    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 80)
    public static void queuedPointsRecheckCategoryAndRetainScopedActor(
            GameTestHelper helper) throws Exception {
        // The user is not in try-with-resources because it must live into the delayed callback,
        // which closes it. The outer catch closes it if setup throws first.
        User user = new User(helper);
        try {
        BlockPos blocked = stone(helper, 4, 8);
        BlockPos allowed = stone(helper, 5, 8);
        // While the budget looks exhausted, both breakBlock calls should return true but queue
        // their points instead of acting. The actor argument is null, so the player comes only
        // from the enclosing scope.
        exhaustedBudget(helper, () -> {
            helper.m_246336_(BlockBreakingSettings.withSource(
                            BlockBreakingSettings.Category.WEAPONS, user.player,
                            () -> SpellDestruction.breakBlock(helper.m_177100_(), blocked,
                                    false, null)),
                    "Scoped weapon point is accepted while its original category is enabled");
            helper.m_246336_(BlockBreakingSettings.withSource(
                            BlockBreakingSettings.Category.SPELLS, user.player,
                            () -> SpellDestruction.breakBlock(helper.m_177100_(), allowed,
                                    false, null)),
                    "A separate spell point is accepted");
            return null;
        });
        helper.m_246336_(helper.m_177100_().m_8055_(blocked).m_60713_(Blocks.f_50069_)
                && helper.m_177100_().m_8055_(allowed).m_60713_(Blocks.f_50069_),
                "Accepted deferred points have not mutated terrain yet");
        // Weapons are disabled only after both points have been accepted, so any refusal must come
        // from a recheck when the queue runs.
        BlockBreakingSettings.setDisabledMask(user.player,
                BlockBreakingSettings.Category.WEAPONS.bit());
        // After 3 ticks the queue has run with the real budget restored. The weapon point rechecks
        // the scoped player's current mask and keeps its stone, while the spell point removes its
        // stone.
        helper.m_177306_(3L, () -> {
            try (user) {
                helper.m_246336_(helper.m_177100_().m_8055_(blocked).m_60713_(Blocks.f_50069_),
                        "Deferred point rechecks the original scoped player's current weapon choice");
                helper.m_246336_(helper.m_177100_().m_8055_(allowed).m_60795_(),
                        "Disabling weapons does not cancel an independently attributed spell point");
            }
            helper.m_177412_();
        });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 80)
    public static void queuedAreasRecheckMasterAndDiscardCanceledWork(GameTestHelper helper) {
        User user = new User(helper);
        try {
        BlockPos first = stone(helper, 4, 8);
        BlockPos second = stone(helper, 5, 8);
        // Single-element arrays let the lambdas update the counts. removed starts at -1 so that a
        // completion reporting 0 can be told apart from no completion at all.
        int[] completed = {0};
        int[] removed = {-1};
        // The box runs from the lower corner of first to second offset by (1,1,1), which covers
        // exactly the two stones at x 4 and 5, so the accepted count should be 2.
        int accepted = BlockBreakingSettings.withSource(
                BlockBreakingSettings.Category.COMBAT_IMPACTS, user.player,
                () -> SpellDestruction.area(helper.m_177100_(), null,
                        new AABB(Vec3.m_82528_(first), Vec3.m_82528_(second.m_7918_(1, 1, 1))),
                        user.player.m_20182_(), 2, Float.MAX_VALUE,
                        pos -> true, null, count -> {
                            completed[0]++;
                            removed[0] = count;
                        }));
        helper.m_246336_(accepted == 2,
                "Enabled combat impact queues its actual terrain footprint");
        // The master switch is turned off after the area is queued but before it is processed.
        BlockBreakingSettings.setDisabledMask(user.player,
                BlockBreakingSettings.Category.ALL.bit());
        helper.m_177306_(3L, () -> {
            try {
                // Cancellation must still call the completion callback exactly once, with zero
                // blocks removed.
                helper.m_246336_(completed[0] == 1 && removed[0] == 0,
                        "Master disable cancels queued impact with a zero-removal completion");
                helper.m_246336_(helper.m_177100_().m_8055_(first).m_60713_(Blocks.f_50069_)
                        && helper.m_177100_().m_8055_(second).m_60713_(Blocks.f_50069_),
                        "Master choice is checked before the queued impact mutates blocks");
                // Clearing the mask and waiting 2 more ticks checks that canceled work is dropped
                // rather than kept and retried. The completion count stays 1 and both stones
                // remain.
                BlockBreakingSettings.setDisabledMask(user.player, 0);
                helper.m_177306_(2L, () -> {
                    try (user) {
                        helper.m_246336_(completed[0] == 1
                                && helper.m_177100_().m_8055_(first).m_60713_(Blocks.f_50069_)
                                && helper.m_177100_().m_8055_(second).m_60713_(Blocks.f_50069_),
                                "Reenabling terrain effects cannot resurrect previously canceled work");
                    }
                    helper.m_177412_();
                });
            } catch (Throwable problem) {
                user.close();
                throw problem;
            }
        });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 80)
    public static void queuedImpactRechecksSettingsBeforeEachMutation(GameTestHelper helper) {
        User user = new User(helper);
        try {
        BlockPos first = stone(helper, 4, 8);
        // Together with first, this places four stones at x 4 to 7. The box from first to first
        // offset by (4,1,1) spans all four.
        for (int i = 1; i < 4; i++) stone(helper, 4 + i, 8);
        int[] completed = {0};
        int[] removed = {-1};
        int[] callbacks = {0};
        int accepted = BlockBreakingSettings.withSource(
                BlockBreakingSettings.Category.TECHNIQUES, user.player,
                () -> SpellDestruction.area(helper.m_177100_(), null,
                        new AABB(Vec3.m_82528_(first), Vec3.m_82528_(first.m_7918_(4, 1, 1))),
                        user.player.m_20182_(), 4, Float.MAX_VALUE,
                        position -> true,
                        position -> {
                            callbacks[0]++;
                            BlockBreakingSettings.setDisabledMask(user.player,
                                    BlockBreakingSettings.Category.TECHNIQUES.bit());
                        },
                        count -> {
                            completed[0]++;
                            removed[0] = count;
                        }));
        helper.m_246336_(accepted == 4, "Technique impact queues four stone blocks");
        helper.m_177306_(3L, () -> {
            try (user) {
                int intact = 0;
                for (int offset = 0; offset < 4; offset++) {
                    if (helper.m_177100_().m_8055_(first.m_7918_(offset, 0, 0))
                            .m_60713_(Blocks.f_50069_)) intact++;
                }
                // Expected trace: the first block is removed and its callback fires once, setting
                // the mask, and the other three are refused. That gives removed 1, callbacks 1 and
                // intact 3.
                helper.m_246336_(completed[0] == 1 && removed[0] == 1
                        && callbacks[0] == 1 && intact == 3,
                        "A settings change during an impact stops every later block mutation");
            }
            helper.m_177412_();
        });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 80)
    public static void legacyExternalQiChoiceStillBlocksTerrainUntilExplicitlyEnabled(
            GameTestHelper helper) {
        User user = new User(helper);
        try {
        // Only the legacy outward-Qi setter is used, and it must turn into a mask holding just the
        // EXTERNAL_QI bit.
        QiInfusedWeapon.setOutwardQiBlockBreaking(user.player, false);
        helper.m_246336_(BlockBreakingSettings.disabledMask(user.player)
                        == BlockBreakingSettings.Category.EXTERNAL_QI.bit(),
                "An existing legacy outward-Qi=false choice migrates without disabling unrelated effects");
        BlockPos qiBlock = stone(helper, 4, 8);
        BlockPos spellBlock = stone(helper, 5, 8);
        helper.m_246336_(!SpellDestruction.breakExternalQiBlock(helper.m_177100_(),
                        qiBlock, false, user.player)
                && helper.m_177100_().m_8055_(qiBlock).m_60713_(Blocks.f_50069_),
                "Legacy false still protects actual blocks from external Qi");
        helper.m_246336_(impact(helper, user.player, spellBlock,
                        BlockBreakingSettings.Category.SPELLS),
                "Legacy external-Qi choice does not suppress ordinary spells");
        // Clearing the mask must also flip the legacy getter back to true.
        BlockBreakingSettings.setDisabledMask(user.player, 0);
        helper.m_246336_(QiInfusedWeapon.outwardQiBlockBreakingEnabled(user.player)
                && SpellDestruction.breakExternalQiBlock(helper.m_177100_(),
                        qiBlock, false, user.player),
                "Explicitly enabling the new choice updates the legacy gate and accepts terrain work");
        // The external-Qi call only returned accepted. The stone's removal is checked after 3
        // ticks, when the accepted work has run.
        helper.m_177306_(3L, () -> {
            try (user) {
                helper.m_246336_(helper.m_177100_().m_8055_(qiBlock).m_60795_(),
                        "Reenabled external Qi removes the actual previously protected block");
            }
            helper.m_177412_();
        });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void projectileAttributionUsesOwnerChoicesWithoutCompanionMisclassification(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            // The snowball's owner is the player, which is how the settings find whose mask
            // applies.
            Snowball projectile = new Snowball(helper.m_177100_(), user.player);
            try {
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.WEAPONS.bit());
                // The category checks on the projectile follow the owner's mask: weapons off,
                // spells still on.
                helper.m_246336_(!BlockBreakingSettings.enabled(projectile,
                                BlockBreakingSettings.Category.WEAPONS)
                        && BlockBreakingSettings.enabled(projectile,
                                BlockBreakingSettings.Category.SPELLS),
                        "Player projectile uses the owner's independent source-category choices");
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.COMPANIONS.bit());
                BlockPos pos = stone(helper, 4, 8);
                // With only COMPANIONS disabled, a projectile owned directly by the player is not
                // treated as a companion's and may still erase the block.
                helper.m_246336_(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(helper.m_177100_(),
                                        pos, user.player)),
                        "Disabling companions does not suppress an owned weapon projectile");
            } finally {
                projectile.m_146870_();
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void ownedCompanionProjectilesUseBothCompanionAndAttackChoices(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            // The player is added to the level so the owner UUID stored on the companion can be
            // resolved through the world, as the next assertion expects.
            helper.m_177100_().m_8834_(user.player);
            Zombie companion = helper.m_177176_(EntityType.f_20501_, new BlockPos(3, 6, 2));
            companion.m_21557_(true);
            companion.m_20242_(true);
            // The player's UUID is stored under this persistent-data key on the zombie. It is the
            // link that playerOwner follows from the projectile through the zombie to the player.
            companion.getPersistentData().m_128362_("icmUndeadOwner", user.player.m_20148_());
            Snowball projectile = new Snowball(helper.m_177100_(), companion);
            try {
                helper.m_246336_(BlockBreakingSettings.playerOwner(projectile)
                                == user.player,
                        "Projectile attribution resolves a real controlled creature's player UUID through the world");
                BlockPos pos = stone(helper, 4, 8);
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.COMPANIONS.bit());
                // With companions off and weapons on, the call is refused.
                helper.m_246336_(!BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        helper.m_177100_(), pos, user.player)),
                        "Companion-off blocks the companion's projectile even when weapons remain enabled");
                // With weapons off and companions on, the call is refused as well. So the
                // projectile needs both choices enabled.
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.WEAPONS.bit());
                helper.m_246336_(!BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        helper.m_177100_(), pos, user.player)),
                        "Weapon-off blocks the companion's weapon projectile even when companions remain enabled");
                helper.m_246336_(helper.m_177100_().m_8055_(pos)
                                .m_60713_(Blocks.f_50069_),
                        "Both independent choices preserve real terrain");
                // Only with an empty mask does the erase succeed and leave air.
                BlockBreakingSettings.setDisabledMask(user.player, 0);
                helper.m_246336_(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        helper.m_177100_(), pos, user.player))
                                && helper.m_177100_().m_8055_(pos).m_60795_(),
                        "Enabling both choices restores actual companion projectile terrain effects");
            } finally {
                projectile.m_146870_();
                companion.m_146870_();
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void masterTerrainEffectDisableDoesNotBlockOrdinaryManualMining(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            // The master bit disables every mod terrain effect for this player.
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.ALL.bit());
            BlockPos pos = stone(helper, 4, 8);
            // Another block state replaces the stone before the player mines it through their own
            // game-mode handler.
            helper.m_177100_().m_7731_(pos,
                    Blocks.f_50493_.m_49966_(), 2);
            helper.m_246336_(user.player.f_8941_.m_9280_(pos)
                            && helper.m_177100_().m_8055_(pos).m_60795_(),
                    "Disabling mod terrain effects leaves ordinary survival manual mining available");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void saveLoadAndClonePreserveIndependentAndLegacyChoices(
            GameTestHelper helper) {
        try (User original = new User(helper);
                User restored = new User(helper);
                User clone = new User(helper);
                User legacy = new User(helper);
                User legacyClone = new User(helper)) {
            // Three separate categories, including EXTERNAL_QI, so the legacy gate on the clone
            // can be checked as well.
            int mask = BlockBreakingSettings.Category.WEAPONS.bit()
                    | BlockBreakingSettings.Category.FLAME_VESSELS.bit()
                    | BlockBreakingSettings.Category.EXTERNAL_QI.bit();
            BlockBreakingSettings.setDisabledMask(original.player, mask);
            CompoundTag saved = new CompoundTag();
            // Round trip through real entity NBT: the original is saved into a tag and loaded into
            // a second player.
            original.player.m_20240_(saved);
            restored.player.m_20258_(saved);
            helper.m_246336_(BlockBreakingSettings.disabledMask(restored.player) == mask
                            && !BlockBreakingSettings.enabled(
                                    restored.player, BlockBreakingSettings.Category.WEAPONS)
                            && BlockBreakingSettings.enabled(
                                    restored.player, BlockBreakingSettings.Category.SPELLS),
                    "Real player NBT serialization preserves independent terrain choices");

            // Mirrors the two respawn-clone hooks in order: legacy persistent data first, then the
            // new settings. Because the mask contains EXTERNAL_QI, the clone's legacy gate must
            // read false.
            QiInfusedWeapon.copyPersistentData(original.player, clone.player);
            BlockBreakingSettings.copy(original.player, clone.player);
            helper.m_246336_(BlockBreakingSettings.disabledMask(clone.player) == mask
                            && !QiInfusedWeapon.outwardQiBlockBreakingEnabled(clone.player),
                    "Respawn clone hooks retain new settings and the synchronized legacy gate");

            // The legacy player never had the new mask set. Cloning must still carry the legacy
            // choice over as the EXTERNAL_QI bit.
            QiInfusedWeapon.setOutwardQiBlockBreaking(legacy.player, false);
            QiInfusedWeapon.copyPersistentData(legacy.player, legacyClone.player);
            BlockBreakingSettings.copy(legacy.player, legacyClone.player);
            helper.m_246336_(BlockBreakingSettings.disabledMask(legacyClone.player)
                            == BlockBreakingSettings.Category.EXTERNAL_QI.bit(),
                    "A legacy-only choice survives cloning before the new settings have ever been edited");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void invalidMaskBitsCannotDisableUnrelatedChoicesOrSurviveCloning(
            GameTestHelper helper) {
        try (User user = new User(helper); User clone = new User(helper)) {
            // These are bits outside every registered category. They must be removed wherever a
            // mask is stored.
            int unexpected = 0x82000200;
            BlockBreakingSettings.setDisabledMask(user.player,
                    unexpected | BlockBreakingSettings.Category.WEAPONS.bit());
            // The sanitized mask is checked both through the accessor and in the raw persistent
            // int, so unknown bits are dropped before saving.
            helper.m_246336_(BlockBreakingSettings.disabledMask(user.player)
                            == BlockBreakingSettings.Category.WEAPONS.bit()
                            && user.player.getPersistentData().m_128451_(SETTINGS_TAG)
                            == BlockBreakingSettings.Category.WEAPONS.bit(),
                    "Untrusted high mask bits are removed before persistent storage");
            helper.m_246336_(BlockBreakingSettings.enabled(user.player,
                            BlockBreakingSettings.Category.SPELLS)
                            && BlockBreakingSettings.enabled(user.player,
                                    BlockBreakingSettings.Category.EXTERNAL_QI),
                    "Unknown bits cannot suppress independent spell or Qi choices");

            // Writes the unknown bits straight into NBT, bypassing the setter, to check that copy
            // sanitizes what it reads as well.
            user.player.getPersistentData().m_128405_(SETTINGS_TAG,
                    unexpected | BlockBreakingSettings.Category.FLAME_VESSELS.bit());
            BlockBreakingSettings.copy(user.player, clone.player);
            helper.m_246336_(clone.player.getPersistentData().m_128451_(SETTINGS_TAG)
                            == BlockBreakingSettings.Category.FLAME_VESSELS.bit(),
                    "Cloning sanitizes settings from malformed saved NBT too");

            // -1 has every bit set, so the stored result must equal exactly the union of
            // registered bits.
            BlockBreakingSettings.setDisabledMask(user.player, -1);
            helper.m_246336_(BlockBreakingSettings.disabledMask(user.player)
                            == BlockBreakingSettings.validMask(),
                    "An all-bits payload retains only registered settings");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void nestedAndThrowingSourceScopesCannotLeakTerrainAttribution(
            GameTestHelper helper) {
        try (User user = new User(helper)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.SPELLS.bit());
            BlockPos first = stone(helper, 4, 8);
            BlockPos second = stone(helper, 5, 8);
            // The outer scope is WEAPONS and the inner scope is SPELLS, and only SPELLS is
            // disabled.
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS,
                    user.player, () -> {
                        try {
                            BlockBreakingSettings.runWithSource(
                                    BlockBreakingSettings.Category.SPELLS, user.player, () -> {
                                        helper.m_246336_(!SpellDestruction.eraseImpactBlockNow(
                                                        helper.m_177100_(), first, user.player),
                                                "Nested spell scope uses its own disabled choice");
                                        // The inner scope is left by a thrown exception so that
                                        // the test can check the outer category is restored
                                        // anyway.
                                        throw new IllegalStateException("test source scope");
                                    });
                        } catch (IllegalStateException expected) {
                            helper.m_246336_("test source scope".equals(expected.getMessage()),
                                    "Only the test exception is expected");
                        }
                        // The first stone is still present because the nested call was refused. It
                        // is now erased under the restored WEAPONS scope.
                        helper.m_246336_(SpellDestruction.eraseImpactBlockNow(
                                        helper.m_177100_(), first, user.player),
                                "A throwing nested source restores the enclosing weapon category");
                    });
            // Outside every scope, unscoped work defaults to spells again, so the second stone
            // must be refused and stay.
            helper.m_246336_(!SpellDestruction.eraseImpactBlockNow(
                            helper.m_177100_(), second, user.player)
                    && helper.m_177100_().m_8055_(second).m_60713_(Blocks.f_50069_),
                    "After the outer scope ends, unscoped work again honors disabled spells");
        }
        helper.m_177412_();
    }
}
