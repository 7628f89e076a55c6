/*
 * Runs server game tests for the mod's flame projectiles (FlameShotEntity), placed flame blocks
 * (SpiritFlameBlock with its SpiritFlameBlockEntity carrier) and the lingering
 * SpiritFlameBurnEffect. The private helpers build each fixture. User supplies a packet-less
 * survival ServerPlayer to own shots, and target spawns a cow pinned at 200 health. shot spawns an
 * owned projectile above its owner, while place, reload and tick create, re-load and drive flame
 * carriers by hand. Most tests skip real flight and pass an EntityHitResult or BlockHitResult
 * straight to the projectile's m_6532_, then assert on health, burning, motion, terrain and
 * carrier state. Tests that hook Forge events register listeners on MinecraftForge.EVENT_BUS and
 * unregister them in finally blocks before the test succeeds.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameCombatGameTests {
    /**
     * The eight kinds in tier order. Index i lines up with SHOT_DAMAGE, CONTACT_DAMAGE and the
     * tier labels in the all-eight test, so reordering one array without the others breaks those
     * checks.
     */
    private static final FlameKind[] KINDS = {
            FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD, FlameKind.SOLAR,
            FlameKind.NETHER, FlameKind.THUNDER, FlameKind.DRAGON, FlameKind.HEAVENLY
    };
    /**
     * Expected raw damage of an uncharged shot for each KINDS entry. Each value is exactly three
     * times the matching CONTACT_DAMAGE entry, for example 37.5 = 3 × 12.5 for CRIMSON and 3300 =
     * 3 × 1100 for HEAVENLY.
     */
    private static final float[] SHOT_DAMAGE = {37.5f, 105.0f, 225.0f, 375.0f, 600.0f, 1200.0f, 1950.0f, 3300.0f};
    /**
     * Expected per-second contact damage of a placed flame for each KINDS entry. The tests compare
     * it with the amount a LivingIncomingDamageEvent listener sees, for example EARTH's 35 taking
     * a 187.5-health cow down to 152.5.
     */
    private static final float[] CONTACT_DAMAGE = {12.5f, 35.0f, 75.0f, 125.0f, 200.0f, 400.0f, 650.0f, 1100.0f};
    /**
     * Persistent-data key on a victim that the contact and burn code treat as one shared
     * twenty-tick gate. Tests delete it to reopen the gate at once, or write the current game time
     * minus 20 so that the next burn update counts as due.
     */
    private static final String CONTACT_STAMP = "icmSpiritFlameContactTick";

    /**
     * Test-only owner for projectiles and a player target for exclusion checks. It implements
     * AutoCloseable so that try-with-resources removes the player and closes its channel even when
     * an assertion throws midway.
     */
    private static final class User implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        User(GameTestHelper helper) {
            // The profile name takes an 8-character slice of a second random UUID, so two Users
            // alive in the same test, as in the PvP test, get distinct identities.
            this.player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "flame-" + UUID.randomUUID().toString().substring(0, 8)));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            this.channel = new EmbeddedChannel(connection);
            // The listener is built only for its effect on the player, and the reference is not
            // kept. Its single override accepts each packet and does nothing with it, so the fake
            // player can be driven without a real client on the other end.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                }
            };
            // The player starts in survival at the centre of relative block (2,2,1), which lies
            // inside the box clear() empties. shot() then spawns projectiles one block above this
            // point.
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 1))));
        }

        @Override
        public void close() {
            // The player is removed before the channel closes. Tests that switch this player's
            // game mode, health or abilities need no manual reset, because the player is discarded
            // here.
            player.m_146870_();
            channel.close();
        }
    }

    /**
     * Resets the relative box (2,2,1)–(6,5,6), 5 × 4 × 6 = 120 positions, to Blocks.f_50016_, the
     * same block the tests write when cleaning up. The box covers the User spawn point, the target
     * spawn point and the flame positions that most tests use.
     */
    private static void clear(GameTestHelper helper) {
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 2, 1), new BlockPos(6, 5, 6))) {
            helper.m_177245_(pos, Blocks.f_50016_);
        }
    }

    /**
     * Spawns a cow at relative (5,2,5) and sets both its health attribute and its current health
     * to 200. Every exact health assertion starts from this value. For example, a full-charge
     * CRIMSON hit of 37.5 × 3 = 112.5 leaves 87.5.
     */
    private static Cow target(GameTestHelper helper) {
        Cow cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(5, 2, 5));
        cow.m_21557_(true);
        cow.m_20242_(true);
        cow.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        cow.m_21153_(200.0f);
        return cow;
    }

    /**
     * Creates a projectile of the given kind owned by owner, one block above the owner, and adds
     * it to the level. Owner and kind are set before it enters the world. Charge is left
     * untouched, so tests that need a charged shot call setCharge on the returned entity.
     */
    private static FlameShotEntity shot(GameTestHelper helper, ServerPlayer owner, FlameKind kind) {
        FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.m_177100_());
        shot.m_5602_(owner);
        shot.setKind(kind);
        shot.m_146884_(owner.m_20182_().m_82520_(0.0, 1.0, 0.0));
        helper.m_177100_().m_7967_(shot);
        return shot;
    }

    /**
     * Calls the flame block's m_7892_ directly with the kind's default state at pos, whether or
     * not a flame stands there. Contact damage can then be tested without depending on movement
     * collisions. The cast assumes that kind.block() is a SpiritFlameBlock.
     */
    private static void contact(GameTestHelper helper, FlameKind kind, BlockPos pos, LivingEntity entity) {
        ((SpiritFlameBlock) kind.block()).m_7892_(kind.block().m_49966_(), helper.m_177100_(), pos, entity);
    }

    private static SpiritFlameBlockEntity place(GameTestHelper helper, BlockPos pos, FlameKind kind) {
        // Clearing first makes the final write a real state change, so a fresh
        // SpiritFlameBlockEntity is created even if the same flame was already at pos.
        helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        // Writes Blocks.f_50069_ under the flame position, so every placed flame has the same
        // support block beneath it.
        helper.m_177100_().m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        helper.m_177100_().m_46597_(pos, kind.block().m_49966_());
        BlockEntity entity = helper.m_177100_().m_7702_(pos);
        // Fails fast if the block does not carry its SpiritFlameBlockEntity, since the cast below
        // and every deadline check depend on it.
        helper.m_246336_(entity instanceof SpiritFlameBlockEntity,
                "Every placed special flame has its lifetime block entity");
        return (SpiritFlameBlockEntity) entity;
    }

    /**
     * Simulates a carrier loaded from save. It builds a new block entity against the block state
     * currently at pos, fills it from the tag, gives it the level and installs it at pos,
     * replacing any carrier already there. The block state itself is left unchanged.
     */
    private static SpiritFlameBlockEntity reload(GameTestHelper helper, BlockPos pos, CompoundTag saved) {
        SpiritFlameBlockEntity loaded = new SpiritFlameBlockEntity(pos, helper.m_177100_().m_8055_(pos));
        loaded.m_142466_(saved);
        loaded.m_142339_(helper.m_177100_());
        helper.m_177100_().m_151523_(loaded);
        return loaded;
    }

    /**
     * Runs one pass of the carrier's static server ticker by hand, at the current game time,
     * instead of waiting for the level. The deadline tests depend on this to decide exactly when
     * initialisation and expiry are evaluated.
     */
    private static void tick(GameTestHelper helper, SpiritFlameBlockEntity flame) {
        SpiritFlameBlockEntity.serverTick(helper.m_177100_(), flame.m_58899_(), flame.m_58900_(), flame);
    }

    /**
     * Asserts that the block state at the target's current block position passes m_60795_. Callers
     * use it to show that a hit left no flame block where the target stands.
     */
    private static void noPlacedFire(GameTestHelper helper, LivingEntity target, String reason) {
        helper.m_246336_(helper.m_177100_().m_8055_(target.m_20183_()).m_60795_(), reason);
    }

    /**
     * A fully charged CRIMSON shot hits one cow. A neighbour 1.5 blocks away must take identical
     * damage and the CRIMSON burn. A cow √(4² + 4²) ≈ 5.66 blocks away must stay untouched. A
     * teammate and the owner's tamed wolf must get no damage, fire or motion.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedBlastHitsAreaOnceAndProtectsAlliesAndPets(GameTestHelper helper) {
        clear(helper);
        Cow direct = target(helper);
        Cow near = target(helper);
        near.m_146884_(direct.m_20182_().m_82520_(-1.5, 0.0, 0.0));
        Cow far = target(helper);
        far.m_146884_(direct.m_20182_().m_82520_(-4.0, 0.0, -4.0));
        Cow ally = target(helper);
        ally.m_146884_(direct.m_20182_().m_82520_(0.0, 0.0, -1.5));
        Wolf pet = helper.m_177176_(EntityType.f_20499_, new BlockPos(4, 2, 4));
        pet.m_21557_(true);
        ServerScoreboard scoreboard = helper.m_177100_().m_6188_();
        // The random suffix keeps the team name unique between runs. The finally block removes the
        // team again so that no stale team carries over.
        PlayerTeam team = scoreboard.m_83492_(
                "blast_" + UUID.randomUUID().toString().substring(0, 8));
        try (User owner = new User(helper)) {
            scoreboard.m_6546_(owner.player.m_6302_(), team);
            scoreboard.m_6546_(ally.m_6302_(), team);
            // The wolf is tamed and given the caster as owner before the shot, so the owned-pet
            // exclusion applies to the blast. petHealth is read afterwards, giving the baseline
            // used in the check.
            pet.m_7105_(true);
            pet.m_21816_(owner.player.m_20148_());
            float petHealth = pet.m_21223_();

            FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
            // Full charge means the direct hit should deal 37.5 × 3 = 112.5, taking the cow from
            // 200 to the 87.5 asserted below.
            projectile.setCharge(1.0f);
            helper.m_246336_(!projectile.canDamageTarget(owner.player), "Caster cannot be hit by own blast");
            projectile.m_6532_(new EntityHitResult(direct));
            helper.m_246336_(Math.abs(direct.m_21223_() - 87.5f) < 0.001,
                    "Direct target takes exactly one full charged hit");
            helper.m_246336_(Math.abs(near.m_21223_() - direct.m_21223_()) < 0.001f
                            && SpiritFlameBurnEffect.kind(near) == FlameKind.CRIMSON,
                    "Nearby target takes the same full area damage and matching lingering burn");
            helper.m_246336_(far.m_21223_() == 200.0f && !far.m_6060_(),
                    "Outside blast radius remains safe");
            // A squared motion length of exactly zero shows that neither the teammate nor the wolf
            // received knockback, on top of keeping health and staying unlit.
            helper.m_246336_(ally.m_21223_() == 200.0f && !ally.m_6060_()
                            && ally.m_20184_().m_82556_() == 0.0
                            && pet.m_21223_() == petHealth && !pet.m_6060_()
                            && pet.m_20184_().m_82556_() == 0.0,
                    "Allies and owned pets receive neither damage, burning nor knockback");

            // A second impact on the same spent projectile must do nothing. near's health is
            // captured first, so any second blast would show up as a drop.
            float previous = near.m_21223_();
            projectile.m_6532_(new EntityHitResult(near));
            helper.m_246336_(near.m_21223_() == previous, "Repeated collision cannot trigger another explosion");
            noPlacedFire(helper, direct, "Entity explosions never place ground fire");
        } finally {
            scoreboard.m_83475_(team);
            direct.m_146870_();
            near.m_146870_();
            far.m_146870_();
            ally.m_146870_();
            pet.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Uses the flame_full_radius template with a 200-tick limit. The impact block is lifted to y =
     * 200. A first sequence step waits until every chunk within 61 blocks is entity-ticking and
     * indexed, and the sphere checks run only after that.
     */
    @GameTest(m_177046_ = "fate_test", m_177043_ = "flame_full_radius", m_177042_ = 200)
    public static void chargedDamageCoversEntireRealmSphereAndExactBoundaryAtEveryCharge(GameTestHelper helper) {
        // Relative (3,2,3) is converted to absolute coordinates and moved to y = 200. center sits
        // 0.05 above the hit point and is the reference for every distance the sphere check places
        // cows at.
        BlockPos block = helper.m_177449_(new BlockPos(3, 2, 3)).m_175288_(200);
        Vec3 hitPosition = Vec3.m_82512_(block);
        Vec3 center = hitPosition.m_82520_(0.0, 0.05, 0.0);

        // Force-load every chunk the largest blast can reach; only chunks forced here are released again.
        ArrayList<ChunkPos> forced = new ArrayList<>();
        ArrayList<ChunkPos> fixtureChunks = new ArrayList<>();
        // 61 is the largest realm radius of 60 plus one block, and >> 4 turns block coordinates
        // into chunk coordinates. For example, block x = 100 spans x 39 to 161, which gives chunks
        // 2 to 10, or nine columns per axis. fixtureChunks records every chunk, while forced keeps
        // only those this call newly forced.
        for (int x = (block.m_123341_() - 61) >> 4; x <= (block.m_123341_() + 61) >> 4; x++) {
            for (int z = (block.m_123343_() - 61) >> 4; z <= (block.m_123343_() + 61) >> 4; z++) {
                ChunkPos chunk = new ChunkPos(x, z);
                fixtureChunks.add(chunk);
                if (helper.m_177100_().m_8602_(x, z, true)) {
                    forced.add(chunk);
                }
            }
        }

        // Wait until the distant chunks are entity-ticking and their entities are indexed before combat starts.
        helper.m_177425_().m_177552_(() -> {
            for (ChunkPos chunk : fixtureChunks) {
                helper.m_246336_(helper.m_177100_().m_143319_(chunk.m_45588_())
                                && helper.m_177100_().m_201916_(chunk),
                        "Distant test chunks must be visible to the entity index before combat starts");
            }
        }).m_177562_(() -> {
            try {
                checkEntireRealmSphere(helper, block, hitPosition, center);
            } finally {
                // Unforcing runs in finally, so the forced chunks are released even when a sphere
                // assertion fails partway through.
                forced.forEach(forcedChunk -> helper.m_177100_().m_8602_(
                        forcedChunk.f_45578_, forcedChunk.f_45579_, false));
            }
        }).m_177543_();
    }

    /**
     * For each FlameKind and for charges 0.1, 0.5 and 1.0, fires a block impact at hitPosition
     * with six high-health cows placed around center. It then checks that the first four lost
     * exactly shotDamage × powerMultiplier and the last two lost nothing. Each round uses a fresh
     * projectile and fresh cows and discards them in finally, so a failed round cannot leave
     * entities behind for the next one.
     */
    private static void checkEntireRealmSphere(GameTestHelper helper, BlockPos block, Vec3 hitPosition, Vec3 center) {
        try (User owner = new User(helper)) {
            // The terrain-hit test shows that clearing this ability flag denies the owner build
            // permission. Every blast in this sweep therefore runs without that permission.
            owner.player.m_150110_().f_35938_ = false;
            for (FlameKind kind : FlameKind.values()) {
                for (float charge : new float[] {0.1f, 0.5f, 1.0f}) {
                    FlameShotEntity projectile = shot(helper, owner.player, kind);
                    projectile.setCharge(charge);
                    // The test requires the damage radius and the terrain radius to be one value
                    // for every charge. The sphere checked below is therefore the charge-scaled
                    // terrain radius.
                    float radius = projectile.destructionRadius();
                    helper.m_246336_(projectile.blastRadius() == radius,
                            "Damage and terrain use one charge-scaled realm radius");

                    // The first four lie inside or exactly on the sphere; the last two lie just beyond
                    // the radius or in a cube corner outside the sphere.
                    Vec3[] positions = {
                            center.m_82520_(radius * 0.25, 0.0, 0.0),
                            center.m_82520_(radius * 0.8, 0.0, 0.0),
                            center.m_82520_(radius, 0.0, 0.0),
                            center.m_82520_(0.0, radius, 0.0),
                            center.m_82520_(radius + 0.1, 0.0, 0.0),
                            center.m_82520_(radius * 0.8, 0.0, radius * 0.8)
                    };
                    // Cows are created in positions order, so indices 0–3 are the inside and
                    // boundary points and 4–5 are the outside ones, matching the two check loops
                    // below.
                    ArrayList<Cow> creatures = new ArrayList<>();
                    try {
                        for (Vec3 position : positions) {
                            Cow creature = target(helper);
                            // Health is raised from 200 to 20,000 so that even the largest scaled
                            // hit cannot kill the cow. Damage taken is then read as 20,000 minus
                            // the remaining health.
                            creature.m_21051_(Attributes.f_22276_).m_22100_(20_000.0);
                            creature.m_21153_(20_000.0f);
                            creature.m_146884_(position);
                            creatures.add(creature);
                        }

                        // The hit is a block impact on the top face, so no cow is hit directly and
                        // every one of them must be found by the blast itself.
                        projectile.m_6532_(new BlockHitResult(hitPosition, Direction.UP, block, false));
                        // Expected damage is the same for every point inside the radius, with no
                        // falloff. For example, CRIMSON at charge 1.0 gives 37.5 × 3 = 112.5 at a
                        // quarter radius and on the boundary alike.
                        float expected = kind.shotDamage() * projectile.powerMultiplier();
                        for (int i = 0; i < 4; i++) {
                            Cow creature = creatures.get(i);
                            // The burn kind is required only for special kinds. The failure
                            // message reports distance from center and whether an entity query
                            // over radius + 1 sees the cow, to tell missing indexing apart from
                            // range errors.
                            helper.m_246336_(Math.abs(20_000.0f - creature.m_21223_() - expected) < 0.01f
                                            && (!kind.special() || SpiritFlameBurnEffect.kind(creature) == kind),
                                    "Every creature inside or exactly on the spherical radius gets full damage and burn: "
                                            + kind + " / " + charge + " / " + i
                                            + " health=" + creature.m_21223_() + " expectedDamage=" + expected
                                            + " burn=" + SpiritFlameBurnEffect.kind(creature)
                                            + " distance=" + Math.sqrt(creature.m_20238_(center))
                                            + " indexed=" + helper.m_177100_().m_45933_(projectile,
                                            new AABB(center, center).m_82400_(radius + 1.0f))
                                                    .contains(creature));
                        }
                        // The corner cow sits at 0.8·√2 ≈ 1.131 radii, for example 16.97 blocks
                        // when r = 15. It is inside the bounding cube but outside the sphere, so
                        // it must keep all 20,000 health and not burn.
                        for (int i = 4; i < creatures.size(); i++) {
                            helper.m_246336_(creatures.get(i).m_21223_() == 20_000.0f
                                            && !creatures.get(i).m_6060_(),
                                    "Outside-radius and outside-sphere cube corners remain unharmed");
                        }
                    } finally {
                        projectile.m_146870_();
                        creatures.forEach(Entity::m_146870_);
                    }
                }
            }
        }
    }

    /**
     * Switching off the FLAME_VESSELS terrain category must keep the charged hit's damage and burn
     * while sparing terrain and preventing flame placement. Switching off only SPELLS must leave
     * flame-vessel craters working.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void flameVesselTerrainChoiceKeepsCombatAndUsesIndependentCategory(GameTestHelper helper) {
        clear(helper);
        Cow enemy = target(helper);
        BlockPos terrain = enemy.m_20183_().m_7495_();
        BlockPos support = helper.m_177449_(new BlockPos(3, 1, 3));
        helper.m_177100_().m_46597_(terrain, Blocks.f_50493_.m_49966_());
        helper.m_177100_().m_46597_(support, Blocks.f_50069_.m_49966_());
        try (User owner = new User(helper)) {
            // Disables only the FLAME_VESSELS category for this owner. The charged entity hit that
            // follows must therefore still hurt and burn the enemy while leaving the block beneath
            // it in place.
            BlockBreakingSettings.setDisabledMask(
                    owner.player, BlockBreakingSettings.Category.FLAME_VESSELS.bit());
            FlameShotEntity charged = shot(helper, owner.player, FlameKind.CRIMSON);
            charged.setCharge(1.0f);
            charged.m_6532_(new EntityHitResult(enemy));
            helper.m_246336_(Math.abs(enemy.m_21223_() - 87.5f) < 0.001
                            && SpiritFlameBurnEffect.kind(enemy) == FlameKind.CRIMSON,
                    "Disabling Flame Vessel terrain keeps the charged hit and matching burn");
            helper.m_246336_(helper.m_177100_().m_8055_(terrain).m_60713_(Blocks.f_50493_),
                    "The real charged projectile preserves terrain when its category is disabled");

            // tapped keeps its unset charge, so it takes the ordinary block-hit path that places a
            // flame above support. With the category disabled, the cell above must stay empty
            // while the projectile is still removed.
            FlameShotEntity tapped = shot(helper, owner.player, FlameKind.CRIMSON);
            tapped.m_6532_(new BlockHitResult(Vec3.m_82512_(support).m_82520_(0.0, 0.5, 0.0),
                    Direction.UP, support, false));
            helper.m_246336_(tapped.m_213877_() && helper.m_177100_().m_8055_(support.m_7494_()).m_60795_(),
                    "Disabled Flame Vessel terrain also prevents projectile fire placement");

            // The new mask holds only the SPELLS bit, and the test expects flame-vessel craters to
            // work again. Each call therefore replaces the previous mask instead of adding to it.
            BlockBreakingSettings.setDisabledMask(
                    owner.player, BlockBreakingSettings.Category.SPELLS.bit());
            FlameShotEntity enabled = shot(helper, owner.player, FlameKind.CRIMSON);
            enabled.setCharge(1.0f);
            enabled.m_6532_(new BlockHitResult(Vec3.m_82512_(terrain).m_82520_(0.0, 0.5, 0.0),
                    Direction.UP, terrain, false));
            helper.m_246336_(helper.m_177100_().m_8055_(terrain).m_60795_(),
                    "Flame Vessel craters stay enabled independently from ordinary spell terrain damage");
        } finally {
            enemy.m_146870_();
            helper.m_177100_().m_46597_(terrain, Blocks.f_50016_.m_49966_());
            helper.m_177100_().m_46597_(support, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    /**
     * A charged crater around relative (4,2,4) must remove the impact block. It must keep a block
     * whose BreakEvent a listener cancels, asking about that block exactly once, and it must also
     * spare a Blocks.f_50087_ container and a Blocks.f_50752_ block.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedBlastCraterHonorsBlockProtectionAndPreservesContainers(GameTestHelper helper) {
        clear(helper);
        BlockPos center = helper.m_177449_(new BlockPos(4, 2, 4));
        BlockPos protectedPos = center.m_122029_();
        BlockPos chest = center.m_122012_();
        BlockPos bedrock = center.m_122019_();
        helper.m_177100_().m_46597_(center, Blocks.f_50493_.m_49966_());
        helper.m_177100_().m_46597_(protectedPos, Blocks.f_50493_.m_49966_());
        helper.m_177100_().m_46597_(chest, Blocks.f_50087_.m_49966_());
        helper.m_177100_().m_46597_(bedrock, Blocks.f_50752_.m_49966_());

        // The denial counter lives in a one-element array because the lambda cannot reassign a
        // captured local. The assertion requires exactly one denial, so the crater must ask about
        // each block only once.
        int[] denied = {0};
        Consumer<BlockEvent.BreakEvent> protect = event -> {
            if (event.getPos().equals(protectedPos)) {
                denied[0]++;
                event.setCanceled(true);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(protect);
        // The owner is opened outside try-with-resources and closed explicitly in the finally
        // below, alongside unregistering the listener and clearing the four fixture blocks.
        User owner = new User(helper);
        FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
        projectile.setCharge(1.0f);
        projectile.m_6532_(new BlockHitResult(Vec3.m_82512_(center).m_82520_(0.0, 0.5, 0.0),
                Direction.UP, center, false));
        try {
            helper.m_246336_(helper.m_177100_().m_8055_(center).m_60795_(),
                    "Charged block impact destroys terrain at impact");
            helper.m_246336_(helper.m_177100_().m_8055_(protectedPos).m_60713_(Blocks.f_50493_)
                            && denied[0] == 1,
                    "Canceled block protection remains intact and is evaluated only once per block");
            helper.m_246336_(helper.m_177100_().m_8055_(chest).m_60713_(Blocks.f_50087_)
                            && helper.m_177100_().m_8055_(bedrock).m_60713_(Blocks.f_50752_),
                    "Container contents and unbreakable terrain survive the crater");
        } finally {
            owner.close();
            MinecraftForge.EVENT_BUS.unregister(protect);
            for (BlockPos pos : new BlockPos[] {center, protectedPos, chest, bedrock}) {
                helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void realmTerrainRadiiReachFullFootprintWithoutOldTraversalCap(GameTestHelper helper) {
        // One expected terrain radius per FlameKind.values() entry in declaration order, with
        // index++ walking both arrays together.
        int[] expected = {3, 5, 5, 15, 15, 15, 60, 60, 60};
        int index = 0;
        for (FlameKind kind : FlameKind.values()) {
            helper.m_246336_(kind.destructionRadius() == expected[index++],
                    "Each flame maps to its realm's terrain radius");
        }

        for (int radius : new int[] {3, 5, 15, 60}) {
            // Columns(radius) is drained like an iterator. Each next(BlockPos.f_121853_) must stay
            // within ±radius on x and z and must never repeat. The full set must then hold (2r +
            // 1)² columns, for example 7 × 7 = 49 for r = 3 and 121 × 121 = 14,641 for r = 60.
            FlameTerrainDestruction.Columns columns = new FlameTerrainDestruction.Columns(radius);
            HashSet<BlockPos> seen = new HashSet<>();
            while (columns.hasNext()) {
                BlockPos pos = columns.next(BlockPos.f_121853_);
                helper.m_246336_(Math.abs(pos.m_123341_()) <= radius && Math.abs(pos.m_123343_()) <= radius
                                && seen.add(pos), "Traversal is bounded and visits every column only once");
            }
            helper.m_246336_(seen.size() == (radius * 2 + 1) * (radius * 2 + 1)
                            && seen.contains(new BlockPos(radius, 0, 0))
                            && seen.contains(new BlockPos(-radius, 0, 0)),
                    "Full terrain footprint reaches both edges, including 60 blocks");
        }
        helper.m_177412_();
    }

    /**
     * Uses the flame_instant_terrain template. A full-charge HEAVENLY shot lands inside a solid 27
     * × 27 × 27 cube of 19,683 blocks. The whole cube and a marker 59 blocks out must be gone when
     * the hit call returns, while a marker 61 blocks out and one removed from the Detonate list
     * survive.
     */
    @GameTest(m_177046_ = "fate_test", m_177043_ = "flame_instant_terrain")
    public static void nascentFlameInstantlyClearsFullCraterBeyondTickBudgetAndHonorsFiltering(GameTestHelper helper) {
        User owner = new User(helper);
        // The impact point is moved to 40 below the level's m_151558_, leaving room for the ±13
        // cube above the centre.
        BlockPos center = helper.m_177449_(new BlockPos(3, 2, 3))
                .m_175288_(helper.m_177100_().m_151558_() - 40);
        BlockPos min = center.m_7918_(-13, -13, -13);
        BlockPos max = center.m_7918_(13, 13, 13);
        // Dense solid cube filling the whole crater around the impact.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            // The cube is filled using flag 50 rather than the two-argument setter used elsewhere,
            // and the same flag clears it in finally.
            helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 50);
        }
        // 59 lies inside the 60-block radius and 61 just outside it. protectedPos is also 59 away,
        // but along a second axis, so only the event filter can save it.
        BlockPos far = center.m_122030_(59);
        BlockPos outside = center.m_122030_(61);
        BlockPos protectedPos = center.m_122020_(59);
        for (BlockPos pos : new BlockPos[] {center, far, outside, protectedPos}) {
            helper.m_177100_().m_46597_(pos, Blocks.f_50493_.m_49966_());
        }
        // The owner stands one block above center, so shot() spawns the projectile two blocks
        // above the impact point.
        owner.player.m_146884_(Vec3.m_82512_(center).m_82520_(0.0, 1.0, 0.0));
        FlameShotEntity projectile = shot(helper, owner.player, FlameKind.HEAVENLY);
        projectile.setCharge(1.0f);
        Consumer<ExplosionEvent.Detonate> protect =
                event -> {
                    // Comparing the explosion's m_253049_ with this projectile limits the filter
                    // to this blast and leaves any other explosion during the test alone.
                    if (event.getExplosion().m_253049_() == projectile) {
                        event.getAffectedBlocks().removeIf(protectedPos::equals);
                    }
                };
        MinecraftForge.EVENT_BUS.addListener(protect);
        try {
            projectile.m_6532_(new BlockHitResult(Vec3.m_82512_(center), Direction.UP,
                    center, false));
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_(),
                        "Entire dense crater is gone before impact returns");
            }
            helper.m_246336_(helper.m_177100_().m_8055_(center).m_60795_()
                            && helper.m_177100_().m_8055_(far).m_60795_(),
                    "Distant terrain is destroyed immediately in the same impact");
            helper.m_246336_(helper.m_177100_().m_8055_(outside).m_60713_(Blocks.f_50493_),
                    "Outside the 60-block radius remains intact");
            helper.m_246336_(helper.m_177100_().m_8055_(protectedPos).m_60713_(Blocks.f_50493_),
                    "Explosion-event block filtering still protects distant terrain");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(protect);
            owner.close();
            for (BlockPos pos : new BlockPos[] {center, far, outside, protectedPos}) {
                helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            }
        }
        helper.m_177412_();
    }

    /**
     * A charged CRIMSON crater must empty water and lava sources, flowing cells with levels 5 and
     * 4, and a waterlogged block within the same hit. A water cell whose BreakEvent is canceled
     * must remain.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedCraterInstantlyErasesWaterLavaFlowAndWaterloggedBlocks(GameTestHelper helper) {
        clear(helper);
        BlockPos center = helper.m_177449_(new BlockPos(4, 2, 4));
        // positions and states are paired by index. Entry i of one array is written into entry i
        // of the other and later compared against it.
        BlockPos[] positions = {
                center, center.m_122030_(2), center.m_122012_(), center.m_122020_(2),
                center.m_122024_().m_122012_()
        };
        BlockState[] states = {
                Blocks.f_49990_.m_49966_(),
                Blocks.f_49991_.m_49966_(),
                Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, 5),
                Blocks.f_49991_.m_49966_().m_61124_(LiquidBlock.f_54688_, 4),
                Blocks.f_50398_.m_49966_()
                        .m_61124_(BlockStateProperties.f_61362_, true)
        };
        BlockPos protectedWater = center.m_122024_();
        for (int i = 0; i < positions.length; i++) {
            helper.m_177100_().m_7731_(positions[i], states[i], 50);
        }
        // protectedWater sits next to the impact and holds a plain source, so only the BreakEvent
        // cancellation below can keep it.
        helper.m_177100_().m_7731_(protectedWater, Blocks.f_49990_.m_49966_(), 50);
        for (int i = 0; i < positions.length; i++) {
            // Comparing by identity with the intended state confirms that no fixture flowed or
            // changed before the shot. Otherwise a liquid that spread by itself could fake a
            // result.
            helper.m_246336_(helper.m_177100_().m_8055_(positions[i]) == states[i],
                    "Liquid fixture retains its intended state: " + states[i]);
        }
        Consumer<BlockEvent.BreakEvent> protection = event -> {
            if (event.getPos().equals(protectedWater)) {
                event.setCanceled(true);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(protection);
        try (User owner = new User(helper)) {
            FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0f);
            projectile.m_6532_(new BlockHitResult(Vec3.m_82512_(center),
                    Direction.UP, center, false));
            for (BlockPos pos : positions) {
                // Both the block-state check and the fluid-state check must pass. A waterlogged
                // block that lost only its block, or only its fluid, fails here.
                helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_()
                                && helper.m_177100_().m_6425_(pos).m_76178_(),
                        "Sources, flowing liquids and waterlogged terrain are erased immediately: "
                                + helper.m_177100_().m_8055_(pos));
            }
            helper.m_246336_(helper.m_177100_().m_8055_(protectedWater).m_60713_(Blocks.f_49990_),
                    "Liquid clearing still honors block protection");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(protection);
            for (BlockPos pos : positions) {
                helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            }
            helper.m_177100_().m_7731_(protectedWater, Blocks.f_50016_.m_49966_(), 50);
        }
        helper.m_177412_();
    }

    /**
     * Canceling a charged blast's ExplosionEvent.Start must prevent damage, fire and terrain loss.
     * Canceling the target's incoming damage must also prevent burning, the spirit-flame burn
     * effect and knockback.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void canceledChargedExplosionAndDamageCauseNoBurnOrTerrainBypass(GameTestHelper helper) {
        clear(helper);
        Cow target = target(helper);
        BlockPos dirt = target.m_20183_().m_7495_();
        helper.m_177100_().m_46597_(dirt, Blocks.f_50493_.m_49966_());
        try (User owner = new User(helper)) {
            FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0f);
            // The Start cancel applies only to this projectile and is unregistered right after the
            // impact, so the damage-cancel case below runs with the explosion allowed.
            Consumer<ExplosionEvent.Start> cancel = event -> {
                if (event.getExplosion().m_253049_() == projectile) {
                    event.setCanceled(true);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(cancel);
            try {
                projectile.m_6532_(new EntityHitResult(target));
            } finally {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && helper.m_177100_().m_8055_(dirt).m_60713_(Blocks.f_50493_),
                    "Canceled explosion suppresses both damage and terrain destruction");

            FlameShotEntity blocked = shot(helper, owner.player, FlameKind.CRIMSON);
            blocked.setCharge(1.0f);
            // In the second case the explosion proceeds, but every damage event for target is
            // canceled. Burning, the burn effect and motion must all stay absent, so these side
            // effects follow only an accepted hit.
            Consumer<LivingIncomingDamageEvent>
                    protect = event -> {
                        if (event.getEntity() == target) {
                            event.setCanceled(true);
                        }
                    };
            MinecraftForge.EVENT_BUS.addListener(protect);
            try {
                blocked.m_6532_(new EntityHitResult(target));
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protect);
            }
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && !target.m_21023_(ModEffects.SPIRIT_FLAME_BURN.get())
                            && target.m_20184_().m_82556_() == 0.0,
                    "Denied AoE damage cannot sneak through burning or knockback");
        } finally {
            target.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * A charged blast must damage a cow standing behind a wall as much as the direct target. A cow
     * removed from the Detonate entity list must get nothing, even one block from the impact.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedBlastCoversCreaturesBehindTerrainAndRespectsExplosionEntityFiltering(GameTestHelper helper) {
        clear(helper);
        Cow direct = target(helper);
        direct.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(3, 2, 4))));
        Cow covered = target(helper);
        covered.m_146884_(direct.m_20182_().m_82520_(2.0, 0.0, 0.0));
        Cow filtered = target(helper);
        filtered.m_146884_(direct.m_20182_().m_82520_(0.0, 0.0, -1.0));
        // Builds a wall of Blocks.f_50080_ across relative x = 4, from y 1 to 5 and z 2 to 6. It
        // stands between direct at x = 3 and covered, two blocks further along x.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(4, 1, 2), new BlockPos(4, 5, 6))) {
            helper.m_177245_(pos, Blocks.f_50080_);
        }
        try (User owner = new User(helper)) {
            FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0f);
            // Removing filtered from the Detonate entity list must also keep the direct-hit path
            // from reaching it, although filtered stands only one block from direct.
            Consumer<ExplosionEvent.Detonate> protect = event -> {
                if (event.getExplosion().m_253049_() == projectile) {
                    event.getAffectedEntities().remove(filtered);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(protect);
            try {
                projectile.m_6532_(new EntityHitResult(direct));
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protect);
            }
            helper.m_246336_(direct.m_21223_() < 200.0f,
                    "Unprotected direct target still takes impact damage");
            helper.m_246336_(Math.abs(covered.m_21223_() - direct.m_21223_()) < 0.001f
                            && covered.m_6060_(),
                    "Every valid creature within the blast sphere receives full damage, including behind terrain");
            helper.m_246336_(filtered.m_21223_() == 200.0f && !filtered.m_6060_()
                            && filtered.m_20184_().m_82556_() == 0.0,
                    "Explosion protection can remove targets without bypass through separate direct damage");
        } finally {
            direct.m_146870_();
            covered.m_146870_();
            filtered.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Charge must triple the projectile's width and survive save and load. Missing, non-finite or
     * negative charge must read as 0, an excess must clamp to 1, and a full-charge hit deals
     * triple damage without leaving a flame block.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedFireballPersistsSizeAndDealsTripleDamageWithoutPlacingFire(GameTestHelper helper) {
        clear(helper);
        try (User owner = new User(helper)) {
            FlameShotEntity projectile = shot(helper, owner.player, FlameKind.CRIMSON);
            float normalWidth = projectile.m_20205_();
            projectile.setCharge(1.0f);
            // Width is compared against the uncharged width measured just before setCharge, so the
            // test asserts a factor of 3 instead of an absolute size.
            helper.m_246336_(Math.abs(projectile.m_20205_() - normalWidth * 3.0f) < 0.001f,
                    "Full charge expands the projectile bounds threefold");
            CompoundTag saved = projectile.m_20240_(new CompoundTag());
            FlameShotEntity loaded = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.m_177100_());
            loaded.m_20258_(saved);
            helper.m_246336_(loaded.charge() == 1.0f && loaded.kind() == FlameKind.CRIMSON
                            && Math.abs(loaded.m_20205_() - normalWidth * 3.0f) < 0.001f,
                    "Charge, kind and size survive projectile save/load");
            // Dropping the FlameCharge key mimics a save from before charging existed. Loading it
            // into the same instance must reset charge to 0 and width to normal, not keep the
            // previous 1.0.
            saved.m_128473_("FlameCharge");
            loaded.m_20258_(saved);
            helper.m_246336_(loaded.charge() == 0.0f
                            && Math.abs(loaded.m_20205_() - normalWidth) < 0.001f,
                    "Legacy projectiles load as ordinary flares");
            // NaN, positive infinity and -4 must each read back as 0, and 12 must clamp to 1. Any
            // other result would feed invalid sizes into the entity's bounds.
            for (float invalid : new float[] {Float.NaN, Float.POSITIVE_INFINITY, -4.0f}) {
                loaded.setCharge(invalid);
                helper.m_246336_(loaded.charge() == 0.0f,
                        "Invalid charge cannot create oversized or NaN geometry");
            }
            loaded.setCharge(12.0f);
            helper.m_246336_(loaded.charge() == 1.0f,
                    "Excess saved charge is capped");

            Cow target = target(helper);
            try {
                projectile.m_6532_(new EntityHitResult(target));
                // Health 87.5 = 200 − 37.5 × 3, so the direct hit applies the full-charge
                // multiplier once, with no extra blast damage added on top.
                helper.m_246336_(Math.abs(target.m_21223_() - 87.5f) < 0.001f
                                && target.m_6060_() && projectile.m_213877_(),
                        "Fully charged fireball deals triple direct damage and disappears");
                noPlacedFire(helper, target, "Charged entity hits never place ground fire");
            } finally {
                target.m_146870_();
                projectile.m_146870_();
            }
        }
        helper.m_177412_();
    }

    /**
     * For each of the eight kinds, checks its tier label and both damage values, then a real
     * entity hit and a real block contact. The listener records the requested amount while capping
     * what is applied.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void allEightFlamesUseRealmDamageForRealEntityHitsAndContact(GameTestHelper helper) {
        clear(helper);
        // Expected damageCultivationLevel labels, one per KINDS entry and in the same order.
        String[] realms = {"筑基前期", "筑基后期", "金丹前期", "金丹中期",
                "金丹后期", "元婴前期", "元婴中期", "元婴后期"};
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        try (User owner = new User(helper)) {
            for (int i = 0; i < KINDS.length; i++) {
                FlameKind kind = KINDS[i];
                helper.m_246336_(kind.damageCultivationLevel().equals(realms[i])
                                && Math.abs(kind.shotDamage() - SHOT_DAMAGE[i]) < 0.001f
                                && Math.abs(kind.contactDamagePerSecond() - CONTACT_DAMAGE[i]) < 0.001f,
                        "Flame damage matches its explicit cultivation tier: " + kind);

                Cow target = target(helper);
                float[] incoming = {-1.0f};
                boolean[] fireball = {false};
                Consumer<LivingIncomingDamageEvent>
                        record = event -> {
                            if (event.getEntity() != target) {
                                return;
                            }
                            // The requested amount and the damage-type flag are recorded before
                            // the amount is forced to 1. Health therefore drops by exactly 1 per
                            // accepted hit: 200 to 199 after the shot, then 199 to 198 after
                            // contact.
                            incoming[0] = event.getAmount();
                            fireball[0] = event.getSource().m_276093_(DamageTypes.f_268684_);
                            // Cap the applied damage so the health checks stay predictable.
                            event.setAmount(1.0f);
                        };
                MinecraftForge.EVENT_BUS.addListener(record);
                try {
                    FlameShotEntity projectile = shot(helper, owner.player, kind);
                    projectile.m_6532_(new EntityHitResult(target));
                    helper.m_246336_(Math.abs(incoming[0] - SHOT_DAMAGE[i]) < 0.001f
                                    && fireball[0] && target.m_21223_() == 199.0f
                                    && target.m_6060_() && projectile.m_213877_(),
                            "Actual entity hit submits realm-scaled fire damage, ignites and discards: "
                                    + kind);
                    noPlacedFire(helper, target, "Entity hits never place a forge-fire block");

                    // Clears fire, the spirit-flame burn, the contact stamp and the hurt cooldown,
                    // so the contact below is judged on its own and not blocked by the shot's
                    // after-effects.
                    target.m_20095_();
                    target.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
                    target.getPersistentData().m_128473_(CONTACT_STAMP);
                    target.f_19802_ = 0;
                    incoming[0] = -1.0f;
                    contact(helper, kind, pos, target);
                    // fireball[0] is overwritten by the contact's damage event, so !fireball[0]
                    // shows that contact uses a different damage type from the shot. The Qi-fire
                    // burn must appear only on contact.
                    helper.m_246336_(Math.abs(incoming[0] - CONTACT_DAMAGE[i]) < 0.001f
                                    && !fireball[0]
                                    && target.m_21223_() == 198.0f && target.m_6060_()
                                    && target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                            "Actual block contact submits the tier's per-second damage and accepted burn: "
                                    + kind);
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(record);
                    target.m_146870_();
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * A HEAVENLY shot must do nothing beyond being removed when incoming damage is canceled, when
     * the target has fire resistance, or when the target is a fire-immune blaze. In none of these
     * cases may it leave a flame block.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void entityHitCancellationResistanceAndImmunityCannotIgniteOrPlaceFire(GameTestHelper helper) {
        clear(helper);
        Cow target = target(helper);
        Blaze blaze = helper.m_177176_(EntityType.f_20551_, new BlockPos(5, 2, 4));
        blaze.m_21557_(true);
        blaze.m_20242_(true);
        try (User owner = new User(helper)) {
            Consumer<LivingIncomingDamageEvent>
                    protection = event -> {
                        if (event.getEntity() == target) {
                            event.setCanceled(true);
                        }
                    };
            MinecraftForge.EVENT_BUS.addListener(protection);
            FlameShotEntity blocked = shot(helper, owner.player, FlameKind.HEAVENLY);
            try {
                blocked.m_6532_(new EntityHitResult(target));
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protection);
            }
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && blocked.m_213877_(),
                    "Canceled incoming damage keeps health, prevents ignition and discards the projectile");
            noPlacedFire(helper, target, "Canceled damage cannot create a forge fire at the target");

            // Gives the cow MobEffects.f_19607_ for 200 ticks. It stays on the cow for the rest of
            // the test, which matters for no later check because the cow is then left alone.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, 200));
            FlameShotEntity resisted = shot(helper, owner.player, FlameKind.HEAVENLY);
            resisted.m_6532_(new EntityHitResult(target));
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && resisted.m_213877_(),
                    "Actual fire-resistance potion rejects flame-shot damage and ignition");
            noPlacedFire(helper, target, "Resisted entity hits cannot create forge fire");

            float blazeHealth = blaze.m_21223_();
            FlameShotEntity immune = shot(helper, owner.player, FlameKind.HEAVENLY);
            immune.m_6532_(new EntityHitResult(blaze));
            // m_5825_ must report true, confirming the blaze counts as fire-immune, so its
            // unchanged health proves the immunity path and not a missed hit.
            helper.m_246336_(blaze.m_5825_() && blaze.m_21223_() == blazeHealth
                            && !blaze.m_6060_() && immune.m_213877_(),
                    "Fire-immune entities take no flare damage or ignition");
            noPlacedFire(helper, blaze, "Fire-immune entity hits cannot create forge fire");
        } finally {
            target.m_146870_();
            blaze.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * A shot of each kind hitting the top of a support block must place that kind's flame and
     * carrier and remove itself. A canceled EntityPlaceEvent, or an owner without build
     * permission, must leave the cell empty.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void terrainHitsPlaceOnlyTheirMatchingFlameAndDiscardEvenWhenProtected(GameTestHelper helper) {
        clear(helper);
        BlockPos support = helper.m_177449_(new BlockPos(3, 1, 3));
        BlockPos pos = support.m_7494_();
        helper.m_177100_().m_46597_(support, Blocks.f_50069_.m_49966_());
        // One BlockHitResult on the top face of support is reused for every shot, so the flame is
        // expected in pos, the cell directly above support.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(support).m_82520_(0.0, 0.5, 0.0),
                Direction.UP, support, false);
        try (User owner = new User(helper)) {
            for (FlameKind kind : KINDS) {
                FlameShotEntity projectile = shot(helper, owner.player, kind);
                projectile.m_6532_(hit);
                helper.m_246336_(projectile.m_213877_()
                                && helper.m_177100_().m_8055_(pos).m_60713_(kind.block())
                                && helper.m_177100_().m_7702_(pos) instanceof SpiritFlameBlockEntity,
                        "Actual terrain hit places its matching timed flame and discards: " + kind);
                // The cell is cleared between kinds so that each iteration places into an empty
                // cell and checks its own carrier.
                helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
            }

            Consumer<BlockEvent.EntityPlaceEvent> protection =
                    event -> {
                        // Only the owner's placement at pos is canceled. The checks then require
                        // both the block and its carrier to be absent, so placement is fully
                        // rolled back.
                        if (event.getEntity() == owner.player && event.getPos().equals(pos)) {
                            event.setCanceled(true);
                        }
                    };
            MinecraftForge.EVENT_BUS.addListener(protection);
            FlameShotEntity blocked = shot(helper, owner.player, FlameKind.DRAGON);
            try {
                blocked.m_6532_(hit);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protection);
            }
            helper.m_246336_(blocked.m_213877_() && helper.m_177100_().m_8055_(pos).m_60795_()
                            && helper.m_177100_().m_7702_(pos) == null,
                    "Protected terrain hit discards and rolls back both flame and lifetime entity");

            // Clearing this ability flag denies the owner build permission. It stays cleared for
            // the rest of the test, since this User is discarded on close.
            owner.player.m_150110_().f_35938_ = false;
            FlameShotEntity unbuildable = shot(helper, owner.player, FlameKind.CRIMSON);
            unbuildable.m_6532_(hit);
            helper.m_246336_(unbuildable.m_213877_()
                            && helper.m_177100_().m_8055_(pos).m_60795_(),
                    "A terrain hit without build permission discards without placing fire");
        } finally {
            helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    /**
     * Each exclusion is checked twice: first m_5603_ as the flight-time target filter, then a
     * forced m_6532_ hit. The relationship is rechecked at impact. Teammates, owned pets, players
     * with PvP off, creative or spectator players, and owners who became spectators or died are
     * all covered.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void shotsRespectAlliesPetsPvPAndInvalidOwners(GameTestHelper helper) {
        clear(helper);
        Cow target = target(helper);
        Wolf wolf = helper.m_177176_(EntityType.f_20499_, new BlockPos(5, 2, 4));
        wolf.m_21557_(true);
        wolf.m_20242_(true);
        ServerScoreboard scoreboard = helper.m_177100_().m_6188_();
        PlayerTeam team = scoreboard.m_83492_(
                "flame_" + UUID.randomUUID().toString().substring(0, 8));
        // The server's original PvP flag is saved here and restored in finally, since the test
        // switches it off partway through.
        boolean originalPvp = helper.m_177100_().m_7654_().m_129799_();
        try (User owner = new User(helper); User other = new User(helper)) {
            scoreboard.m_6546_(owner.player.m_6302_(), team);
            scoreboard.m_6546_(target.m_6302_(), team);
            FlameShotEntity allied = shot(helper, owner.player, FlameKind.HEAVENLY);
            helper.m_246336_(!allied.m_5603_(target), "Teammates are excluded from projectile targeting");
            allied.m_6532_(new EntityHitResult(target));
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && allied.m_213877_(),
                    "A forced stale teammate collision is rechecked and cannot hurt or ignite");
            noPlacedFire(helper, target, "Ally collisions cannot place fire");

            // The cow leaves the team here, so the later cases cannot pass merely because the
            // target is still an ally.
            scoreboard.m_6519_(target.m_6302_(), team);
            wolf.m_7105_(true);
            wolf.m_21816_(owner.player.m_20148_());
            FlameShotEntity pet = shot(helper, owner.player, FlameKind.HEAVENLY);
            float petHealth = wolf.m_21223_();
            helper.m_246336_(!pet.m_5603_(wolf), "Owner's tamed animals cannot be targeted");
            pet.m_6532_(new EntityHitResult(wolf));
            helper.m_246336_(wolf.m_21223_() == petHealth && !wolf.m_6060_()
                            && pet.m_213877_(),
                    "Owned pet remains protected when a collision is dispatched directly");
            noPlacedFire(helper, wolf, "Owned pet collisions cannot place fire");

            // PvP is switched off on the owner's server, so a survival player target must be
            // rejected both by the target filter and at impact.
            owner.player.f_8924_.m_129997_(false);
            FlameShotEntity pvp = shot(helper, owner.player, FlameKind.HEAVENLY);
            float playerHealth = other.player.m_21223_();
            helper.m_246336_(!pvp.m_5603_(other.player), "Disabled server PvP rejects player targets");
            pvp.m_6532_(new EntityHitResult(other.player));
            helper.m_246336_(other.player.m_21223_() == playerHealth && !other.player.m_6060_()
                            && pvp.m_213877_(),
                    "PvP protection is rechecked at entity impact");
            owner.player.f_8924_.m_129997_(true);

            other.player.m_143403_(GameType.CREATIVE);
            FlameShotEntity creative = shot(helper, owner.player, FlameKind.CRIMSON);
            helper.m_246336_(!creative.m_5603_(other.player),
                    "Creative players are excluded from flare targeting");
            creative.m_6532_(new EntityHitResult(other.player));

            other.player.m_143403_(GameType.SPECTATOR);
            FlameShotEntity spectator = shot(helper, owner.player, FlameKind.CRIMSON);
            helper.m_246336_(!spectator.m_5603_(other.player),
                    "Spectator players are excluded from flare targeting");
            spectator.m_6532_(new EntityHitResult(other.player));

            // The owner turns spectator after the shot was created, so the check at impact must
            // find the owner no longer valid.
            owner.player.m_143403_(GameType.SPECTATOR);
            FlameShotEntity invalid = shot(helper, owner.player, FlameKind.HEAVENLY);
            invalid.m_6532_(new EntityHitResult(target));
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && invalid.m_213877_(),
                    "An owner becoming a spectator in flight invalidates the impact");

            owner.player.m_143403_(GameType.SURVIVAL);
            // The owner is back in survival but at zero health, so only the dead-owner check can
            // stop this hit.
            owner.player.m_21153_(0.0f);
            FlameShotEntity dead = shot(helper, owner.player, FlameKind.HEAVENLY);
            dead.m_6532_(new EntityHitResult(target));
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && dead.m_213877_(),
                    "A dead owner cannot inflict flare damage after launching");
            noPlacedFire(helper, target, "Invalid owner impacts cannot place fire");
        } finally {
            helper.m_177100_().m_7654_().m_129997_(originalPvp);
            scoreboard.m_83475_(team);
            target.m_146870_();
            wolf.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * For each kind, a placed flame must stay at -1 until its first tick, then get a deadline 600
     * ticks ahead. It must keep that deadline across reload. A reload whose deadline has passed,
     * or falls on the current tick, must remove both block and carrier on the first tick.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void everyPlacedFlameSavesThirtySecondDeadlineAndExpiresAfterUnloadedTime(GameTestHelper helper) {
        clear(helper);
        helper.m_246336_(30 * 20 == 600,
                "Thirty seconds means exactly 600 game ticks");
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        try {
            for (FlameKind kind : KINDS) {
                SpiritFlameBlockEntity flame = place(helper, pos, kind);
                // -1 marks a carrier that has not yet had its first server tick, so its deadline
                // is unset.
                helper.m_246336_(flame.expiresAt() == -1L,
                        "New flame awaits its first authoritative server tick");
                long now = helper.m_177100_().m_46467_();
                tick(helper, flame);
                // now is read before the manual tick, and both fall within the same game tick, so
                // the deadline is exactly now + 600.
                long deadline = now + 600L;
                helper.m_246336_(flame.expiresAt() == deadline,
                        "Every exposed flame receives a thirty-second lifetime: " + kind);

                CompoundTag saved = flame.m_187480_();
                helper.m_246336_(saved.m_128454_("ExpiresAt") == deadline,
                        "Absolute lifetime deadline is serialized");
                // The reloaded carrier is ticked again. Its deadline must not move, or each reload
                // would grant a fresh thirty seconds.
                SpiritFlameBlockEntity loaded = reload(helper, pos, saved);
                tick(helper, loaded);
                helper.m_246336_(loaded.kind() == kind && loaded.expiresAt() == deadline
                                && helper.m_177100_().m_8055_(pos).m_60713_(kind.block()),
                        "Reload preserves kind and deadline without granting another lifetime");

                // The deadline is set 80 ticks in the past, clamped at 0 for a young world.
                // IgnitedAt is set 600 earlier, so the pair is consistent with an ordinary
                // lifetime.
                long elapsedDeadline = Math.max(0L, now - 80L);
                saved.m_128356_("ExpiresAt", elapsedDeadline);
                saved.m_128356_("IgnitedAt", elapsedDeadline - 600L);
                SpiritFlameBlockEntity overdue = reload(helper, pos, saved);
                helper.m_246336_(overdue.expiresAt() == elapsedDeadline,
                        "Reload retains an already elapsed deadline");
                tick(helper, overdue);
                helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_()
                                && helper.m_177100_().m_7702_(pos) == null,
                        "An overdue reloaded flame disappears on its first server tick: " + kind);

                SpiritFlameBlockEntity boundary = place(helper, pos, kind);
                CompoundTag atDeadline = boundary.m_187480_();
                // ExpiresAt is set equal to the current game time. Removal on this tick shows that
                // expiry includes the deadline tick itself, not only ticks after it.
                atDeadline.m_128356_("ExpiresAt", helper.m_177100_().m_46467_());
                atDeadline.m_128356_("IgnitedAt", helper.m_177100_().m_46467_()
                        - 600L);
                boundary = reload(helper, pos, atDeadline);
                tick(helper, boundary);
                helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_(),
                        "Expiration includes the exact saved deadline tick: " + kind);
            }
        } finally {
            helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    /**
     * With a 40-tick limit, a saved flame whose deadline is five ticks ahead is installed and left
     * to the level's own ticker. It must still be there at tick 1 and gone, block and carrier, by
     * tick 7.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 40)
    public static void realServerTickerRemovesSavedFlameAtItsDeadline(GameTestHelper helper) {
        clear(helper);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        SpiritFlameBlockEntity flame = place(helper, pos, FlameKind.HEAVENLY);
        tick(helper, flame);
        CompoundTag saved = flame.m_187480_();
        // Unlike the other deadline tests, the reloaded carrier is never ticked by hand, so only
        // the installed ticker can remove it.
        saved.m_128356_("ExpiresAt", helper.m_177100_().m_46467_() + 5L);
        saved.m_128356_("IgnitedAt", helper.m_177100_().m_46467_() + 5L - 600L);
        reload(helper, pos, saved);

        helper.m_177306_(1L, () ->
                helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60713_(FlameKind.HEAVENLY.block()),
                        "Saved flame stays until its deadline while the real server ticker runs"));
        helper.m_177306_(7L, () -> {
            helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_()
                            && helper.m_177100_().m_7702_(pos) == null,
                    "The installed block ticker removes both block and render carrier after its deadline");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void bothForgesExtendEveryFlameWithoutResettingItsAge(GameTestHelper helper) {
        clear(helper);
        helper.m_246336_(3 * 60 * 20 == 3600,
                "A flame beneath a forge lasts three minutes total");
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // The two forge blocks that are checked, each tried with all eight kinds.
        Block[] forges = {ModBlocks.CU_TIE_XIAODING.get(), ModBlocks.QINGTONG_YINHUO_DING.get()};
        try {
            for (Block forge : forges) {
                for (FlameKind kind : KINDS) {
                    // The cell above is cleared first, so the first tick sees an uncovered flame
                    // and sets the thirty-second deadline.
                    helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
                    SpiritFlameBlockEntity flame = place(helper, pos, kind);
                    tick(helper, flame);
                    long ignition = helper.m_177100_().m_46467_();
                    helper.m_246336_(flame.expiresAt() == ignition + 600L,
                            "Uncovered flame lasts thirty seconds");

                    // With a forge directly above, the deadline becomes ignition + 3600, which is
                    // measured from the original ignition and not from this tick.
                    helper.m_177100_().m_46597_(pos.m_7494_(), forge.m_49966_());
                    tick(helper, flame);
                    helper.m_246336_(flame.expiresAt() == ignition + 3600L,
                            "Both forge types extend all eight flame kinds to three minutes");
                    CompoundTag saved = flame.m_187480_();
                    flame = reload(helper, pos, saved);
                    tick(helper, flame);
                    helper.m_246336_(flame.expiresAt() == ignition + 3600L
                                    && saved.m_128454_("IgnitedAt") == ignition,
                            "Reloading under a forge retains the original ignition time");

                    // Ordinary cover drops the deadline back to ignition + 600, and restoring the
                    // forge brings back ignition + 3600. The lifetime is therefore recomputed from
                    // IgnitedAt on each tick.
                    helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50069_.m_49966_());
                    tick(helper, flame);
                    helper.m_246336_(flame.expiresAt() == ignition + 600L,
                            "Ordinary covering blocks do not grant forge lifetime");
                    helper.m_177100_().m_46597_(pos.m_7494_(), forge.m_49966_());
                    tick(helper, flame);
                    helper.m_246336_(flame.expiresAt() == ignition + 3600L,
                            "Replacing the forge does not restart the timer");

                    // A flame ignited one minute ago is still within the forge lifetime.
                    saved = flame.m_187480_();
                    // Worked case: with IgnitedAt at now − 1200, the forge deadline is now + 2400,
                    // so the flame lives. Once the forge is removed, the deadline becomes now −
                    // 600, so the next tick removes it.
                    saved.m_128356_("IgnitedAt", helper.m_177100_().m_46467_()
                            - 1200L);
                    flame = reload(helper, pos, saved);
                    tick(helper, flame);
                    helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60713_(kind.block()),
                            "A one-minute-old flame remains alive beneath a forge");

                    helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
                    tick(helper, flame);
                    helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_(),
                            "Removing the forge expires fire already older than thirty seconds");

                    // A flame ignited exactly three minutes ago expires even beneath a forge.
                    flame = place(helper, pos, kind);
                    // With IgnitedAt at now − 3600, the forge deadline lands exactly on the
                    // current tick, so even under a forge the flame is removed.
                    helper.m_177100_().m_46597_(pos.m_7494_(), forge.m_49966_());
                    saved = flame.m_187480_();
                    saved.m_128356_("IgnitedAt", helper.m_177100_().m_46467_()
                            - 3600L);
                    flame = reload(helper, pos, saved);
                    tick(helper, flame);
                    helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60795_(),
                            "A forge cannot keep fire alive beyond the exact three-minute deadline");
                }
            }
        } finally {
            helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
            helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void legacyThreeMinuteSavesPreserveElapsedAgeUnderNewLifetimeRules(GameTestHelper helper) {
        clear(helper);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        long now = helper.m_177100_().m_46467_();
        SpiritFlameBlockEntity flame = place(helper, pos, FlameKind.CRIMSON);
        CompoundTag legacy = flame.m_187480_();
        legacy.m_128473_("IgnitedAt");
        // A legacy save has no IgnitedAt and ExpiresAt = now + 3500. The implied ignition is now +
        // 3500 − 3600 = now − 100, so uncovered the deadline is now + 500 and under a forge it is
        // now + 3500.
        legacy.m_128356_("ExpiresAt", now + 3500L);
        flame = reload(helper, pos, legacy);
        tick(helper, flame);
        helper.m_246336_(flame.expiresAt() == now + 500L,
                "Old uncovered fire keeps its elapsed five seconds instead of restarting");

        helper.m_177100_().m_46597_(pos.m_7494_(), ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        tick(helper, flame);
        helper.m_246336_(flame.expiresAt() == now + 3500L,
                "A forge restores the original three-minute deadline, not three new minutes");
        helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
        helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void legacyLoadedChunksRecreateMissingFlameCarriersWithoutResettingSavedDeadlines(GameTestHelper helper) {
        clear(helper);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // The chunk is fetched once, and its block entity map is read directly to show what
        // migrateLoadedChunk changed.
        LevelChunk chunk = helper.m_177100_().m_46745_(pos);
        try {
            for (FlameKind kind : KINDS) {
                SpiritFlameBlockEntity existing = place(helper, pos, kind);
                tick(helper, existing);
                long deadline = existing.expiresAt();

                // Verify the migration acts on the actual loaded chunk map, not merely on a detached tag.
                helper.m_246336_(SpiritFlameBlockEntity.migrateLoadedChunk(helper.m_177100_(), chunk)
                                && chunk.m_62954_().get(pos) == existing
                                && existing.expiresAt() == deadline,
                        "Loaded-chunk migration preserves an existing saved deadline: " + kind);

                // Simulate old data: the flame block remains while its block entity is missing from the loaded chunk.
                helper.m_177100_().m_46747_(pos);
                // Confirms the fixture really is legacy-shaped: the map has no entry at pos while
                // the flame block itself is still there.
                helper.m_246336_(!chunk.m_62954_().containsKey(pos)
                                && helper.m_177100_().m_8055_(pos).m_60713_(kind.block()),
                        "Legacy fixture retains the real flame block while its render/lifetime carrier is missing");

                helper.m_246336_(SpiritFlameBlockEntity.migrateLoadedChunk(helper.m_177100_(), chunk),
                        "Migration accepts the actual already-loaded full chunk");
                BlockEntity migrated = chunk.m_62954_().get(pos);
                // The recreated carrier must be a new object of the same kind, still at -1, so
                // migration does not grant or copy a deadline itself.
                helper.m_246336_(migrated instanceof SpiritFlameBlockEntity flame
                                && flame != existing && flame.kind() == kind
                                && flame.expiresAt() == -1L,
                        "Palette migration recreates the matching missing flame carrier: " + kind);

                SpiritFlameBlockEntity migratedFlame = (SpiritFlameBlockEntity) migrated;
                tick(helper, migratedFlame);
                long initialized = migratedFlame.expiresAt();
                // A second migration on an already-carried flame must keep the same object and the
                // deadline of now + 600 set by its first tick.
                SpiritFlameBlockEntity.migrateLoadedChunk(helper.m_177100_(), chunk);
                helper.m_246336_(initialized == helper.m_177100_().m_46467_() + 600L
                                && chunk.m_62954_().get(pos) == migratedFlame
                                && migratedFlame.expiresAt() == initialized,
                        "Migrated legacy fire gets one full lifetime and repeated migration never extends it");
            }
        } finally {
            helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    /**
     * A save lacking ExpiresAt must get one deadline on its first tick, and a second tick must not
     * reset it. An expired carrier that was never installed must neither remove a solid block now
     * at its position nor touch a different flame placed there later.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void legacyFlameDeadlineInitializesOnceAndStaleBlockEntitiesCannotDeleteReplacements(GameTestHelper helper) {
        clear(helper);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        try {
            SpiritFlameBlockEntity original = place(helper, pos, FlameKind.CRIMSON);
            CompoundTag legacySave = original.m_187480_();
            legacySave.m_128473_("ExpiresAt");
            SpiritFlameBlockEntity legacy = reload(helper, pos, legacySave);
            tick(helper, legacy);
            long deadline = legacy.expiresAt();
            // The second tick happens in the same game tick, so the equality with current time +
            // 600 also confirms that the deadline was set from this tick.
            tick(helper, legacy);
            helper.m_246336_(deadline == helper.m_177100_().m_46467_()
                            + 600L
                            && legacy.expiresAt() == deadline,
                    "Legacy saves acquire one deadline and repeated ticks never reset it");

            // stale is given the level but never installed at pos. The level's carrier at pos is
            // therefore a different object or none at all.
            SpiritFlameBlockEntity stale = new SpiritFlameBlockEntity(pos,
                    FlameKind.CRIMSON.block().m_49966_());
            CompoundTag expired = legacy.m_187480_();
            expired.m_128356_("ExpiresAt", helper.m_177100_().m_46467_());
            stale.m_142466_(expired);
            stale.m_142339_(helper.m_177100_());
            // Blocks.f_50069_ replaces the flame, so an expired stale carrier that removed blocks
            // blindly would erase it.
            helper.m_177100_().m_46597_(pos, Blocks.f_50069_.m_49966_());
            tick(helper, stale);
            helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60713_(Blocks.f_50069_),
                    "An expired unattached block entity cannot delete a solid replacement");

            SpiritFlameBlockEntity replacement = place(helper, pos, FlameKind.HEAVENLY);
            // A real HEAVENLY flame and carrier now occupy pos. The stale tick must neither remove
            // them nor initialise the replacement, which stays at -1.
            tick(helper, stale);
            helper.m_246336_(helper.m_177100_().m_8055_(pos).m_60713_(FlameKind.HEAVENLY.block())
                            && helper.m_177100_().m_7702_(pos) == replacement
                            && replacement.expiresAt() == -1L,
                    "A stale carrier cannot initialize or expire a different newly placed flame");
        } finally {
            helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        helper.m_177412_();
    }

    /**
     * With a 50-tick limit, contact with a CRIMSON flame at tick 0 must gate contact from a
     * neighbouring EARTH flame. The gate holds at tick 19 and opens at tick 20.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 50)
    public static void contactDamageIsGatedAcrossFlameBlocksUntilTwentyTicksElapse(GameTestHelper helper) {
        clear(helper);
        Cow target = target(helper);
        BlockPos crimson = helper.m_177449_(new BlockPos(3, 2, 3));
        BlockPos earth = crimson.m_122029_();
        place(helper, crimson, FlameKind.CRIMSON);
        place(helper, earth, FlameKind.EARTH);

        contact(helper, FlameKind.CRIMSON, crimson, target);
        float afterFirst = target.m_21223_();
        // 187.5 = 200 − 12.5, CRIMSON's contact damage, along with burning and the Qi-fire burn.
        helper.m_246336_(afterFirst == 187.5f && target.m_6060_()
                        && target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                "First contact deals the exact tier damage and applies accepted ignition/status");

        // Removing vanilla invulnerability is deliberate: it proves this second kind is stopped by
        // the shared twenty-tick contact gate rather than the base damage cooldown.
        target.m_20095_();
        target.m_21195_(ModEffects.QI_FIRE_BURN.get());
        target.f_19802_ = 0;
        contact(helper, FlameKind.EARTH, earth, target);
        helper.m_246336_(target.m_21223_() == afterFirst && !target.m_6060_()
                        && !target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                "Contact with a second kind cannot stack damage even after vanilla invulnerability is cleared");

        // Each scheduled check clears the hurt cooldown again, so only the shared contact gate can
        // still block the EARTH contact.
        helper.m_177306_(19L, () -> {
            target.f_19802_ = 0;
            contact(helper, FlameKind.EARTH, earth, target);
            helper.m_246336_(target.m_21223_() == afterFirst && !target.m_6060_(),
                    "Contact remains gated before twenty game ticks");
        });
        helper.m_177306_(20L, () -> {
            try {
                target.f_19802_ = 0;
                contact(helper, FlameKind.EARTH, earth, target);
                // 152.5 = 187.5 − 35, EARTH's contact damage, applied once the twenty ticks have
                // passed since the first contact.
                helper.m_246336_(target.m_21223_() == afterFirst - 35.0f && target.m_6060_()
                                && target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                        "The next kind may deal its exact damage at twenty ticks");
                helper.m_177412_();
            } finally {
                target.m_146870_();
                helper.m_177100_().m_46597_(crimson, Blocks.f_50016_.m_49966_());
                helper.m_177100_().m_46597_(earth, Blocks.f_50016_.m_49966_());
            }
        });
    }

    /**
     * Placed-flame contact must give no damage, fire or Qi-fire burn when damage is canceled, when
     * the entity is invulnerable or fire-resistant, when it is a fire-immune blaze, or when it is
     * a creative or spectator player.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void protectedContactDoesNotIgniteApplyStatusOrBypassInvulnerability(GameTestHelper helper) {
        clear(helper);
        Cow target = target(helper);
        Blaze blaze = helper.m_177176_(EntityType.f_20551_, new BlockPos(5, 2, 4));
        blaze.m_21557_(true);
        blaze.m_20242_(true);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        try (User user = new User(helper)) {
            Consumer<LivingIncomingDamageEvent> protection =
                    event -> { if (event.getEntity() == target) event.setCanceled(true); };
            MinecraftForge.EVENT_BUS.addListener(protection);
            try {
                contact(helper, FlameKind.CRIMSON, pos, target);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protection);
            }
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && !target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                    "Canceled block damage cannot ignite or apply Qi-fire burn");

            // The canceled attempt still stamped the gate, so contact from a different flame
            // position right after must also do nothing.
            contact(helper, FlameKind.HEAVENLY, pos.m_122029_(), target);
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_(),
                    "Canceled attempts share the contact gate across other flame blocks");
            // The stamp is removed so that the invulnerable case below starts with an open gate.
            target.getPersistentData().m_128473_(CONTACT_STAMP);

            // An invulnerable target must be rejected before any attempt, which the test shows by
            // the stamp staying absent.
            target.m_20331_(true);
            contact(helper, FlameKind.HEAVENLY, pos, target);
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && !target.getPersistentData().m_128441_(CONTACT_STAMP),
                    "Invulnerable entities are rejected before a contact attempt");
            target.m_20331_(false);

            // Fire resistance lasts 200 ticks and stays on the cow. The stamp written by this
            // attempt does not matter, because the cow is not checked again.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, 200));
            contact(helper, FlameKind.HEAVENLY, pos, target);
            helper.m_246336_(target.m_21223_() == 200.0f && !target.m_6060_()
                            && !target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                    "Fire resistance rejects contact damage and all accepted-hit effects");

            float beforeBlaze = blaze.m_21223_();
            contact(helper, FlameKind.HEAVENLY, pos, blaze);
            helper.m_246336_(blaze.m_21223_() == beforeBlaze && !blaze.m_6060_()
                            && !blaze.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                    "Fire-immune mobs receive neither contact damage nor Qi-fire status");

            float playerHealth = user.player.m_21223_();
            user.player.m_143403_(GameType.CREATIVE);
            contact(helper, FlameKind.HEAVENLY, pos, user.player);
            user.player.m_143403_(GameType.SPECTATOR);
            contact(helper, FlameKind.HEAVENLY, pos, user.player);
            helper.m_246336_(user.player.m_21223_() == playerHealth && !user.player.m_6060_()
                            && !user.player.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                    "Creative and spectator players are excluded from placed-flame contact damage");
        } finally {
            target.m_146870_();
            blaze.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * With a 65-tick limit, each kind touches its own cow once. By tick 41 each cow must have seen
     * exactly three events of the recorded type, each equal to its kind's contact damage. A fresh
     * contact then must not add a hit.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 65)
    public static void leavingEveryFlameKeepsItsTierDamageWithoutVanillaStacking(GameTestHelper helper) {
        clear(helper);
        ArrayList<Cow> victims = new ArrayList<>();
        HashMap<UUID, List<Float>> amounts = new HashMap<>();
        Consumer<LivingIncomingDamageEvent> record =
                event -> {
                    // Only cows listed in amounts are recorded, and only for the one damage type
                    // checked here. Each recorded amount is forced to 1, so three accepted hits
                    // take a cow from 200 to exactly 197.
                    List<Float> hits = amounts.get(event.getEntity().m_20148_());
                    if (hits != null && event.getSource().m_276093_(DamageTypes.f_268631_)) {
                        hits.add(event.getAmount());
                        event.setAmount(1.0f);
                    }
                };
        MinecraftForge.EVENT_BUS.addListener(record);

        try {
            for (FlameKind kind : KINDS) {
                Cow victim = target(helper);
                victims.add(victim);
                amounts.put(victim.m_20148_(), new ArrayList<>());
                contact(helper, kind, helper.m_177449_(new BlockPos(3, 2, 3)), victim);
                helper.m_246336_(SpiritFlameBurnEffect.kind(victim) == kind,
                        "Burn retains its source kind for client sync: " + kind);
            }
        } catch (RuntimeException | Error e) {
            MinecraftForge.EVENT_BUS.unregister(record);
            victims.forEach(Entity::m_146870_);
            throw e;
        }

        helper.m_177306_(41L, () -> {
            try {
                for (int i = 0; i < KINDS.length; i++) {
                    Cow victimAt = victims.get(i);
                    List<Float> hits = amounts.get(victimAt.m_20148_());
                    // Three hits means the contact plus two later burn hits. Each must equal
                    // contactDamagePerSecond of the same kind, for example 35 each for EARTH.
                    helper.m_246336_(hits.size() == 3
                                    && hits.stream().allMatch(value ->
                                    value.floatValue() == KINDS[victims.indexOf(victimAt)]
                                            .contactDamagePerSecond()),
                            "Contact and both off-block burn ticks keep identical tier damage: "
                                    + KINDS[i] + " " + hits);
                    helper.m_246336_(victimAt.m_21223_() == 197.0f,
                            "No extra vanilla burning damage: " + KINDS[i] + " " + victimAt.m_21223_());
                    // A new contact at the victim's own position must not lower 197, so contact
                    // cannot add a hit while the burn is running.
                    contact(helper, KINDS[i], victimAt.m_20183_(), victimAt);
                    helper.m_246336_(victimAt.m_21223_() == 197.0f,
                            "Contact cannot double the ongoing burn tick");
                }
                helper.m_177412_();
            } finally {
                MinecraftForge.EVENT_BUS.unregister(record);
                victims.forEach(Entity::m_146870_);
            }
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void flameBurnSaveReloadRetainsKindDamageAndExtinguishes(GameTestHelper helper) {
        clear(helper);
        Cow victim = target(helper);
        // The copy is created from the type but never added to the level. It only receives the
        // victim's saved tag.
        Cow loaded = EntityType.f_20557_.m_20615_(helper.m_177100_());
        try {
            contact(helper, FlameKind.EARTH, victim.m_20183_(), victim);
            loaded.m_20258_(victim.m_20240_(new CompoundTag()));
            helper.m_246336_(SpiritFlameBurnEffect.kind(loaded) == FlameKind.EARTH
                            && loaded.m_6060_(),
                    "Saved burn retains synced type and fire duration");
            loaded.f_19802_ = 0;
            // Setting the stamp to 20 ticks ago makes the next burn update due.
            loaded.getPersistentData().m_128356_(CONTACT_STAMP, helper.m_177100_().m_46467_() - 20L);
            float before = loaded.m_21223_();
            // Drives one update of the burn effect instance by hand. When that call returns false
            // the effect is removed here, which stands in for a real entity tick.
            if (!loaded.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get()).m_19552_(loaded, () -> { })) {
                loaded.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
            }
            // 35 is EARTH's contact damage per second, so the reloaded burn keeps its kind's tier
            // damage.
            helper.m_246336_(loaded.m_21223_() == before - 35.0f,
                    "Reloaded off-block burn keeps Earth fire damage");
            loaded.f_19802_ = 0;
            float after = loaded.m_21223_();
            // After the hurt cooldown is cleared, a 1-point hit from this vanilla damage source
            // must leave health unchanged while the spirit burn is active.
            loaded.m_6469_(loaded.m_269291_().m_269549_(), 1.0f);
            helper.m_246336_(loaded.m_21223_() == after,
                    "Vanilla burn cannot add damage on top");
            // Extinguishing first means the next manual update must end the effect without dealing
            // damage.
            loaded.m_20095_();
            if (!loaded.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get()).m_19552_(loaded, () -> { })) {
                loaded.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
            }
            helper.m_246336_(!loaded.m_21023_(ModEffects.SPIRIT_FLAME_BURN.get())
                            && loaded.m_21223_() == after,
                    "Extinguishing immediately ends tier damage and source color");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            if (loaded != null) {
                loaded.m_146870_();
            }
        }
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lingeringFlameRespectsProtectionAndFireResistance(GameTestHelper helper) {
        clear(helper);
        Cow victim = target(helper);
        try {
            contact(helper, FlameKind.CRIMSON, victim.m_20183_(), victim);
            float before = victim.m_21223_();
            victim.f_19802_ = 0;
            // The gate is reopened so that the canceled burn update below is a real attempt, not a
            // gated skip.
            victim.getPersistentData().m_128356_(CONTACT_STAMP, helper.m_177100_().m_46467_() - 20L);
            Consumer<LivingIncomingDamageEvent> cancel =
                    event -> {
                        if (event.getEntity() == victim) event.setCanceled(true);
                    };
            MinecraftForge.EVENT_BUS.addListener(cancel);
            try {
                if (!victim.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get())
                        .m_19552_(victim, () -> { })) {
                    victim.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
                }
            } finally {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            helper.m_246336_(victim.m_21223_() == before, "Protection cancels continuing burn damage");

            // Fire resistance for 100 ticks, with the gate reopened again, so the next update must
            // end the burn effect instead of dealing damage.
            victim.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, 100));
            victim.getPersistentData().m_128356_(CONTACT_STAMP, helper.m_177100_().m_46467_() - 20L);
            if (!victim.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get()).m_19552_(victim, () -> { })) {
                victim.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
            }
            helper.m_246336_(!victim.m_21023_(ModEffects.SPIRIT_FLAME_BURN.get())
                            && victim.m_21223_() == before,
                    "Fire resistance ends the damaging burn");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
        }
    }

    /**
     * A full-charge THUNDER shot launched along x is stepped by hand for 15 ticks. Its speed must
     * never drop or exceed 1.81, and it must pass 1.7. A reload must then keep age, charge and
     * kind.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedProjectileAcceleratesAndRetainsAgeAfterReload(GameTestHelper helper) {
        try (User owner = new User(helper)) {
            FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.m_177100_());
            shot.m_5602_(owner.player);
            shot.setKind(FlameKind.THUNDER);
            shot.setCharge(1.0f);
            // Launched 25 blocks up in the test area at 0.5 blocks per tick along x.
            shot.m_146884_(helper.m_177227_(new Vec3(3.0, 25.0, 3.0)));
            shot.m_20334_(0.5, 0.0, 0.0);
            double speed = 0.0;
            for (int tick = 0; tick < 15; tick++) {
                // The age field is set to the loop counter before each manual tick, so
                // acceleration is checked at ages 0 to 14 regardless of when the entity was
                // created.
                shot.f_19797_ = tick;
                shot.m_8119_();
                double next = shot.m_20184_().m_82553_();
                // Speed must stay alive, non-decreasing and at most 1.81 on every step, so
                // acceleration rises smoothly to a capped top speed.
                helper.m_246336_(!shot.m_213877_() && next >= speed && next <= 1.81,
                        "Launch accelerates smoothly without exceeding maximum speed");
                speed = next;
            }
            helper.m_246336_(speed > 1.7, "Full speed reached after launch acceleration");
            FlameShotEntity reloaded = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.m_177100_());
            // The reload restores age along with charge and kind, so a reloaded shot resumes its
            // launch curve where it was and does not start again from age 0.
            reloaded.m_20258_(shot.m_20240_(new CompoundTag()));
            helper.m_246336_(reloaded.f_19797_ == shot.f_19797_ && reloaded.charge() == 1.0f
                            && reloaded.kind() == FlameKind.THUNDER,
                    "Reload preserves launch age, charge and elemental identity rather than restarting acceleration");
            shot.m_146870_();
            reloaded.m_146870_();
        }
        helper.m_177412_();
    }
}
