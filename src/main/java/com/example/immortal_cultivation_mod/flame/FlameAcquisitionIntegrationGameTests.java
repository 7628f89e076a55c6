/*
 * Integration game tests that drive each natural spirit-flame source through the real Forge event
 * bus and then have a survival player capture the result in a flame vessel. The death test posts
 * LivingDeathEvent for prepared victims. The earth, wood and structure tests build their terrain
 * in a far-off chunk chosen by winningChunk, fire the chunk-load or entity-join path, and check
 * the flame after a delay. Every path ends in captureSource, which expects exactly one
 * SpiritFlameEntity tagged with the expected source key. Two static sets make sure no test reuses
 * another test's chunk or key.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameAcquisitionIntegrationGameTests {
    /**
     * Packed positions of chunks already handed out as fixtures. In the shown code entries are
     * only added, so each chunk serves one test per run.
     */
    private static final Set<Long> FIXTURE_CHUNKS = new HashSet<>();
    /**
     * Source keys already reserved by winningChunk. Checking them alongside FlameAcquisitionData
     * keeps two tests from targeting the same key before either has been claimed.
     */
    private static final Set<String> RESERVED_SOURCE_KEYS = new HashSet<>();

    @GameTest(m_177046_ = "fate_test") public static void allDeathSourcesProduceFlamesThatSurvivalPlayersCanCapture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var biomes = GameApi.registryAccess(level).m_175515_(Registries.f_256952_);
        // Confirms that both listed biomes include the Crimson lizard among their monster spawns,
        // so the death source can occur naturally.
        for (var biomeKey : List.of(Biomes.f_48159_, Biomes.f_48209_)) {
            Biome biome = biomes.m_7745_(biomeKey.m_135782_());
            helper.m_246336_(biome.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().stream()
                    .anyMatch(spawn -> spawn.f_48404_ == ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get()),
                    "The actual modified survival biome can spawn the Crimson source beast: " + biomeKey.m_135782_());
        }

        // The cultivator's persistent profile gets a realm and a single spirit root. The zombie
        // gets an icmGrudge value. Both are set before deathChance is called for these victims.
        JindanCultivatorEntity npc = ModEntities.JINDAN_CULTIVATOR.get().m_20615_(level);
        NpcProfile.ensure(npc, npc.npcArchetype());
        CompoundTag profile = npc.getPersistentData().m_128469_("ImmortalCultivationNpc");
        profile.m_128359_("Realm", "金丹前期");
        ListTag roots = new ListTag(); roots.add(StringTag.m_129297_("金")); profile.m_128365_("SpiritRoots", roots);
        Zombie undead = EntityType.f_20501_.m_20615_(level);
        undead.getPersistentData().m_128356_("icmGrudge", 12500L);
        LivingEntity[] victims = {
            ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(level), npc, undead,
            ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().m_20615_(level)
        };
        // Paired with victims by index: lizard to CRIMSON, cultivator to SOLAR, zombie to NETHER,
        // dragon to DRAGON.
        FlameKind[] kinds = {FlameKind.CRIMSON, FlameKind.SOLAR, FlameKind.NETHER, FlameKind.DRAGON};
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4)); clearAir(level, pos, 3);
        try {
            for (int i = 0; i < victims.length; i++) {
                LivingEntity victim = victims[i];
                int denominator = FlameAcquisition.deathChance(victim, kinds[i]);
                UUID id = null;
                // Roll results depend on the key, so the loop searches for a UUID whose death key
                // wins. The high half is the packed test position plus the victim index, and the
                // low half counts up. For example, attempt 7 for victim 2 gives new UUID(packedPos
                // + 2, 7).
                for (long attempt = 0; attempt < 100_000; attempt++) {
                    var candidate = new UUID(pos.m_121878_() + i, attempt);
                    if (FlameAcquisition.roll(level.m_7328_(), "death:" + kinds[i] + ":" + candidate, denominator)) {
                        id = candidate; break;
                    }
                }
                helper.m_246336_(id != null, "Fixture finds a real successful death roll for " + kinds[i]);
                // The victim takes the winning UUID and moves to the cleared spot before the event
                // is posted, so the posted death produces the same key that was rolled.
                victim.m_20084_(id); victim.m_146884_(Vec3.m_82539_(pos));
                String key = "death:" + kinds[i] + ":" + id;
                MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, level.m_269111_().m_269264_()));
                captureSource(helper, key, kinds[i], pos);
            }
        } finally { for (LivingEntity victim : victims) victim.m_146870_(); }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void undergroundEarthSourceUsesNewChunkHookAndCanBeCaptured(GameTestHelper helper) {
        earthSource(helper, false);
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void exposedMountainMagmaSourceUsesActualSurfaceBlock(GameTestHelper helper) {
        earthSource(helper, true);
    }

    /**
     * Shared by both earth tests. Only the height and the blocks around the support change with
     * the mountain flag.
     */
    private static void earthSource(GameTestHelper helper, boolean mountain) {
        ServerLevel level = helper.m_177100_();
        // Passing null for the structure makes winningChunk build its key with chunkKey("earth",
        // pos). That matches the key computed below, with 1 in 64 odds.
        ChunkPos pos = winningChunk(helper, "earth", 64, null);
        // The chunk is set with true here and reset with false in the finally of the delayed task.
        // The delayed task is the only place it is released.
        level.m_8602_(pos.f_45578_, pos.f_45579_, true);
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        // The mountain support sits 26 blocks above m_5736_. The underground support sits 10
        // blocks above m_141937_ and is boxed in on its bottom and four horizontal sides.
        BlockPos support = new BlockPos(pos.m_45604_(), mountain
                ? level.m_5736_() + 26 : level.m_141937_() + 10, pos.m_45605_());
        if (!mountain) {
            level.m_46597_(support.m_7495_(), Blocks.f_50069_.m_49966_());
            for (Direction direction : Direction.Plane.HORIZONTAL) level.m_46597_(support.m_121945_(direction), Blocks.f_50069_.m_49966_());
        }
        level.m_46597_(support, mountain ? Blocks.f_50450_.m_49966_() : Blocks.f_49991_.m_49966_());
        // Keeps three blocks of air above the support so the flame can appear at
        // support.m_7494_(), where the capture looks for it.
        for (int y = 1; y <= 3; y++) level.m_46597_(support.m_6630_(y), Blocks.f_50016_.m_49966_());
        String key = FlameAcquisition.chunkKey("earth", pos);
        // Posts a load event marked as a new chunk, standing in for fresh generation so the mod's
        // new-chunk hook runs.
        processNewChunk(level, chunk);
        // The check runs 30 ticks later so the event's effects have time to settle. The finally
        // releases the chunk whether or not the capture passes.
        helper.m_177306_(30L, () -> {
            try { captureSource(helper, key, FlameKind.EARTH, support.m_7494_()); helper.m_177412_(); }
            finally { level.m_8602_(pos.f_45578_, pos.f_45579_, false); }
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void lightningAtActualGeneratedMatureSpiritwoodProducesCapturableWood(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos pos = winningChunk(helper, "wood", 12, null);
        level.m_8602_(pos.f_45578_, pos.f_45579_, true); level.m_6325_(pos.f_45578_, pos.f_45579_);
        BlockPos base = new BlockPos(pos.m_45604_() + 8, level.m_5736_() + 4, pos.m_45605_() + 8);
        var tree = GameApi.registryAccess(level).m_175515_(Registries.f_256911_).m_7745_(new ResourceLocation("immortal_cultivation_mod", "lingmu"));
        try {
            helper.m_246336_(tree != null, "Survival spiritwood configured feature is registered");
            boolean mature = false;
            // Tries seeds 0 to 99 and stops at the first tree that matureSpiritwood accepts. Each
            // try clears the area and resets the block under the base before generating again.
            for (int seed = 0; seed < 100 && !mature; seed++) {
                clearAir(level, base, 4); level.m_46597_(base.m_7495_(), Blocks.f_50493_.m_49966_());
                tree.m_224953_(level, level.m_7726_().m_8481_(), RandomSource.m_216335_(seed), base);
                mature = FlameAcquisition.matureSpiritwood(level, base);
            }
            helper.m_246336_(mature, "The real generated tree can satisfy the mature trunk and living crown requirement");
        } catch (RuntimeException | Error exception) { level.m_8602_(pos.f_45578_, pos.f_45579_, false); throw exception; }
        String key = FlameAcquisition.chunkKey("wood", pos);
        helper.m_177306_(10L, () -> {
            // The bolt is placed seven blocks above the base, above the grown tree, and added
            // through the normal entity path that fires the join event.
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level); bolt.m_20874_(true); bolt.m_146884_(Vec3.m_82512_(base.m_6630_(7)));
            helper.m_246336_(level.m_7967_(bolt), "Ordinary lightning enters through the actual entity-join event");
            // The flame is looked for near the crown, at base plus 5. The bolt is removed and the
            // chunk released in the finally.
            helper.m_177306_(30L, () -> { try { captureSource(helper, key, FlameKind.WOOD, base.m_6630_(5)); helper.m_177412_(); }
                finally { bolt.m_146870_(); level.m_8602_(pos.f_45578_, pos.f_45579_, false); } });
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void shippedDeadRuinCanHostSolarFlameWithoutInventedMetalOrFire(GameTestHelper helper) { structureSource(helper, "dead_ruin1", FlameKind.SOLAR); }
    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void suppliedDaoistTempleCanHostSolarFlameWithoutInventedMetalOrFire(GameTestHelper helper) { structureSource(helper, "daoist_temple", FlameKind.SOLAR); }
    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void shippedSmallTombCanHostCapturableNetherFlame(GameTestHelper helper) { structureSource(helper, "tomb1", FlameKind.NETHER); }
    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "release_flame_sources")
    public static void shippedLargeTombCanHostCapturableNetherFlame(GameTestHelper helper) { structureSource(helper, "tomb2", FlameKind.NETHER); }
    /**
     * Places a shipped structure template, records a matching StructureStart on the chunk, and
     * fires the new-chunk hook. Nether uses "tomb:" with 1-in-12 odds, and solar uses "ruin:" with
     * 1-in-16 odds.
     */
    private static void structureSource(GameTestHelper helper, String name, FlameKind kind) {
        ServerLevel level = helper.m_177100_(); var id = new ResourceLocation("immortal_cultivation_mod", name);
        boolean tomb = kind == FlameKind.NETHER;
        // For example, tomb1 gives the prefix "tomb:immortal_cultivation_mod:tomb1".
        String prefix = (tomb ? "tomb:" : "ruin:") + id;
        ChunkPos pos = winningChunk(helper, prefix, tomb ? 12 : 16, id);
        level.m_8602_(pos.f_45578_, pos.f_45579_, true);
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_); var manager = level.m_215082_();
        StructureTemplate template = manager.m_230359_(id);
        BlockPos origin = new BlockPos(pos.m_45604_(), level.m_5736_() + 8, pos.m_45605_());
        SinglePoolElement element = (SinglePoolElement) StructurePoolElement.m_210526_(id.toString()).apply(StructureTemplatePool.Projection.RIGID);
        BoundingBox bounds = element.m_214015_(manager, origin, Rotation.NONE);
        // Placement is limited to this chunk's x and z columns and to the template's own vertical
        // range, so blocks never spill into neighbouring chunks.
        var settings = new StructurePlaceSettings().m_74381_(new BoundingBox(pos.m_45604_(), bounds.m_162396_(), pos.m_45605_(), pos.m_45608_(), bounds.m_162400_(), pos.m_45609_()));
        try {
            helper.m_246336_(template.m_230328_(level, origin, origin, settings, RandomSource.m_216335_(1L), 2), "Actual packaged survival structure template places: " + name);
        } catch (RuntimeException | Error exception) { level.m_8602_(pos.f_45578_, pos.f_45579_, false); throw exception; }
        Structure structure = GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(id);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(manager, element, origin, element.m_210540_(), Rotation.NONE, bounds);
        StructureStart start = new StructureStart(structure, pos, 0, new PiecesContainer(List.of(piece)));
        // Copies the chunk's current starts, adds the fixture start, and installs the copy. The
        // saved original is put back in the finally, so later tests see the chunk unchanged.
        HashMap<Structure, StructureStart> oldStarts = new HashMap<>(chunk.m_6633_()); HashMap<Structure, StructureStart> starts = new HashMap<>(oldStarts); starts.put(structure, start); chunk.m_8040_(starts);
        // This key must match the structure branch of winningChunk, which is prefix, a colon, then
        // the packed chunk position.
        String key = prefix + ":" + pos.m_45588_(); processNewChunk(level, chunk);
        helper.m_177306_(30L, () -> { try { captureSource(helper, key, kind, origin); helper.m_177412_(); }
            finally { chunk.m_8040_(oldStarts); level.m_8602_(pos.f_45578_, pos.f_45579_, false); } });
    }

    /**
     * Returns the first chunk in a 128-wide, 64-row grid that is unused, unreserved, unclaimed in
     * the saved data, and wins its roll. For example, attempt 130 gives column x + 2 and row z +
     * 1. If all 8192 chunks fail, it throws an AssertionError.
     */
    private static ChunkPos winningChunk(GameTestHelper helper, String kind, int denominator, ResourceLocation structure) {
        ServerLevel level = helper.m_177100_();
        // Search a grid of chunks offset 256 chunks from the test area for an unused successful roll.
        int x = (helper.m_177449_(BlockPos.f_121853_).m_123341_() >> 4) + 256, z = (helper.m_177449_(BlockPos.f_121853_).m_123343_() >> 4) + 256;
        for (int attempt = 0; attempt < 8192; attempt++) {
            ChunkPos pos = new ChunkPos(x + attempt % 128, z + attempt / 128);
            String key = structure == null ? FlameAcquisition.chunkKey(kind, pos) : kind + ":" + pos.m_45588_();
            if (!FIXTURE_CHUNKS.contains(pos.m_45588_()) && !RESERVED_SOURCE_KEYS.contains(key)
                    && !FlameAcquisitionData.get(level).contains(key) && FlameAcquisition.roll(level.m_7328_(), key, denominator)) {
                // Reserving the chunk and key before returning means a later call cannot pick the
                // same fixture.
                FIXTURE_CHUNKS.add(pos.m_45588_()); RESERVED_SOURCE_KEYS.add(key); return pos;
            }
        }
        throw new AssertionError("No unused successful source fixture for " + kind);
    }

    /**
     * Only a load event with the new-chunk flag is posted. Nothing is actually generated.
     */
    private static void processNewChunk(ServerLevel level, LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
    }

    /**
     * Sets every block in a box to the same state, reaching radius blocks sideways and 0 to 12
     * blocks up. Radius 3 covers 7 × 13 × 7 = 637 positions.
     */
    private static void clearAir(ServerLevel level, BlockPos base, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-radius, 0, -radius), base.m_7918_(radius, 12, radius))) {
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }

    private static void captureSource(GameTestHelper helper, String key, FlameKind kind, BlockPos near) {
        try {
            // Mark the entities of the chunk near the source as ticking so the flame can be found.
            for (var field : ServerLevel.class.getDeclaredFields()) {
                if (field.getType() == PersistentEntitySectionManager.class) {
                    field.setAccessible(true);
                    @SuppressWarnings("unchecked") var manager = (PersistentEntitySectionManager<Entity>) field.get(helper.m_177100_());
                    manager.m_157527_(new ChunkPos(near), Visibility.TICKING);
                    break;
                }
            }
        } catch (ReflectiveOperationException exception) { throw new AssertionError("Fixture entity visibility", exception); }
        // Matches flames within 48 blocks of near by their icmFlameSource tag, so flames from
        // other sources are ignored.
        var flames = helper.m_177100_().m_6443_(SpiritFlameEntity.class, new AABB(near).m_82400_(48.0),
                entity -> key.equals(entity.getPersistentData().m_128461_("icmFlameSource")));
        // The failure message reports both the count found and whether the key is claimed, to tell
        // a flame that was never created from one that was created but not found.
        helper.m_246336_(flames.size() == 1 && GameApi.getFirst(flames).kind() == kind, "Survival source creates exactly one actual matching essence: " + key
                + " found=" + flames.size() + " claimed=" + FlameAcquisitionData.get(helper.m_177100_()).contains(key));
        SpiritFlameEntity flame = GameApi.getFirst(flames);
        try (Capturer user = new Capturer(helper.m_177100_())) {
            user.player.m_146884_(flame.m_20182_());
            ItemStack bottle = new ItemStack(ModItems.FLAME_VESSEL.get());
            user.player.m_21008_(InteractionHand.MAIN_HAND, bottle);
            // This passes only if capture returns true, the vessel then reports the expected kind,
            // and the flame entity has been removed.
            helper.m_246336_(FlameVesselItem.capture(user.player, bottle, flame) && FlameVesselItem.flame(bottle) == kind && flame.m_213877_(),
                    "A survival player captures the naturally acquired " + kind + " into a real empty vessel");
        } finally { flame.m_146870_(); }
    }

    /**
     * A throwaway survival player used to make the capture. Closing it removes the player and
     * closes its channel.
     */
    private static final class Capturer implements AutoCloseable {
        final ServerPlayer player; final EmbeddedChannel channel;
        Capturer(ServerLevel level) {
            player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "natural-flame-capture"));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener is not stored and is built only for its constructor's effects on the
            // player and connection. The overridden packet method is empty, so any packet sent
            // through it is dropped.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) { @Override public void m_9829_(Packet<?> packet) { } };
            player.m_143403_(GameType.SURVIVAL);
        }
        @Override public void close() { player.m_146870_(); channel.close(); }
    }

}
