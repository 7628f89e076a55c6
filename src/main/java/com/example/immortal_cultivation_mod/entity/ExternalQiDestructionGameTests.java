/*
 * Game tests for how the external Qi slash entity cuts terrain, splits its block budget into
 * pieces and keeps that state through save and load. Most tests release a real NPC slash, either
 * through sectionedTestSlash or the same steps written inline. They write the slash to a tag,
 * override its direction, speed, radius, budget and breaking flag, and load the tag back. The
 * slash is then ticked by hand, and the tests check placed blocks, entity health or a re-saved
 * tag. Block checks run three ticks after the slash is discarded, inside a delayed callback.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalQiDestructionGameTests {

    /**
     * Feeds a six-section block budget into the slash and checks that reloading expands it into 36
     * particles without adding capacity.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void legacySixSectionsBecomeParticlesWithoutRevivingConsumedParts(GameTestHelper helper) {
        // A budget of 60 lets the six injected sections of 10 add up to the same total.
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 60);
        CompoundTag saved = new CompoundTag();
        slash.m_20240_(saved);
        saved.m_128385_("SectionBlocks", new int[] {10, 10, 10, 10, 10, 10});
        // 59 is binary 111011, so bits 0, 1, 3, 4 and 5 are set and only section 2 is consumed.
        saved.m_128356_("ActiveSections", 59L);
        saved.m_128356_("ActiveSectionsHigh", 0L);
        slash.m_20258_(saved);
        // Saving again writes the state the load produced, so the reads below see the expanded
        // layout rather than the injected one.
        slash.m_20240_(saved);

        int[] budgets = saved.m_128465_("SectionBlocks");
        ExternalQiVfxShape.BladeMask mask = savedMask(saved);
        helper.m_246336_(budgets.length == 36
                        && java.util.Arrays.stream(budgets).sum() == 60,
                "Old six-piece saves split into 36 particles without adding block capacity");
        // 36 particles over 6 sections gives 6 children per section, so section 2 owns particles
        // 12 to 17, and only those may be inactive.
        for (int particle = 0; particle < 36; particle++) {
            helper.m_246336_(mask.active(particle) == (particle < 12 || particle >= 18),
                    "Every child of the consumed legacy section remains consumed");
        }
        slash.m_146870_();
        helper.m_177412_();
    }

    /**
     * Places four hard or mod blocks in a row straight ahead of the slash and checks that a large
     * budget removes all of them, including the block entity of the workstation.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void externalQiCutsObsidianAndModWorkstations(GameTestHelper helper) {
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 1600);
        Block[] targets = {Blocks.f_50080_, Blocks.f_50723_,
                ModBlocks.CU_TIE_XIAODING.get(), ModBlocks.LINGMU_LOG.get()};
        for (int i = 0; i < targets.length; i++) {
            helper.m_177245_(new BlockPos(12, 6, 11 + i), targets[i]);
        }
        // The block entity is asserted before cutting, so the later check that it is null proves
        // the destruction removed it.
        helper.m_246336_(helper.m_177100_().m_7702_(
                helper.m_177449_(new BlockPos(12, 6, 13))) != null,
                "Ding fixture includes its block entity");

        // Five ticks move the slash far enough to sweep all four positions, z=11 to z=14.
        for (int i = 0; i < 5; i++) slash.m_8119_();
        slash.m_146870_();
        helper.m_177306_(3, () -> {
            for (int i = 0; i < targets.length; i++) {
                helper.m_246336_(helper.m_177232_(
                        new BlockPos(12, 6, 11 + i)).m_60795_(),
                        "External Qi cuts through " + targets[i]);
            }
            helper.m_246336_(helper.m_177100_().m_7702_(
                    helper.m_177449_(new BlockPos(12, 6, 13))) == null,
                    "Destroyed mod workstation leaves no stale block entity");
            helper.m_177412_();
        });
    }

    /**
     * Checks that a pass-through count written into the saved tag does not switch off collision
     * after load.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void legacyLaunchGraceCannotDisableCollision(GameTestHelper helper) {
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 1600);
        CompoundTag tag = new CompoundTag();
        slash.m_20240_(tag);
        // A positive count here is the input that must be ignored on load.
        tag.m_128405_("LaunchPassThroughTicks", 10);
        slash.m_20258_(tag);
        helper.m_246336_(!slash.forcefieldPassThrough(),
                "Legacy saves cannot bypass forcefields");

        // The stone sits at z=11, directly ahead of the slash, so a single tick must already
        // remove it.
        helper.m_177245_(new BlockPos(12, 6, 11), Blocks.f_50069_);
        slash.m_8119_();
        slash.m_146870_();
        helper.m_177306_(3, () -> {
            helper.m_246336_(helper.m_177232_(
                            new BlockPos(12, 6, 11)).m_60795_(),
                    "The first tick interacts with nearby terrain");
            helper.m_177412_();
        });
    }

    /**
     * With a budget of 36, each of the 36 particles can break one block, so a hit near one end
     * spends only the particles that overlap it.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void offCenterConsumptionPreservesNearbyPieces(GameTestHelper helper) {
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 36);
        // A six-block column at x=7 sits off center and uses up the particles at that end. The
        // blocks at z=16, at x=10 and x=14, test whether neighboring pieces still cut after that.
        for (int z = 11; z <= 16; z++) {
            helper.m_177245_(new BlockPos(7, 6, z), Blocks.f_50069_);
        }
        helper.m_177245_(new BlockPos(10, 6, 16), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(14, 6, 16), Blocks.f_50069_);

        // Three ticks reach the column but not the z=16 row, so the mask can be checked
        // mid-flight.
        for (int tick = 0; tick < 3; tick++) slash.m_8119_();
        CompoundTag saved = new CompoundTag();
        slash.m_20240_(saved);
        ExternalQiVfxShape.BladeMask mask = savedMask(saved);
        helper.m_246336_(!pieceAtX(mask, 7) && pieceAtX(mask, 10)
                        && pieceAtX(mask, 12) && pieceAtX(mask, 14),
                "Off-center material consumes only local pieces, not a whole left/middle/right third");
        // More than three budget entries shows the split is finer than thirds, and the sum must
        // equal RemainingBlocks so no capacity is lost or created.
        int[] budgets = saved.m_128465_("SectionBlocks");
        helper.m_246336_(budgets.length > 3
                        && java.util.Arrays.stream(budgets).sum()
                        == saved.m_128451_("RemainingBlocks"),
                "Local budgets preserve total remaining terrain capacity");

        // Reloading the saved tag before ticking on checks that the per-piece masks and budgets
        // survive the round trip.
        slash.m_20258_(saved);
        for (int tick = 0; tick < 2; tick++) slash.m_8119_();
        slash.m_146870_();
        helper.m_177306_(3, () -> {
            helper.m_246336_(helper.m_177232_(
                            new BlockPos(10, 6, 16)).m_60795_()
                            && helper.m_177232_(
                            new BlockPos(14, 6, 16)).m_60795_(),
                    "Unconsumed nearby pieces keep cutting after save/load");
            helper.m_246336_(helper.m_177232_(
                            new BlockPos(7, 6, 16)).m_60713_(Blocks.f_50069_),
                    "Consumed off-center pieces cannot cut farther");
            int holes = 0;
            for (int z = 11; z <= 16; z++) {
                if (helper.m_177232_(new BlockPos(7, 6, z)).m_60795_()) holes++;
            }
            // At most four of the six column blocks may go, because only the particles overlapping
            // x=7 can spend their single block each.
            helper.m_246336_(holes > 0 && holes <= 4,
                    "Only particles overlapping the column spend their one-block capacity");
            helper.m_177412_();
        });
    }

    /**
     * Rebuilds the 128-bit piece mask from the two long fields the slash saves.
     */
    private static ExternalQiVfxShape.BladeMask savedMask(CompoundTag tag) {
        return new ExternalQiVfxShape.BladeMask(tag.m_128454_("ActiveSections"),
                tag.m_128454_("ActiveSectionsHigh"));
    }

    /**
     * Converts a relative block x into an offset across the blade, with 0 at x=12 and the blade
     * reach for radius 4.0 as the unit. For example, x=7 gives -5 divided by that reach, and the
     * result asks whether the piece at that offset is active.
     */
    private static boolean pieceAtX(ExternalQiVfxShape.BladeMask mask, int x) {
        return ExternalQiVfxShape.sectionActive(mask, 4.0, (x - 12.0)
                / ExternalQiVfxShape.bladeReach(4.0));
    }

    /**
     * Runs once without and once with block breaking. In both runs, protected pillars at x=7 and
     * x=18 must carve two separate gaps while the pieces at 10, 12 and 14 stay active.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void multipleOffCenterGapsKeepOtherPiecesActive(GameTestHelper helper) {
        for (boolean destructive : new boolean[] {false, true}) {
            WeaponQiSlashEntity slash = sectionedTestSlash(helper, destructive, 1600);
            // The pillars span y=5 to 8 at z=11, covering the blade's height in front of the cows
            // at z=15.
            for (int x : new int[] {7, 18}) {
                for (int y = 5; y <= 8; y++) {
                    helper.m_177245_(new BlockPos(x, y, 11), Blocks.f_50752_);
                }
            }
            java.util.List<net.minecraft.world.entity.animal.Cow> cows = new java.util.ArrayList<>();
            int[] positions = new int[] {7, 10, 12, 14, 18};
            for (int x : positions) {
                net.minecraft.world.entity.animal.Cow cow =
                        helper.m_177176_(EntityType.f_20557_, new BlockPos(x, 6, 15));
                // The cows have AI and gravity disabled so they stay at their spawn points in the
                // blade's path.
                cow.m_21557_(true);
                cow.m_20242_(true);
                cows.add(cow);
            }
            // All cows share one entity type, so the first cow's health stands as the baseline for
            // every cow.
            float health = GameApi.getFirst(cows).m_21223_();

            for (int tick = 0; tick < 5; tick++) slash.m_8119_();
            CompoundTag tag = new CompoundTag();
            slash.m_20240_(tag);
            ExternalQiVfxShape.BladeMask mask = savedMask(tag);
            helper.m_246336_(!pieceAtX(mask, 7) && !pieceAtX(mask, 18)
                            && pieceAtX(mask, 10) && pieceAtX(mask, 12)
                            && pieceAtX(mask, 14),
                    "Two arbitrary collisions carve separate gaps while neighboring pieces survive");
            for (int i = 0; i < positions.length; i++) {
                // Cows behind a pillar must keep full health. The others must lose exactly the 3.0
                // damage released in sectionedTestSlash, which means one hit each.
                boolean blocked = positions[i] == 7 || positions[i] == 18;
                helper.m_246336_(blocked
                                ? cows.get(i).m_21223_() == health
                                : cows.get(i).m_21223_() == health - 3.0F,
                        "Only surviving pieces deal one hit past the obstacles at x="
                                + positions[i]);
            }
            helper.m_246336_(helper.m_177232_(new BlockPos(7, 6, 11))
                            .m_60713_(Blocks.f_50752_)
                            && helper.m_177232_(new BlockPos(18, 6, 11))
                            .m_60713_(Blocks.f_50752_),
                    "Protected terrain stays intact");

            // Both the slash and the cows are discarded so the second loop pass starts with no
            // leftover entities in the area.
            slash.m_146870_();
            cows.forEach(net.minecraft.world.entity.Entity::m_146870_);
        }
        helper.m_177412_();
    }

    /**
     * Spawns an owner at relative (12, 6, 8) with a main-hand item and releases an NPC slash
     * toward a cow 12 blocks along +Z. The cow is created but never added to the level. The helper
     * then finds the slash near the owner and overrides its saved state. The result moves +Z at
     * speed 1.4 with radius 4.0, has no restricted target and has the given budget and breaking
     * flag. Its position is fixed at relative (12.5, 6.5, 10.5).
     */
    private static WeaponQiSlashEntity sectionedTestSlash(GameTestHelper helper,
                                                           boolean blockBreaking,
                                                           int budget) {
        net.minecraft.world.entity.monster.Zombie owner =
                helper.m_177176_(EntityType.f_20501_, new BlockPos(12, 6, 8));
        owner.m_21557_(true);
        owner.m_20242_(true);
        owner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        net.minecraft.world.entity.animal.Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        target.m_146884_(owner.m_20182_().m_82520_(0.0, 0.0, 12.0));
        helper.m_246336_(WeaponQiSlashEntity.releaseNpc(owner, target, 12.0, 3.0F, 4.0,
                        "any", 2, false),
                "Test slash releases");
        // The search box is the owner's bounding box grown by 3 blocks, which catches the newly
        // released slash before it has moved.
        WeaponQiSlashEntity slash = GameApi.getFirst(helper.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, owner.m_20191_().m_82400_(3.0)));
        CompoundTag tag = new CompoundTag();
        slash.m_20240_(tag);
        // Dropping RestrictedTarget lets the slash hit any entity, such as the cows in the gap
        // test, not only the released target.
        tag.m_128473_("RestrictedTarget");
        tag.m_128347_("DirectionX", 0.0);
        tag.m_128347_("DirectionY", 0.0);
        tag.m_128347_("DirectionZ", 1.0);
        tag.m_128347_("Speed", 1.4);
        tag.m_128347_("Radius", 4.0);
        tag.m_128405_("RemainingBlocks", budget);
        tag.m_128379_("BlockBreaking", blockBreaking);
        slash.m_20258_(tag);
        slash.m_146884_(helper.m_177227_(new net.minecraft.world.phys.Vec3(
                12.5, 6.5, 10.5)));
        return slash;
    }

    /**
     * Fills a 17 by 8 stone wall one block ahead of the slash and checks the shape of the cut. The
     * center is three blocks tall, while the tips are one block high at x=6 and x=18 and stop
     * before x=5 and x=19.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void terrainCutHasLongPointedEnds(GameTestHelper helper) {
        net.minecraft.world.entity.monster.Zombie owner =
                helper.m_177176_(EntityType.f_20501_, new BlockPos(12, 6, 8));
        owner.m_21557_(true);
        owner.m_20242_(true);
        owner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        net.minecraft.world.entity.animal.Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        target.m_146884_(owner.m_20182_().m_82520_(0.0, 0.0, 12.0));
        // Damage 100 is passed here and RemainingBlocks is not overridden, so the budget comes
        // from the release and is large enough that capacity does not limit the cut.
        helper.m_246336_(WeaponQiSlashEntity.releaseNpc(owner, target, 8.0, 100.0F, 4.0,
                        "any", 2, false),
                "Test blade releases");
        WeaponQiSlashEntity slash = GameApi.getFirst(helper.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, owner.m_20191_().m_82400_(3.0)));
        CompoundTag tag = new CompoundTag();
        slash.m_20240_(tag);
        tag.m_128347_("DirectionX", 0.0);
        tag.m_128347_("DirectionY", 0.0);
        tag.m_128347_("DirectionZ", 1.0);
        tag.m_128347_("Speed", 1.4);
        tag.m_128347_("Radius", 4.0);
        tag.m_128379_("BlockBreaking", true);
        slash.m_20258_(tag);
        slash.m_146884_(helper.m_177227_(new net.minecraft.world.phys.Vec3(12.5, 6.5, 10.5)));
        for (int x = 4; x <= 20; x++) {
            for (int y = 3; y <= 10; y++) {
                helper.m_177245_(new BlockPos(x, y, 11), Blocks.f_50069_);
            }
        }

        slash.m_8119_();
        slash.m_146870_();
        helper.m_177306_(3, () -> {
            for (int y = 5; y <= 7; y++) {
                helper.m_246336_(helper.m_177232_(new BlockPos(12, y, 11)).m_60795_(),
                        "Blade keeps its thick central cut");
            }
            for (int x : new int[] {6, 18}) {
                helper.m_246336_(helper.m_177232_(new BlockPos(x, 6, 11)).m_60795_(),
                        "Point reaches beyond the original four-block radius");
                for (int y : new int[] {5, 7}) {
                    helper.m_246336_(helper.m_177232_(new BlockPos(x, y, 11)).m_60713_(Blocks.f_50069_),
                            "Tip narrows to one block instead of a rectangular end");
                }
            }
            for (int x : new int[] {5, 19}) {
                helper.m_246336_(helper.m_177232_(new BlockPos(x, 6, 11)).m_60713_(Blocks.f_50069_),
                        "Cut stops at the pointed reach");
            }
            owner.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Fires a 1.0 damage slash and then a 100.0 damage slash from the same NPC into an identical
     * refilled floor. It checks that the stronger one removes more blocks and reaches further out
     * and higher up.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void strongerSlashCutsWiderAndBreaksMoreTerrain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        npc.m_21557_(true);
        // The NPC stands at y=2 so its slash sweeps the floor layer at y=3 built by fillWall.
        npc.m_146884_(helper.m_177227_(new net.minecraft.world.phys.Vec3(12.5, 2.0, 8.5)));
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        level.m_7967_(npc);
        net.minecraft.world.entity.monster.Zombie target =
                EntityType.f_20501_.m_20615_(level);
        target.m_146884_(npc.m_20182_().m_82520_(0.0, 0.0, 12.0));
        npc.m_6710_(target);

        fillWall(helper);
        fire(helper, npc, target, 1.0F);
        helper.m_177306_(3, () -> {
            // The weak hole count is kept so the second callback, which runs after the refill, can
            // compare against it.
            int weak = holes(helper);
            helper.m_246336_(weak > 0
                            && weak <= WeaponQiSlashEntity.damageScaledBlockBudget(1.0F),
                    "Weak slash cuts terrain without exceeding its damage budget");
            // The second shot is nested inside the first callback, so it starts only after the
            // weak result is recorded and the floor is rebuilt.
            fillWall(helper);
            fire(helper, npc, target, 100.0F);
            helper.m_177306_(3, () -> {
                helper.m_246336_(holes(helper) > weak,
                        "Higher-damage slash removes more actual blocks from the same wall");
                helper.m_246336_(helper.m_177232_(new BlockPos(8, 3, 10)).m_60795_(),
                        "Strong slash cuts outside the weak slash's width");
                // The container at (10, 3, 11) must survive even the strong slash.
                helper.m_246336_(helper.m_177232_(new BlockPos(10, 3, 11))
                                .m_60713_(Blocks.f_50087_),
                        "Shared destruction still preserves block entities");
                helper.m_246336_(helper.m_177232_(new BlockPos(12, 4, 10)).m_60795_(),
                        "Thick slash cuts blocks above its old single-block plane");
                helper.m_246336_(helper.m_177232_(new BlockPos(12, 7, 10))
                                .m_60713_(Blocks.f_50069_),
                        "Terrain outside the thick blade stays intact");
                npc.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /**
     * Releases one NPC slash and ticks it up to five times, stopping early if it removes itself,
     * then discards it. Exactly one slash must be found near the NPC, or the lookup could pick up
     * a different slash.
     */
    private static void fire(GameTestHelper helper, LianqiCultivatorEntity npc,
                             LivingEntity target, float damage) {
        helper.m_246336_(WeaponQiSlashEntity.releaseNpc(npc, target, 8.0, damage, 2.0,
                        "any", 2, false),
                "Real NPC external-Qi slash releases");
        java.util.List<WeaponQiSlashEntity> slashes =
                helper.m_177100_().m_45976_(WeaponQiSlashEntity.class,
                        npc.m_20191_().m_82400_(3.0));
        helper.m_246336_(slashes.size() == 1, "One test slash");
        WeaponQiSlashEntity slash = GameApi.getFirst(slashes);
        for (int tick = 0; tick < 5 && !slash.m_213877_(); tick++) slash.m_8119_();
        slash.m_146870_();
    }

    /**
     * Lays a 20 by 5 stone floor at y=3 for x 3 to 22 and z 10 to 14. It puts a container at (10,
     * 3, 11) and adds single stones at y=4 and y=7 above (12, 10) to probe the blade's thickness.
     */
    private static void fillWall(GameTestHelper helper) {
        for (int x = 3; x <= 22; x++) {
            for (int z = 10; z <= 14; z++) {
                helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_50069_);
            }
        }
        helper.m_177245_(new BlockPos(10, 3, 11), Blocks.f_50087_);
        helper.m_177245_(new BlockPos(12, 4, 10), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(12, 7, 10), Blocks.f_50069_);
    }

    /**
     * Counts air blocks in the fillWall floor region, so each removed floor block counts once. The
     * y=4 and y=7 probes are not counted.
     */
    private static int holes(GameTestHelper helper) {
        int count = 0;
        for (int x = 3; x <= 22; x++) {
            for (int z = 10; z <= 14; z++) {
                if (helper.m_177100_().m_8055_(
                        helper.m_177449_(new BlockPos(x, 3, z))).m_60795_()) count++;
            }
        }
        return count;
    }

    /**
     * Checks that a player's whip release never sets the breaking flag, whichever way the player's
     * terrain toggle is set.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void normalWhipCannotBreakTerrainWithToggleEnabled(GameTestHelper helper) {
        net.minecraftforge.common.util.FakePlayer player =
                new net.minecraftforge.common.util.FakePlayer(helper.m_177100_(),
                        new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(),
                                "qi-terrain-toggle"));
        player.m_146884_(helper.m_177227_(new net.minecraft.world.phys.Vec3(2.0, 2.0, 2.0)));
        // Each pass discards its slash at the end so the next lookup finds exactly one new whip
        // slash.
        for (boolean enabled : new boolean[] {false, true}) {
            QiInfusedWeapon.setOutwardQiBlockBreaking(player, enabled);
            helper.m_246336_(WeaponQiSlashEntity.releaseWhip(player, 100.0F, 50.0F, 8.0),
                    "Whip Qi releases");
            java.util.List<WeaponQiSlashEntity> slashes =
                    helper.m_177100_().m_45976_(WeaponQiSlashEntity.class,
                            player.m_20191_().m_82400_(3.0));
            helper.m_246336_(slashes.size() == 1, "One whip slash");
            WeaponQiSlashEntity slash = GameApi.getFirst(slashes);
            CompoundTag tag = new CompoundTag();
            slash.m_20240_(tag);
            helper.m_246336_(!tag.m_128471_("BlockBreaking"),
                    "Normal whip preserves terrain even with destruction enabled");
            // The whip was released with 100.0 damage, and the test expects 1600 block capacity
            // from that value.
            helper.m_246336_(tag.m_128451_("RemainingBlocks") == 1600,
                    "Whip uses released damage for block capacity");
            helper.m_246336_(tag.m_128451_("LaunchPassThroughTicks") == 0,
                    "Player whip Qi collides immediately");
            slash.m_146870_();
        }
        helper.m_177412_();
    }
}
