/*
 * Game tests that drive flame seeds, the flame vessel item, spirit flame entities and flame shot
 * projectiles inside a live test world. Each test builds a User fixture: a player subclass wired
 * to an embedded channel, standing two blocks in front of a shared target cell. The test then
 * arranges blocks, the held stack, game mode and Qi through ModAttachments before calling
 * FlameVesselItem helpers or the item's use callbacks. Each outcome is checked together with a
 * descriptive message. Spawned flames and shots are removed in finally blocks, and cooldowns are
 * cleared, so later checks in the same test count only their own entities. Charge tests must start
 * item use before any release or tick callback.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameVesselGameTests {
    /**
     * Player used by every fixture; it adds releaseAfter so tests can fake an arbitrary hold
     * length without waiting real ticks.
     */
    private static final class ChargingPlayer extends ServerPlayer {
        ChargingPlayer(GameTestHelper h) {
            // Each fixture gets a fresh random UUID under one fixed profile name, so players from
            // different tests have distinct identities.
            super(h.m_177100_().m_7654_(), h.m_177100_(), new GameProfile(
                    UUID.randomUUID(), "flame-vessel-test"));
        }

        // Simulates holding use for the given number of ticks, then releasing.
        void releaseAfter(int ticks) {
            // The stored counter is set to the held stack's value minus ticks, so the difference
            // between them equals the requested hold. With the 72000 figure the other tests pass
            // directly, ticks = 90 gives 71910, the same count the direct release calls use.
            f_20936_ = m_21211_().m_41779_() - ticks;
            m_21253_();
        }
    }

    /**
     * Per-test fixture holding the player and its channel; tests open it with try-with-resources
     * so close runs even when a check throws.
     */
    private static final class User implements AutoCloseable {
        final ChargingPlayer player;
        final EmbeddedChannel channel;

        User(GameTestHelper h) {
            // Resets every position in the box from (2,2,0) to (6,6,6), 5 × 5 × 7 = 175 cells, to
            // one block. Blocks left by an earlier test therefore cannot change placement, reach
            // or line-of-sight results.
            for (BlockPos pos : BlockPos.m_121940_(
                    new BlockPos(2, 2, 0), new BlockPos(6, 6, 6))) {
                h.m_177245_(pos, Blocks.f_50016_);
            }
            player = new ChargingPlayer(h);
            // Server-bound connection whose channel is an EmbeddedChannel, so nothing leaves the
            // process; the channel is kept so close can shut it.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener object is not stored anywhere; only its construction against this
            // player and connection matters here, and one of its methods is overridden with an
            // empty body.
            new ServerGamePacketListenerImpl(
                    player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                }
            };
            // Fixtures start in survival so seed use and shots are charged unless a test switches
            // modes explicitly.
            player.m_143403_(GameType.SURVIVAL);
            // The player stands at relative (3,2,1), two blocks in front of the (3,2,3) target
            // most tests use, which keeps flames within capture range. The wall test builds
            // between these two cells.
            player.m_146884_(Vec3.m_82539_(
                    h.m_177449_(new BlockPos(3, 2, 1))));
        }

        @Override
        public void close() {
            // Removes the player entity before closing the channel, so the fixture leaves no
            // player behind in the shared test level.
            player.m_146870_();
            channel.close();
        }
    }

    /**
     * Uses the main-hand stack on the given support block. The hit point is the support's centre
     * raised by 0.5 on Y with face UP, which puts it on the support's upper face pointing at the
     * target cell above. Callers pass the block beneath the target for this reason.
     */
    private static InteractionResult useHeldSeedOn(
            User user, BlockPos support) {
        return user.player.m_21205_().m_41661_(new UseOnContext(
                user.player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(
                        net.minecraft.world.phys.Vec3.m_82512_(support)
                                .m_82520_(0.0D, 0.5D, 0.0D),
                        Direction.UP, support, false)));
    }

    /**
     * For each of the eight seeds in turn: real survival use must spawn exactly one matching flame
     * and consume one seed. Capturing that flame into a vessel must remove it. The filled vessel
     * must keep kind, UUID and model index both in memory and after a save and load round trip.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void everyFlameSeedSpawnsCapturableEssenceAndSurvivesVesselSave(GameTestHelper h) {
        // seeds, kinds and expectedModelIndices are parallel arrays: entry i of each describes the
        // same flame, so reordering one without the others breaks every later check.
        Item[] seeds = {
                ModItems.CRIMSON_FLAME_SEED.get(),
                ModItems.EARTH_FLAME_SEED.get(),
                ModItems.WOOD_FLAME_HEART.get(),
                ModItems.SOLAR_FLAME_SEED.get(),
                ModItems.NETHER_FLAME_SEED.get(),
                ModItems.THUNDER_FLAME_SEED.get(),
                ModItems.DRAGON_FLAME_SEED.get(),
                ModItems.HEAVENLY_FLAME_SEED.get()};
        FlameKind[] kinds = {
                FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD,
                FlameKind.SOLAR, FlameKind.NETHER, FlameKind.THUNDER,
                FlameKind.DRAGON, FlameKind.HEAVENLY};
        // Expected filled-model indices run 1 to 8 in the same order as kinds; the catalog's ninth
        // entry is not among the kinds tested here.
        int[] expectedModelIndices = {1, 2, 3, 4, 5, 6, 7, 8};
        // Guards the catalog size, so adding a kind without extending these arrays fails here
        // rather than silently going untested.
        h.m_246336_(FlameKind.values().length == 9,
                "The stable catalog contains mortal fire and all eight captured flame kinds");
        // Collects every flame found during the loop so the finally block can remove them even if
        // a check fails midway.
        java.util.ArrayList<SpiritFlameEntity> spawned =
                new java.util.ArrayList<>();
        try (User user = new User(h)) {
            BlockPos target = h.m_177449_(new BlockPos(3, 2, 3));
            BlockPos support = target.m_7495_();
            h.m_177100_().m_46597_(
                    support, Blocks.f_50069_.m_49966_());
            // Box inflated by 0.4 on each side around the target cell, 1.8 blocks wide, so it
            // finds a flame spawned at the target without reaching neighbouring cells.
            AABB area = new AABB(target).m_82400_(0.4D);
            for (int i = 0; i < seeds.length; i++) {
                // Each iteration relies on the previous capture having removed its flame; a
                // leftover flame here means capture did not take the entity out of the world.
                h.m_246336_(h.m_177100_()
                                .m_45976_(SpiritFlameEntity.class, area)
                                .isEmpty(),
                        "Seed fixture has no existing flame before "
                                + kinds[i]);
                // A stack of two makes a single consumption visible as a count of 1, instead of an
                // emptied stack that could not be told apart from other failures.
                ItemStack seed = new ItemStack(seeds[i], 2);
                user.player.m_21008_(InteractionHand.MAIN_HAND, seed);
                InteractionResult result =
                        useHeldSeedOn(user, support);
                List<SpiritFlameEntity> flames = h.m_177100_()
                        .m_45976_(SpiritFlameEntity.class, area);
                spawned.addAll(flames);
                h.m_246336_(result.m_19077_()
                                && seed.m_41613_() == 1 && flames.size() == 1,
                        "Actual survival seed use spawns one essence and consumes one "
                                + kinds[i]);
                // Safe to take the first element only because the previous check required exactly
                // one flame in the area.
                SpiritFlameEntity flame = GameApi.getFirst(flames);
                // The entity UUID is recorded before capture so the vessel can be shown to carry
                // the original identity rather than a new one.
                UUID identity = flame.m_20148_();
                h.m_246336_(flame.kind() == kinds[i],
                        "Registered seed awakens its matching flame kind");
                ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
                // Capture works on the vessel currently in the main hand; the check demands both a
                // true result and that the source entity is now removed.
                h.m_246336_(FlameVesselItem.capture(user.player, vessel, flame)
                                && flame.m_213877_(),
                        "Seed essence can be captured into a held vessel");
                h.m_246336_(FlameVesselItem.flame(vessel) == kinds[i]
                                && identity.equals(
                                        FlameVesselItem.identity(vessel))
                                && FlameVesselItem.flame(vessel).modelIndex()
                                == expectedModelIndices[i],
                        "Capture transfers kind, original UUID, and explicit filled model index");
                // Round trip through a CompoundTag and PersistenceCompat.parseOptional, the same
                // path a saved inventory would take.
                CompoundTag saved = vessel.m_41739_(new CompoundTag());
                ItemStack loaded = PersistenceCompat.parseOptional(saved);
                h.m_246336_(FlameVesselItem.flame(loaded) == kinds[i]
                                && identity.equals(
                                        FlameVesselItem.identity(loaded))
                                && FlameVesselItem.flame(loaded)
                                        .modelIndex()
                                == expectedModelIndices[i],
                        "Serialized vessel keeps seed kind, UUID, and explicit model index");
            }
        } finally {
            // Removes every flame seen in the loop, including ones a failed check left alive.
            spawned.forEach(Entity::m_146870_);
        }
        h.m_177412_();
    }

    /**
     * Covers the cases where seed use must not consume the stack: creative use, a second use onto
     * an already occupied target, a solid block in the target cell, and adventure mode. Each case
     * keeps the two-seed stack unchanged.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void flameSeedsKeepCreativeStacksAndRejectOccupiedOrProtectedTargets(
            GameTestHelper h) {
        // Target and search box are declared outside the try so the finally block can clean the
        // same cell even after an early failure.
        BlockPos target = h.m_177449_(new BlockPos(3, 2, 3));
        AABB area = new AABB(target).m_82400_(0.4D);
        try (User user = new User(h)) {
            BlockPos support = target.m_7495_();
            h.m_177100_().m_46597_(
                    support, Blocks.f_50069_.m_49966_());
            ItemStack seed = new ItemStack(
                    ModItems.THUNDER_FLAME_SEED.get(), 2);
            user.player.m_21008_(InteractionHand.MAIN_HAND, seed);
            // Creative is set after the stack is placed in hand; the count must stay 2 while a
            // Thunder flame still spawns.
            user.player.m_143403_(GameType.CREATIVE);
            InteractionResult result = useHeldSeedOn(user, support);
            List<SpiritFlameEntity> flames = h.m_177100_()
                    .m_45976_(SpiritFlameEntity.class, area);
            h.m_246336_(result.m_19077_() && seed.m_41613_() == 2
                            && flames.size() == 1
                            && GameApi.getFirst(flames).kind()
                                    == FlameKind.THUNDER,
                    "Creative seed use spawns matching essence without consuming the seed");
            SpiritFlameEntity flame = GameApi.getFirst(flames);
            // A second use onto the same support must return FAIL, keep the stack at 2 and leave
            // the first flame alive as the only one in the box.
            h.m_246336_(useHeldSeedOn(user, support)
                            == InteractionResult.FAIL
                            && seed.m_41613_() == 2 && flame.m_6084_()
                            && h.m_177100_()
                                    .m_45976_(SpiritFlameEntity.class, area)
                                    .size() == 1,
                    "An existing essence prevents duplicate placement and preserves stack and source");
            // The creative flame is removed and survival restored, so the next two checks would
            // consume a seed if placement wrongly succeeded.
            flame.m_146870_();
            user.player.m_143403_(GameType.SURVIVAL);
            // Filling the target cell itself with a block makes the placement spot solid while the
            // support below is unchanged.
            h.m_177100_().m_46597_(
                    target, Blocks.f_50069_.m_49966_());
            h.m_246336_(useHeldSeedOn(user, support)
                            == InteractionResult.FAIL
                            && seed.m_41613_() == 2 && h.m_177100_()
                                    .m_45976_(SpiritFlameEntity.class, area)
                                    .isEmpty(),
                    "Solid targets reject seed placement without consumption or an essence");
            // The target is restored before switching to adventure, so the only remaining reason
            // to refuse is the game mode. The check also requires the player's build ability flag
            // to be false in adventure.
            h.m_177100_().m_46597_(
                    target, Blocks.f_50016_.m_49966_());
            user.player.m_143403_(GameType.ADVENTURE);
            h.m_246336_(!user.player.m_150110_().f_35938_
                            && !useHeldSeedOn(user, support).m_19077_()
                            && seed.m_41613_() == 2
                            && h.m_177100_()
                                    .m_45976_(SpiritFlameEntity.class, area)
                                    .isEmpty(),
                    "Adventure build protection preserves seed stack and entity count");
        } finally {
            // Cleanup removes any flames in the box and resets the target cell, whichever check
            // failed.
            h.m_177100_()
                    .m_45976_(SpiritFlameEntity.class, area)
                    .forEach(Entity::m_146870_);
            h.m_177100_().m_46597_(
                    target, Blocks.f_50016_.m_49966_());
        }
        h.m_177412_();
    }

    /**
     * Spawns each special flame directly, captures it and round-trips the vessel through save and
     * load. Two ticks later it releases each saved vessel and checks the entity under its original
     * UUID. It then round-trips the entity itself and confirms a second release of the same vessel
     * does nothing.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 40)
    public static void everyFlameTransfersIdentityWithoutDuplicationAndSurvivesSave(GameTestHelper h) {
        // The fixture is not in try-with-resources, because it must survive past this method until
        // the scheduled callback runs. The catch closes it on failure and the callback's try
        // closes it otherwise.
        User user = new User(h);
        java.util.ArrayList<ItemStack> vessels = new java.util.ArrayList<>();
        java.util.ArrayList<UUID> identities = new java.util.ArrayList<>();
        try {
            int i = 0;
            // Only kinds reporting special() are exercised; i advances only for those, so each
            // spawn is offset 0.15 blocks further on X (0, 0.15, 0.30, …) and flames do not
            // overlap.
            for (FlameKind kind : FlameKind.values()) {
                if (kind.special()) {
                    ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                    user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
                    Vec3 pos = Vec3.m_82539_(h.m_177449_(new BlockPos(3, 2, 3)))
                            .m_82520_(i++ * 0.15D, 0.1D, 0.0D);
                    SpiritFlameEntity flame = SpiritFlameEntity.spawn(h.m_177100_(), pos, kind);
                    // A damage amount of 100000 is applied, and the call must report that the
                    // flame was not hurt.
                    h.m_246336_(flame != null && !flame.m_6469_(
                            h.m_177100_().m_269111_().m_269425_(), 100000.0F),
                            "Special flame cannot be killed by damage");
                    UUID id = flame.m_20148_();
                    h.m_246336_(FlameVesselItem.capture(user.player, vessel, flame),
                            "Empty held vessel captures " + kind);
                    h.m_246336_(flame.m_213877_()
                                    && FlameVesselItem.flame(vessel) == kind
                                    && id.equals(FlameVesselItem.identity(vessel)),
                            "Capture atomically transfers kind and original UUID");
                    // Only the deserialized copies are kept in vessels, so the release phase
                    // exercises stacks that went through saving.
                    ItemStack loaded = PersistenceCompat.parseOptional(
                            vessel.m_41739_(new CompoundTag()));
                    h.m_246336_(FlameVesselItem.flame(loaded) == kind
                                    && id.equals(FlameVesselItem.identity(loaded)),
                            "Vessel survives item serialization");
                    // vessels and identities are filled in step, so index k in one matches index k
                    // in the other in the release phase.
                    vessels.add(loaded);
                    identities.add(id);
                }
            }
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
        // Release runs two ticks later, so the captured entities, already removed at capture, are
        // gone from the world before their UUIDs are reused.
        h.m_177306_(2L, () -> {
            // Binding the same User to a try-with-resources variable closes it when the callback
            // ends, whether it succeeds or throws.
            try (User scopedUser = user) {
                for (int index = 0; index < vessels.size(); index++) {
                    ItemStack vessel = vessels.get(index);
                    FlameKind kind = FlameVesselItem.flame(vessel);
                    user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
                    // Release points sit one block further along Z, at (3,2,4), each offset 0.15
                    // on X like the capture spawns.
                    Vec3 pos = Vec3.m_82539_(h.m_177449_(new BlockPos(3, 2, 4)))
                            .m_82520_(index * 0.15D, 0.1D, 0.0D);
                    // Release must both succeed and leave the vessel reading as empty; the message
                    // requires emptying only once the entity exists.
                    h.m_246336_(FlameVesselItem.release(user.player,
                                            vessel, pos)
                                    && FlameVesselItem.flame(vessel) == null,
                            "Release empties vessel only after entity spawn succeeds");
                    // The released entity is looked up by the UUID recorded at capture, which
                    // proves release reuses the original identity.
                    Entity entity = h.m_177100_().m_8791_(identities.get(index));
                    h.m_246336_(entity instanceof SpiritFlameEntity flame
                                    && flame.kind() == kind,
                            "Released essence keeps original UUID and kind");
                    // Saves the live entity and loads the tag into a freshly constructed
                    // SpiritFlameEntity; kind and UUID must match the original.
                    CompoundTag saved = entity.m_20240_(new CompoundTag());
                    SpiritFlameEntity loaded = new SpiritFlameEntity(
                            ModEntities.SPIRIT_FLAME.get(), h.m_177100_());
                    loaded.m_20258_(saved);
                    h.m_246336_(loaded.kind() == kind
                                    && loaded.m_20148_().equals(entity.m_20148_()),
                            "Entity state survives server-save serialization");
                    // The vessel is already empty, so a second release must return false and spawn
                    // nothing.
                    h.m_246336_(!FlameVesselItem.release(user.player, vessel, pos),
                            "Repeated release cannot duplicate essence");
                    entity.m_146870_();
                }
                h.m_177412_();
            }
        });
    }

    /**
     * One flame and one vessel are reused across five rejection cases: a vessel not in hand, a
     * full vessel, a spectator, a flame moved away, and a wall in the sight line. Every case must
     * leave the flame alive and the vessel empty.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void captureRejectsFullUnheldRemoteBlockedAndSpectatorVessels(GameTestHelper h) {
        try (User user = new User(h)) {
            ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
            Vec3 pos = Vec3.m_82539_(h.m_177449_(new BlockPos(3, 2, 3)))
                    .m_82520_(0.0D, 0.1D, 0.0D);
            SpiritFlameEntity flame = SpiritFlameEntity.spawn(h.m_177100_(), pos, FlameKind.CRIMSON);
            // The vessel exists only as a local stack here, not in the player's hand, so capture
            // must refuse it.
            h.m_246336_(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Unheld vessel cannot capture from inventory or forged packets");

            user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
            // Filling with SOLAR makes the held vessel full; the capture must fail and the Crimson
            // flame must survive. fill(vessel, null, null) then empties it again for the remaining
            // cases.
            FlameVesselItem.fill(vessel, FlameKind.SOLAR, UUID.randomUUID());
            h.m_246336_(!FlameVesselItem.capture(user.player, vessel, flame) && flame.m_6084_(),
                    "Full vessel cannot overwrite or destroy essence");
            FlameVesselItem.fill(vessel, null, null);

            // Spectator mode is set only around this one capture, then survival is restored so
            // later rejections come from their own cause.
            user.player.m_143403_(GameType.SPECTATOR);
            h.m_246336_(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Spectators cannot capture");
            user.player.m_143403_(GameType.SURVIVAL);

            // The flame is moved 10 blocks along Z for the remote check and moved back to pos
            // afterwards.
            flame.m_146884_(pos.m_82520_(0.0D, 0.0D, 10.0D));
            h.m_246336_(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Remote capture rejected");
            flame.m_146884_(pos);

            // Blocks at (3,3,2) and the cell below it, (3,2,2), sit between the player at (3,2,1)
            // and the flame at (3,2,3) at both heights, closing the sight line.
            BlockPos wall = h.m_177449_(new BlockPos(3, 3, 2));
            h.m_177100_().m_46597_(wall, Blocks.f_50069_.m_49966_());
            h.m_177100_().m_46597_(
                    wall.m_7495_(), Blocks.f_50069_.m_49966_());
            h.m_246336_(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Flames cannot be captured through solid walls");
            // Final check that none of the rejected attempts wrote into the vessel or removed the
            // flame.
            h.m_246336_(FlameVesselItem.flame(vessel) == null && flame.m_6084_(),
                    "Rejected captures preserve source and empty vessel");
            flame.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * For each kind: one Qi short must do nothing, the exact cost must fire once and spend it all,
     * and the cooldown must block an affordable repeat. Creative must fire with zero Qi yet still
     * obey the cooldown. The vessel's custom data must never change.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void shotsSpendQiOnceKeepEssenceAndRespectCooldown(GameTestHelper h) {
        try (User user = new User(h)) {
            FlameKind[] kinds = {
                    FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD,
                    FlameKind.SOLAR, FlameKind.NETHER, FlameKind.THUNDER,
                    FlameKind.DRAGON, FlameKind.HEAVENLY};
            // Expected costs per kind, in the same order as kinds. The assertion message ties them
            // to ten percent of a grade's base maximum Qi, so 50 corresponds to a base of 500.
            int[] costs = {50, 150, 300, 500, 800, 1500, 2500, 4000};
            // Counts only this player's shots within 8 blocks of its bounding box, so projectiles
            // from anything else do not affect the counts.
            Supplier<List<FlameShotEntity>> ownShots = () -> h.m_177100_()
                    .m_45976_(FlameShotEntity.class,
                            user.player.m_20191_().m_82400_(8.0D))
                    .stream()
                    .filter(shot -> shot.m_19749_() == user.player)
                    .toList();
            try {
                for (int i = 0; i < kinds.length; i++) {
                    FlameKind kind = kinds[i];
                    int cost = costs[i];
                    h.m_246336_(FlameVesselItem.shotCost(kind) == cost,
                            "Shot cost is ten percent of its flame grade's base maximum Qi: " + kind);
                    ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                    UUID id = UUID.randomUUID();
                    FlameVesselItem.fill(vessel, kind, id);
                    // Snapshot of the vessel's custom data after filling; every later branch
                    // compares against it to prove shooting never spends or rewrites the essence.
                    CompoundTag savedData = StackData.get(
                            vessel, DataComponents.CUSTOM_DATA).copyTag();
                    user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
                    user.player.m_143403_(GameType.SURVIVAL);
                    // Cooldown is cleared at the start of each kind because the previous kind's
                    // creative shot left one running.
                    user.player.m_36335_().m_41527_(vessel.m_41720_());
                    // Qi is set to cost - 1, for example 49 for Crimson, the largest amount that
                    // must still be refused.
                    ModAttachments.setData(
                            user.player,
                            ModAttachments.getData(user.player).withQi(cost - 1));

                    h.m_246336_(!FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi()
                                    == cost - 1
                                    && ownShots.get().isEmpty()
                                    && !user.player.m_36335_()
                                            .m_41519_(vessel.m_41720_())
                                    && savedData.equals(StackData.get(
                                            vessel, DataComponents.CUSTOM_DATA)
                                            .copyTag()),
                            "One Qi below the cost preserves Qi, vessel data and cooldown without spawning: "
                                    + kind);

                    ModAttachments.setData(
                            user.player,
                            ModAttachments.getData(user.player).withQi(cost));
                    // With Qi exactly equal to cost, the shot must succeed and leave Qi at 0,
                    // which shows the cost was charged once and not twice.
                    h.m_246336_(FlameVesselItem.shoot(user.player, vessel),
                            "The exact Qi budget fires a real projectile: "
                                    + kind);
                    List<FlameShotEntity> shots = ownShots.get();
                    h.m_246336_(ModAttachments.getData(user.player).qi() == 0
                                    && shots.size() == 1
                                    && GameApi.getFirst(shots).kind() == kind
                                    && user.player.m_36335_()
                                            .m_41519_(vessel.m_41720_())
                                    && FlameVesselItem.flame(vessel) == kind
                                    && id.equals(
                                            FlameVesselItem.identity(vessel))
                                    && savedData.equals(StackData.get(
                                            vessel, DataComponents.CUSTOM_DATA)
                                            .copyTag()),
                            "One successful shot spends the exact cost once and keeps the original essence: "
                                    + kind);

                    // Qi is refilled to the full cost so the only thing stopping the next shot is
                    // the cooldown started by the successful one.
                    ModAttachments.setData(
                            user.player,
                            ModAttachments.getData(user.player).withQi(cost));
                    h.m_246336_(!FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi()
                                    == cost
                                    && ownShots.get().size() == 1
                                    && savedData.equals(StackData.get(
                                            vessel, DataComponents.CUSTOM_DATA)
                                            .copyTag()),
                            "Cooldown blocks a second affordable shot without charging Qi or spawning: "
                                    + kind);

                    // Cooldown cleared and Qi set to 0 in creative: the shot must still fire,
                    // giving two own shots of the same kind, with Qi left at 0.
                    user.player.m_36335_().m_41527_(vessel.m_41720_());
                    user.player.m_143403_(GameType.CREATIVE);
                    ModAttachments.setData(
                            user.player, ModAttachments.getData(user.player).withQi(0));
                    h.m_246336_(
                            FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi() == 0
                                    && ownShots.get().size() == 2
                                    && ownShots.get().stream().allMatch(
                                            shot -> shot.kind() == kind)
                                    && savedData.equals(StackData.get(
                                            vessel, DataComponents.CUSTOM_DATA)
                                            .copyTag()),
                            "Creative mode fires the matching flame without Qi or essence consumption: "
                                    + kind);
                    // The cooldown started by the creative shot must block an immediate second
                    // creative shot.
                    h.m_246336_(!FlameVesselItem.shoot(user.player, vessel)
                                    && ownShots.get().size() == 2
                                    && ModAttachments.getData(user.player).qi() == 0,
                            "Creative shots also respect the shared cooldown: "
                                    + kind);
                    // Shots are removed at the end of each kind so the counts of 1 and 2 above
                    // start from zero for the next kind.
                    ownShots.get().forEach(Entity::m_146870_);
                }
            } finally {
                // Also clears the vessel cooldown so nothing carries into later tests on this
                // level.
                ownShots.get().forEach(Entity::m_146870_);
                user.player.m_36335_().m_41527_(ModItems.FLAME_VESSEL.get());
            }
        }
        h.m_177412_();
    }


    /**
     * For every special kind and each hold length, starting use from the off hand must keep Qi and
     * fire nothing. Release after the given ticks must fire one shot whose power multiplier
     * matches the hold and spend exactly the scaled cost.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void vesselChargesUntilReleaseAndCapsPowerForEveryFlame(GameTestHelper h) {
        try (User user = new User(h)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            for (FlameKind kind : FlameKind.values()) {
                if (!kind.special()) {
                    continue;
                }
                ItemStack vessel = new ItemStack(item);
                UUID id = UUID.randomUUID();
                FlameVesselItem.fill(vessel, kind, id);
                user.player.m_21008_(InteractionHand.OFF_HAND, vessel);
                // Hold lengths map to multipliers: 0 and 4 ticks give 1, 47 gives 2, 90 and 100
                // give 3, so holding past 90 adds nothing. For Crimson at 47 ticks the cost is 50
                // × 2 = 100.
                for (int ticks : new int[] {0, 4, 47, 90, 100}) {
                    int expectedMultiplier = ticks <= 4 ? 1
                            : ticks == 47 ? 2 : 3;
                    // Qi is set to exactly the scaled cost so a correct release must bring it to
                    // 0; any extra or missing charge shows up there.
                    int cost = FlameVesselItem.shotCost(kind)
                            * expectedMultiplier;
                    user.player.m_36335_().m_41527_(item);
                    ModAttachments.setData(user.player,
                            ModAttachments.getData(user.player).withQi(cost));
                    // Starting the charge must succeed, put the player into item use and leave Qi
                    // untouched, because payment happens only at release.
                    h.m_246336_(item.m_7203_(h.m_177100_(), user.player,
                                            InteractionHand.OFF_HAND)
                                    .m_19089_().m_19077_()
                                    && user.player.m_6117_() && ModAttachments
                                    .getData(user.player).qi() == cost,
                            "Starting offhand charge retains Qi and starts item use: " + kind);
                    h.m_246336_(h.m_177100_().m_6443_(FlameShotEntity.class,
                                    user.player.m_20191_().m_82400_(8.0D),
                                    shot -> shot.m_19749_()
                                            == user.player).isEmpty(),
                            "Holding use does not fire early");
                    // releaseAfter fakes the hold length and then triggers release in one call.
                    user.player.releaseAfter(ticks);
                    List<FlameShotEntity> shots = h.m_177100_().m_6443_(
                            FlameShotEntity.class,
                            user.player.m_20191_().m_82400_(8.0D),
                            shot -> shot.m_19749_() == user.player);
                    try {
                        h.m_246336_(shots.size() == 1
                                        && GameApi.getFirst(shots).kind() == kind
                                        && GameApi.getFirst(shots).powerMultiplier() == expectedMultiplier
                                        && ModAttachments.getData(
                                                user.player).qi() == 0
                                        && !user.player.m_6117_()
                                        && user.player.m_36335_().m_41519_(item)
                                        && id.equals(FlameVesselItem.identity(vessel)),
                                "Release fires exactly one scaled shot, charges once and retains essence: "
                                        + kind + "/" + ticks);
                        // A second release call with no active use must not add another shot.
                        user.player.m_21253_();
                        h.m_246336_(h.m_177100_().m_6443_(FlameShotEntity.class,
                                        user.player.m_20191_().m_82400_(8.0D),
                                        shot -> shot.m_19749_()
                                                == user.player).size() == 1,
                                "Repeated release cannot duplicate a shot");
                    } finally {
                        shots.forEach(Entity::m_146870_);
                    }
                }
            }
        }
        h.m_177412_();
    }

    /**
     * Starts a full Crimson charge with 150 Qi, then breaks one precondition per scenario before
     * release. The scenarios are: Qi dropped to 149, the held stack replaced by a copy, the vessel
     * emptied, spectator mode, a float value set to zero, and one more player call. Each release
     * must spend nothing, start no cooldown and create no shot. The last block checks that
     * creative still fires a full shot with zero Qi.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargedVesselRechecksQiHeldStackAndLivingStateAtRelease(GameTestHelper h) {
        try (User user = new User(h)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            for (int scenario = 0; scenario < 6; scenario++) {
                ItemStack vessel = new ItemStack(item);
                FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
                user.player.m_143403_(GameType.SURVIVAL);
                // Each scenario resets game mode, this value, the held vessel, cooldown and Qi, so
                // one scenario's change does not leak into the next.
                user.player.m_21153_(user.player.m_21233_());
                user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
                user.player.m_36335_().m_41527_(item);
                // 150 is the Crimson cost of 50 times the multiplier of 3 reached at 90 ticks, so
                // scenario 0's 149 is exactly one short.
                ModAttachments.setData(user.player,
                        ModAttachments.getData(user.player).withQi(150));
                item.m_7203_(h.m_177100_(), user.player, InteractionHand.MAIN_HAND);
                switch (scenario) {
                    case 0 -> ModAttachments.setData(user.player,
                            ModAttachments.getData(user.player).withQi(149));
                    case 1 -> user.player.m_21008_(
                            InteractionHand.MAIN_HAND, vessel.m_41777_());
                    case 2 -> FlameVesselItem.fill(vessel, null, null);
                    case 3 -> user.player.m_143403_(GameType.SPECTATOR);
                    case 4 -> user.player.m_21153_(0.0F);
                    case 5 -> user.player.m_5810_();
                }
                // Qi is read after the scenario change, so the check compares against the value
                // each scenario set, e.g. 149 for scenario 0.
                int before = ModAttachments.getData(user.player).qi();
                // Some scenarios may already have ended item use. In that case the release
                // callback is called directly with 71910, which is 72000 - 90 and the same 90-tick
                // hold releaseAfter(90) produces.
                if (user.player.m_6117_()) {
                    user.player.releaseAfter(90);
                } else {
                    item.m_5551_(vessel, h.m_177100_(), user.player, 71910);
                }
                h.m_246336_(ModAttachments.getData(user.player).qi() == before
                                && !user.player.m_36335_().m_41519_(item)
                                && h.m_177100_().m_6443_(FlameShotEntity.class,
                                user.player.m_20191_().m_82400_(8.0D),
                                shot -> shot.m_19749_() == user.player).isEmpty(),
                        "Invalid or unaffordable release spends nothing and creates no projectile: "
                                + scenario);
            }
            // Value restored and creative set before the final check, so Qi 0 is the only obstacle
            // left.
            user.player.m_21153_(user.player.m_21233_());
            user.player.m_143403_(GameType.CREATIVE);
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
            ModAttachments.setData(user.player,
                    ModAttachments.getData(user.player).withQi(0));
            item.m_7203_(h.m_177100_(), user.player, InteractionHand.MAIN_HAND);
            user.player.releaseAfter(90);
            List<FlameShotEntity> shots = h.m_177100_().m_6443_(
                    FlameShotEntity.class,
                    user.player.m_20191_().m_82400_(8.0D),
                    shot -> shot.m_19749_() == user.player);
            try {
                // A 90-tick creative release must produce one shot with charge exactly 1.0 and
                // leave Qi at 0.
                h.m_246336_(shots.size() == 1
                                && GameApi.getFirst(shots).charge() == 1.0F
                                && ModAttachments.getData(user.player).qi() == 0,
                        "Creative charging keeps the Qi exemption");
            } finally {
                shots.forEach(Entity::m_146870_);
            }
        }
        h.m_177412_();
    }

    /**
     * A Wood flame shot owned by the fixture player tries to place fire above a support block. A
     * temporary event listener cancelling that placement must roll it back. Without the listener
     * it must succeed, then refuse the occupied cell and a cell the player may not build in. The
     * shot's kind must survive a save and load round trip.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void flarePlacesMatchingFireAndProtectionCanCancel(GameTestHelper h) {
        try (User user = new User(h)) {
            FlameShotEntity shot = new FlameShotEntity(
                    ModEntities.FLAME_SHOT.get(), h.m_177100_());
            shot.m_5602_(user.player);
            shot.setKind(FlameKind.WOOD);
            BlockPos support = h.m_177449_(new BlockPos(3, 2, 4));
            h.m_177100_().m_46597_(
                    support, Blocks.f_50069_.m_49966_());
            BlockPos pos = support.m_7494_();
            // Cancels only placements by this player at this exact position, so unrelated
            // placement events elsewhere are left alone.
            Consumer<BlockEvent.EntityPlaceEvent> protection = event -> {
                if (event.getEntity() == user.player
                        && event.getPos().equals(pos)) {
                    event.setCanceled(true);
                }
            };
            // Registered only around the first call and unregistered in finally, so the
            // cancellation cannot affect the next checks or other tests.
            MinecraftForge.EVENT_BUS.addListener(protection);
            try {
                // After a cancelled placement the cell must read empty again, not keep a fire
                // block.
                h.m_246336_(!shot.placeFire(pos, Direction.UP)
                                && h.m_177100_().m_8055_(pos).m_60795_(),
                        "Cancelled placement rolls back projectile fire");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(protection);
            }
            // With the listener gone the same call must succeed and place the block FlameKind.WOOD
            // reports as its own.
            h.m_246336_(shot.placeFire(pos, Direction.UP)
                            && h.m_177100_().m_8055_(pos).m_60713_(
                                    FlameKind.WOOD.block()),
                    "Flare creates vessel's actual forge fire");
            // The cell now holds the fire just placed, so placement there must fail.
            h.m_246336_(!shot.placeFire(pos, Direction.UP),
                    "Flare cannot overwrite occupied blocks");

            // Sets the same ability flag the adventure check in the seed test requires to be
            // false, then targets the neighbouring cell on a fresh support so occupancy is not the
            // reason for refusal.
            user.player.m_150110_().f_35938_ = false;
            BlockPos other = pos.m_122029_();
            h.m_177100_().m_46597_(
                    other.m_7495_(), Blocks.f_50069_.m_49966_());
            h.m_246336_(!shot.placeFire(other, Direction.UP),
                    "Adventure/build protection prevents fire");

            CompoundTag tag = shot.m_20240_(new CompoundTag());
            FlameShotEntity loaded = new FlameShotEntity(
                    ModEntities.FLAME_SHOT.get(), h.m_177100_());
            loaded.m_20258_(tag);
            h.m_246336_(loaded.kind() == FlameKind.WOOD,
                    "Projectile saves its flame kind");
        }
        h.m_177412_();
    }

    /**
     * Checks that a 3 × 3 grid with items at the top centre, the middle left and right, and the
     * bottom centre matches the flame_vessel recipe, giving one empty vessel with a maximum stack
     * size of 1. It then checks that an unknown kind ID in stack data reads as no flame, and that
     * emptying keeps unrelated custom-data keys.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void survivalVesselRecipeAndInvalidDataStaySafe(GameTestHelper h) {
        CraftingContainer input = craftingInput(3, 3, List.of(
                ItemStack.f_41583_, new ItemStack(Items.f_151052_), ItemStack.f_41583_,
                new ItemStack(Items.f_41904_), ItemStack.f_41583_, new ItemStack(Items.f_41904_),
                ItemStack.f_41583_, new ItemStack(Items.f_41904_), ItemStack.f_41583_));
        // orElseThrow ends the test with an exception if no crafting recipe matches the grid.
        CraftingRecipe recipe = h.m_177100_().m_7465_()
                .m_44015_(RecipeType.f_44107_, input, h.m_177100_())
                .orElseThrow();
        ItemStack vessel = recipe.m_5874_(
                input, GameApi.registryAccess(h.m_177100_()));
        h.m_246336_(recipe.m_6423_().equals(new ResourceLocation("immortal_cultivation_mod", "flame_vessel"))
                        && vessel.m_150930_(ModItems.FLAME_VESSEL.get())
                        && vessel.m_41741_() == 1
                        && FlameVesselItem.flame(vessel) == null,
                "Survival recipe creates one empty nonstacking vessel");

        // Builds data with an unrecognised kind string under the vessel's own key, plus an
        // unrelated top-level entry that must outlive filling and emptying.
        CompoundTag tag = new CompoundTag();
        CompoundTag unknown = new CompoundTag();
        unknown.m_128359_("kind", "missing_fire");
        tag.m_128365_("immortal_cultivation_mod.flame_vessel", unknown);
        tag.m_128359_("unrelated", "preserved");
        StackData.set(vessel, DataComponents.CUSTOM_DATA,
                CustomData.of(tag));
        h.m_246336_(FlameVesselItem.flame(vessel) == null,
                "Unknown flame IDs cannot activate arbitrary fire");
        // Fill then empty; the emptied vessel must still carry the unrelated key with its original
        // value.
        FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
        FlameVesselItem.fill(vessel, null, null);
        h.m_246336_(StackData.get(vessel, DataComponents.CUSTOM_DATA)
                        .copyTag().m_128461_("unrelated").equals("preserved"),
                "Release preserves unrelated item metadata");
        h.m_177412_();
    }


    /**
     * With 300 Qi, enough for two full Crimson shots of 150, a charge is ticked through the last
     * counts. Tick 71911 (89 ticks held) must not launch yet; tick 71910 (90 held) must launch one
     * full-charge shot. The extra tick and the explicit release must not add another, leaving 150
     * Qi.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void fullChargeAutoLaunchesOnceAfterCoreExposure(
            GameTestHelper h) {
        try (User user = new User(h)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
            ModAttachments.setData(user.player,
                    ModAttachments.getData(user.player).withQi(300));
            item.m_7203_(h.m_177100_(), user.player, InteractionHand.MAIN_HAND);
            // 71911 = 72000 - 89, one tick short of the full 90-tick charge, so the player must
            // still be in use with no shot yet.
            item.m_5929_(h.m_177100_(), user.player, vessel, 71911);
            h.m_246336_(user.player.m_6117_() && h.m_177100_().m_6443_(
                            FlameShotEntity.class, user.player.m_20191_().m_82400_(8.0D),
                            shot -> shot.m_19749_() == user.player).isEmpty(),
                    "Final core exposure happens before launch");
            // 71910 reaches the full 90 ticks, and 71909 plus the release call afterwards must not
            // produce a second shot or a second payment.
            item.m_5929_(h.m_177100_(), user.player, vessel, 71910);
            item.m_5929_(h.m_177100_(), user.player, vessel, 71909);
            user.player.m_21253_();
            List<FlameShotEntity> shots = h.m_177100_().m_6443_(
                    FlameShotEntity.class, user.player.m_20191_().m_82400_(8.0D),
                    shot -> shot.m_19749_() == user.player);
            try {
                h.m_246336_(shots.size() == 1
                                && GameApi.getFirst(shots).charge() == 1.0F
                                && !user.player.m_6117_()
                                && ModAttachments.getData(user.player).qi() == 150,
                        "Full 4.5-second charge fires and pays once; subsequent use/release cannot duplicate it");
                // Initial speed must be below 0.6, so the charged shot launches slowly.
                h.m_246336_(GameApi.getFirst(shots).m_20184_().m_82553_() < 0.6D,
                        "Charged projectile launches slowly before acceleration");
            } finally {
                shots.forEach(Entity::m_146870_);
            }
        }
        h.m_177412_();
    }

    /**
     * Pure checks of chargeEffectsReady for every special kind. Holds of 0 to 5 ticks never show
     * effects, even in creative with Integer.MAX_VALUE Qi. From 6 ticks on, effects need Qi at
     * least equal to the cost for the current charge fraction, while creative shows them with 0
     * Qi.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void chargeEffectsWaitSixTicksAndRequireCurrentShotQi(GameTestHelper h) {
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) {
                continue;
            }
            for (int held = 0; held < 6; held++) {
                h.m_246336_(!FlameVesselItem.chargeEffectsReady(
                                kind, held, Integer.MAX_VALUE, true),
                        "Even creative charges show no effects before 0.3 seconds");
            }
            // Sample holds cover the 6-tick threshold, the midpoint 47, one tick before full (89)
            // and full charge (90).
            for (int held : new int[] {6, 47, 89, 90}) {
                // Cost comes from the same chargeFraction and chargedShotCost the item uses, so
                // the cost boundary is tested exactly: cost passes and cost - 1 fails.
                int cost = FlameVesselItem.chargedShotCost(
                        kind, FlameVesselItem.chargeFraction(held));
                h.m_246336_(
                        FlameVesselItem.chargeEffectsReady(kind, held, cost, false)
                                && !FlameVesselItem.chargeEffectsReady(
                                        kind, held, cost - 1, false)
                                && FlameVesselItem.chargeEffectsReady(
                                        kind, held, 0, true),
                        "VFX use current charge cost for every flame; creative keeps its Qi exemption");
            }
        }
        h.m_177412_();
    }

    /**
     * For holds of 6, 47 and 90 ticks: start a Crimson charge with 150 Qi, then drop Qi to one
     * below the cost for that hold. One tick callback must end item use, and a late release at the
     * same count must spend nothing, start no cooldown and fire nothing.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void unaffordableChargeStopsBeforeEffectsAndCannotFireOnRelease(
            GameTestHelper h) {
        try (User user = new User(h)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.m_21008_(InteractionHand.MAIN_HAND, vessel);
            for (int held : new int[] {6, 47, 90}) {
                ModAttachments.setData(user.player,
                        ModAttachments.getData(user.player).withQi(150));
                item.m_7203_(h.m_177100_(), user.player, InteractionHand.MAIN_HAND);
                // Qi is set after the charge starts, so the tick callback, not the start, must
                // detect that the current cost can no longer be paid.
                int qi = FlameVesselItem.chargedShotCost(
                        FlameKind.CRIMSON,
                        FlameVesselItem.chargeFraction(held)) - 1;
                ModAttachments.setData(user.player,
                        ModAttachments.getData(user.player).withQi(qi));
                // 72000 - held makes the callback see exactly held ticks of use, e.g. 71953 for
                // 47.
                item.m_5929_(h.m_177100_(), user.player, vessel, 72000 - held);
                h.m_246336_(!user.player.m_6117_(),
                        "Server stops unaffordable charge immediately");
                // Release is called directly after use has stopped, simulating a late release that
                // must not fire the aborted charge.
                item.m_5551_(vessel, h.m_177100_(), user.player, 72000 - held);
                h.m_246336_(ModAttachments.getData(user.player).qi() == qi
                                && !user.player.m_36335_().m_41519_(item)
                                && h.m_177100_().m_6443_(
                                        FlameShotEntity.class,
                                        user.player.m_20191_().m_82400_(8.0D),
                                        shot -> shot.m_19749_() == user.player).isEmpty(),
                        "Aborted charge spends no Qi, starts no cooldown, and cannot fire on late release");
            }
        }
        h.m_177412_();
    }

    /**
     * Builds a crafting grid for recipe lookup, backed by an anonymous menu that is never opened:
     * its two overrides return an empty stack and true. Stacks are placed into slots in list
     * order, so index i of the list fills slot i, left to right and then top to bottom for a
     * 3-wide grid.
     */
    private static CraftingContainer craftingInput(int width, int height, List<ItemStack> stacks) {
        AbstractContainerMenu menu = new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack m_7648_(net.minecraft.world.entity.player.Player p, int slot) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(net.minecraft.world.entity.player.Player p) {
                return true;
            }
        };
        TransientCraftingContainer input = new TransientCraftingContainer(menu, width, height);
        for (int i = 0; i < stacks.size(); i++) {
            input.m_6836_(i, stacks.get(i));
        }
        return input;
    }
}
