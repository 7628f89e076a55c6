/*
 * Decides when and where spirit flame entities appear, from creature deaths, newly generated
 * chunks, lightning strikes and externally reported weapon strikes or tribulations. Chunk and
 * lightning events only queue work in a per-level Pending record. The end-of-tick handler drains a
 * few entries each tick and runs the block scans outside the lock. Each chance goes through roll,
 * which gives the same answer for the same world seed and key, and most sources also claim their
 * key in FlameAcquisitionData so a source is used once across saves. Every path ends in spawn,
 * which writes the key and kind into the flame's persistent data.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.block.LingFireBlock;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FlameAcquisition {
    /**
     * Persistent-data tag names written onto every flame that spawn creates, holding the source
     * key and the kind name.
     */
    static final String SOURCE_KEY = "icmFlameSource";
    static final String SOURCE_KIND = "icmFlameSourceKind";
    /**
     * Flag set on a victim once its death has been rolled, so a repeated death event cannot roll
     * again.
     */
    private static final String DEATH_CHECKED = "icmFlameDeathChecked";
    /**
     * Cap on each queue in a Pending record; chunks or strikes arriving while a queue is full are
     * dropped, not deferred.
     */
    private static final int MAX_PENDING = 256;
    private static final int CHUNKS_PER_TICK = 2;
    /**
     * Every read and write of this map happens inside synchronized (PENDING); a level's entry is
     * removed once both of its queues are empty.
     */
    private static final Map<ServerLevel, Pending> PENDING = new HashMap<>();

    private static final class Pending {
        /**
         * Maps a packed chunk position to the number of times it has been requeued. Insertion
         * order makes the oldest chunk drain first, and putIfAbsent keeps one entry per chunk.
         */
        final LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
        final ArrayDeque<Vec3> lightning = new ArrayDeque<>();
    }

    private FlameAcquisition() {}

    /**
     * Checks are ordered, so a victim matching several cases takes the first. NPCs and undead
     * servants must be at realm index 3 or higher, and NPCs also need one of the two listed spirit
     * root ids; anything else returns null and no roll happens.
     */
    static FlameKind deathKind(LivingEntity victim) {
        if (victim instanceof CrimsonSkyFlameFloodDragonEntity) return FlameKind.DRAGON;
        if (victim instanceof CrimsonScaleFlameLizardEntity) return FlameKind.CRIMSON;
        if (victim instanceof CultivationNpc npc && CultivationLevels.getRealmIndex(npc.npcRealm()) >= 3) {
            List<String> roots = NpcProfile.spiritRootIds(npc.asNpcMob(), npc.npcArchetype());
            if (roots.contains("金") || roots.contains("火")) return FlameKind.SOLAR;
        }
        if (UndeadControl.isUndeadServantType(victim)
                && CultivationLevels.getRealmIndex(UndeadControl.levelFor(victim)) >= 3) {
            return FlameKind.NETHER;
        }
        return null;
    }

    /**
     * Returns a 1-in-N denominator for roll: dragon 64, crimson 20, nether from a servant at or
     * above the named rank 10. Solar and lower-ranked nether fall through to 40.
     */
    static int deathChance(LivingEntity victim, FlameKind kind) {
        if (kind == FlameKind.DRAGON) return 64;
        if (kind == FlameKind.CRIMSON) return 20;
        if (kind == FlameKind.NETHER && UndeadControl.isAtLeastRank(victim, "飞僵")) return 10;
        return 40;
    }

    /**
     * Runs at lowest priority, so a cancellation by any other listener is seen before anything is
     * rolled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        FlameKind kind = deathKind(victim);
        // The flag is checked only after deathKind, so only eligible victims get marked.
        if (kind == null || victim.getPersistentData().m_128471_(DEATH_CHECKED)) return;
        victim.getPersistentData().m_128379_(DEATH_CHECKED, true);
        // The key includes the victim's UUID, so the outcome for one creature is fixed by the
        // world seed and cannot be rerolled.
        String key = "death:" + kind.name() + ":" + victim.m_20148_();
        if (roll(level.m_7328_(), key, deathChance(victim, kind))) {
            // The flame appears 0.3 blocks above the victim's position.
            spawn(level, victim.m_20182_().m_82520_(0.0D, 0.3D, 0.0D), kind, key);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLightningJoined(EntityJoinLevelEvent event) {
        // Bolts loaded from disk are skipped, so only fresh strikes queue a wood check.
        if (event.isCanceled() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LightningBolt)) return;
        synchronized (PENDING) {
            Pending pending = PENDING.computeIfAbsent(level, ignored -> new Pending());
            if (pending.lightning.size() < MAX_PENDING) pending.lightning.add(event.getEntity().m_20182_());
        }
    }

    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        // Only freshly generated chunks in the two dimensions accepted by naturalDimension are
        // considered.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) || !naturalDimension(level)) return;
        ChunkPos pos = event.getChunk().m_7697_();
        // A chunk is queued if the earth roll passes or the chunk has structure starts. Otherwise
        // nothing in inspectNewChunk could succeed, so it is skipped before taking the lock.
        if (!roll(level.m_7328_(), chunkKey("earth", pos), 64) && event.getChunk().m_6633_().isEmpty()) return;
        synchronized (PENDING) {
            Pending pending = PENDING.computeIfAbsent(level, ignored -> new Pending());
            if (pending.chunks.size() < MAX_PENDING) pending.chunks.putIfAbsent(pos.m_45588_(), 0);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work happens once per level per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
        ArrayDeque<Vec3> strikes = new ArrayDeque<>();
        synchronized (PENDING) {
            Pending pending = PENDING.get(level);
            if (pending == null) return;
            Iterator<Map.Entry<Long, Integer>> iterator = pending.chunks.entrySet().iterator();
            // At most CHUNKS_PER_TICK (2) chunks and 4 strikes are taken per tick. They are copied
            // out under the lock so the block scans below run without holding it.
            while (iterator.hasNext() && chunks.size() < CHUNKS_PER_TICK) {
                Map.Entry<Long, Integer> entry = iterator.next();
                chunks.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
            while (!pending.lightning.isEmpty() && strikes.size() < 4) strikes.add(pending.lightning.remove());
            // The entry is dropped when drained. A requeue below recreates it through
            // computeIfAbsent.
            if (pending.chunks.isEmpty() && pending.lightning.isEmpty()) PENDING.remove(level);
        }
        for (Map.Entry<Long, Integer> entry : chunks.entrySet()) {
            ChunkPos pos = new ChunkPos(entry.getKey());
            // A null result means the chunk is not currently available. It is put back at the end
            // of the queue with its counter raised, and after the count reaches 40 it is dropped.
            // For example, a chunk missing on pass 0 returns as 1, and one missing at 40 is not
            // requeued.
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null) {
                if (entry.getValue() < 40) {
                    synchronized (PENDING) {
                        Pending pending = PENDING.computeIfAbsent(level, ignored -> new Pending());
                        if (pending.chunks.size() < MAX_PENDING) {
                            pending.chunks.putIfAbsent(entry.getKey(), entry.getValue() + 1);
                        }
                    }
                }
                continue;
            }
            inspectNewChunk(level, chunk);
        }
        strikes.forEach(strike -> onWoodLightning(level, strike));
    }

    @SubscribeEvent
    public static void onLevelUnloaded(LevelEvent.Unload event) {
        // Clears a level's queues on unload so the map does not keep the level alive.
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PENDING) { PENDING.remove(level); }
        }
    }

    private static boolean naturalDimension(ServerLevel level) {
        return level.m_46472_().equals(Level.f_46428_) || level.m_46472_().equals(Level.f_46429_);
    }

    /**
     * Also checked here because the method is package-visible and may be called without the
     * event's dimension filter.
     */
    static void inspectNewChunk(ServerLevel level, LevelChunk chunk) {
        if (!naturalDimension(level)) return;
        String earthKey = chunkKey("earth", chunk.m_7697_());
        // Roll comes before claim, so the earth key is recorded only for chunks whose roll passes;
        // a failed vent search still leaves it claimed.
        if (roll(level.m_7328_(), earthKey, 64) && FlameAcquisitionData.get(level).claim(earthKey)) {
            BlockPos vent = findEarthVent(level, chunk);
            if (vent != null) {
                spawn(level, Vec3.m_82539_(vent).m_82520_(0.0D, 0.2D, 0.0D), FlameKind.EARTH, earthKey);
            }
        }
        Registry<Structure> structures = GameApi.registryAccess(level).m_175515_(Registries.f_256944_);
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            StructureStart start = entry.getValue();
            // Starts whose validity check fails are skipped.
            if (!start.m_73603_()) continue;
            ResourceLocation id = structures.m_7981_(entry.getKey());
            boolean tomb = isTomb(id);
            boolean ruin = isSolarRuin(id);
            if (!tomb && !ruin) continue;
            // The key combines the structure id with the start's chunk position, so a structure
            // spanning several chunks is considered once.
            String key = (tomb ? "tomb:" : "ruin:") + id + ":" + start.m_163625_().m_45588_();
            // Claim comes before roll here, so each structure start rolls only once: tomb 1 in 12,
            // ruin 1 in 16.
            if (!FlameAcquisitionData.get(level).claim(key)
                    || !roll(level.m_7328_(), key, tomb ? 12 : 16)) continue;
            // Ruins outside this mod's namespace, the ruined_portal family, count only if the
            // scanned room also holds metal and heat blocks.
            boolean requireMetalFire = ruin && !id.m_135827_().equals("immortal_cultivation_mod");
            BlockPos room = findStructureRoom(chunk, start.m_73601_(), requireMetalFire);
            if (room != null) {
                spawn(level, Vec3.m_82539_(room).m_82520_(0.0D, 0.2D, 0.0D),
                        tomb ? FlameKind.NETHER : FlameKind.SOLAR, key);
            }
        }
    }

    static boolean isTomb(ResourceLocation id) {
        return id != null && id.m_135827_().equals("immortal_cultivation_mod")
                && (id.m_135815_().equals("tomb1") || id.m_135815_().equals("tomb2"));
    }

    static boolean isSolarRuin(ResourceLocation id) {
        return id != null && ((id.m_135827_().equals("minecraft") && id.m_135815_().startsWith("ruined_portal"))
                || (id.m_135827_().equals("immortal_cultivation_mod")
                && (id.m_135815_().equals("dead_ruin1") || id.m_135815_().equals("daoist_temple"))));
    }

    /**
     * The search covers up to 112 layers from 8 above the minimum build height, stopping 8 below
     * sea level. With a minimum of -64 and sea level 63, that is -56 to 55.
     */
    private static BlockPos findEarthVent(ServerLevel level, LevelChunk chunk) {
        int low = level.m_141937_() + 8;
        int high = Math.min(low + 111, level.m_5736_() - 8);
        for (int column = 0; column < 32; column++) {
            // The 32 column indices spread over the chunk. Column 3 gives x offset 15 and z offset
            // (21/16 + 9) & 15 = 10, because & binds looser than +.
            int x = chunk.m_7697_().m_45604_() + (column * 5 & 15);
            int z = chunk.m_7697_().m_45605_() + (column * 7 / 16 + column * 3 & 15);
            // The first match of the target block or fluid tag with air above wins, lowest y
            // first, and the air block above it is returned.
            for (int y = low; y <= high; y++) {
                BlockPos support = new BlockPos(x, y, z);
                if ((chunk.m_8055_(support).m_60713_(Blocks.f_50450_)
                        || chunk.m_8055_(support).m_60819_().m_205070_(FluidTags.f_13132_))
                        && chunk.m_8055_(support.m_7494_()).m_60795_()) return support.m_7494_();
            }
            // Fallback per column: the top surface block, accepted only at 24 or more above sea
            // level and only when it is the target block with air above.
            int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            BlockPos support = new BlockPos(x, surface, z);
            if (surface >= level.m_5736_() + 24 && chunk.m_8055_(support).m_60713_(Blocks.f_50450_)
                    && chunk.m_8055_(support.m_7494_()).m_60795_()) return support.m_7494_();
        }
        return null;
    }

    private static BlockPos findStructureRoom(LevelChunk chunk, BoundingBox bounds, boolean requireMetalFire) {
        // The structure box is clipped to this chunk. Height is limited to 48 layers from the
        // clipped bottom and kept 2 below the chunk's top.
        int minX = Math.max(bounds.m_162395_(), chunk.m_7697_().m_45604_());
        int maxX = Math.min(bounds.m_162399_(), chunk.m_7697_().m_45608_());
        int minZ = Math.max(bounds.m_162398_(), chunk.m_7697_().m_45605_());
        int maxZ = Math.min(bounds.m_162401_(), chunk.m_7697_().m_45609_());
        int minY = Math.max(bounds.m_162396_(), chunk.m_141937_());
        int maxY = Math.min(Math.min(bounds.m_162400_(), minY + 47), chunk.m_151558_() - 2);
        BlockPos room = null;
        boolean metal = false;
        boolean heat = false;
        // The whole clipped volume is scanned so the metal and heat flags see every block. The
        // room, though, is the first air block with air above and a sturdy upward face below,
        // lowest layer first.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = chunk.m_8055_(pos);
                    metal |= state.m_60713_(Blocks.f_50074_) || state.m_60713_(Blocks.f_50075_)
                            || state.m_60713_(Blocks.f_152504_);
                    heat |= isLightningHeat(state) || state.m_60713_(Blocks.f_50450_);
                    if (room == null && state.m_60795_()
                            && chunk.m_8055_(pos.m_7494_()).m_60795_()
                            && chunk.m_8055_(pos.m_7495_()).m_60783_(
                                    chunk, pos.m_7495_(), Direction.UP)) room = pos;
                }
            }
        }
        // When requireMetalFire is false, only the room matters. Otherwise both flags must have
        // been seen anywhere in the volume.
        return requireMetalFire && (!metal || !heat) ? null : room;
    }

    static void onWoodLightning(ServerLevel level, Vec3 strike) {
        if (!naturalDimension(level)) return;
        BlockPos origin = BlockPos.m_274446_(strike);
        // Scans a 7-by-7 area from 2 above the strike down to 12 below, top layer first. The first
        // mature spirit log found decides the outcome, and the method returns whether or not a
        // flame appears.
        for (int dy = 2; dy >= -12; dy--) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos log = origin.m_7918_(dx, dy, dz);
                    if (!loaded(level, log)
                            || !level.m_8055_(log).m_60713_(ModBlocks.LINGMU_LOG.get())
                            || !matureSpiritwood(level, log)) continue;
                    BlockPos open = findOpenAirNear(level, log);
                    if (open == null) return;
                    // The key is per chunk of the log and is claimed before the 1-in-12 roll.
                    // After one strike near mature spiritwood in a chunk, later strikes there do
                    // nothing.
                    String key = chunkKey("wood", new ChunkPos(log));
                    if (!FlameAcquisitionData.get(level).claim(key)) return;
                    if (roll(level.m_7328_(), key, 12)) {
                        spawn(level, Vec3.m_82539_(open).m_82520_(0.0D, 0.2D, 0.0D), FlameKind.WOOD, key);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Counts contiguous logs straight down and up from the given log, each capped at 12. The trunk
     * needs 6 or more, so 3 below, 2 above and the log itself just passes.
     */
    static boolean matureSpiritwood(ServerLevel level, BlockPos log) {
        int below = 0;
        int above = 0;
        while (below < 12 && loaded(level, log.m_6625_(below + 1))
                && level.m_8055_(log.m_6625_(below + 1)).m_60713_(ModBlocks.LINGMU_LOG.get())) below++;
        while (above < 12 && loaded(level, log.m_6630_(above + 1))
                && level.m_8055_(log.m_6630_(above + 1)).m_60713_(ModBlocks.LINGMU_LOG.get())) above++;
        if (below + above + 1 < 6) return false;
        // The crown is the topmost counted log. Leaves are searched in a 5-wide, 4-high, 5-deep
        // box from one below it to two above.
        BlockPos crown = log.m_6630_(above);
        int leaves = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                crown.m_7918_(-2, -1, -2), crown.m_7918_(2, 2, 2))) {
            if (!loaded(level, pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(ModBlocks.LINGMU_LEAVES.get())
                    && !state.m_61143_(LeavesBlock.f_54419_) && ++leaves >= 6) return true;
        }
        return false;
    }

    public static void onWeaponLightning(ServerLevel level, Vec3 strike) {
        BlockPos origin = BlockPos.m_274446_(strike);
        // Checks a 3-by-3 area from 2 below to 1 above the strike; the first loaded heat block
        // found ends the search.
        for (int dy = -2; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    if (!loaded(level, pos) || !isLightningHeat(level.m_8055_(pos))) continue;
                    // Keyed by the exact block position of the heat block, with no roll.
                    String key = "thunder:" + pos.m_121878_();
                    FlameAcquisitionData data = FlameAcquisitionData.get(level);
                    if (data.contains(key)) return;
                    BlockPos open = findOpenAirNear(level, pos);
                    // Unlike the other sources, the key is claimed only after a flame actually
                    // spawns. A blocked spawn leaves the position open for a later strike.
                    if (open != null && spawn(level, Vec3.m_82539_(open).m_82520_(0.0D, 0.2D, 0.0D),
                            FlameKind.THUNDER, key)) data.claim(key);
                    return;
                }
            }
        }
    }

    public static void onPowerfulTribulationSurvived(ServerPlayer owner, Vec3 strike,
            UUID trialId, int originalTier, double weaponPower) {
        // Requires a living, non-spectator owner, a trial id, an original tier of at least 3, and
        // a finite weapon power of 300 or more.
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || trialId == null
                || originalTier < 3 || !Double.isFinite(weaponPower) || weaponPower < 300.0D) return;
        ServerLevel level = owner.m_284548_();
        String key = "heavenly:" + trialId;
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        // The trial key is claimed before the 1-in-512 roll, so each trial gets exactly one
        // chance.
        if (!data.claim(key) || !roll(level.m_7328_(), key, 512)) return;
        BlockPos open = findOpenAirNear(level, BlockPos.m_274446_(strike));
        if (open != null) {
            spawn(level, Vec3.m_82539_(open).m_82520_(0.0D, 0.35D, 0.0D), FlameKind.HEAVENLY, key);
        }
    }

    /**
     * Tries the block directly above first, then square rings of radius 1 to 3 at heights -1 to
     * +3. At radius 2, for example, each height tests the 16 cells on the ring's edge.
     */
    static BlockPos findOpenAirNear(ServerLevel level, BlockPos origin) {
        BlockPos above = origin.m_7494_();
        if (openAir(level, above)) return above;
        for (int radius = 1; radius <= 3; radius++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        BlockPos candidate = origin.m_7918_(dx, dy, dz);
                        if (openAir(level, candidate)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requires a two-block-tall air gap in loaded positions.
     */
    private static boolean openAir(ServerLevel level, BlockPos pos) {
        return loaded(level, pos) && loaded(level, pos.m_7494_())
                && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_();
    }

    static boolean isLightningHeat(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_)
                || state.m_60734_() instanceof LingFireBlock
                || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Inside build height, inside the world border, and in a chunk the source already has
        // loaded. Shifting block coordinates right by 4 gives the chunk coordinates.
        return !level.m_151570_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    private static boolean spawn(ServerLevel level, Vec3 position, FlameKind kind, String key) {
        if (!loaded(level, BlockPos.m_274446_(position))) return false;
        // The box is the point inflated by 8 on every side, a 16-block cube. Any existing flame of
        // the same kind inside it blocks the spawn, and false is returned.
        if (!level.m_6443_(SpiritFlameEntity.class,
                new AABB(position, position).m_82400_(8.0D),
                entity -> entity.kind() == kind).isEmpty()) return false;
        SpiritFlameEntity flame = SpiritFlameEntity.spawn(level, position, kind);
        if (flame != null) {
            flame.getPersistentData().m_128359_(SOURCE_KEY, key);
            flame.getPersistentData().m_128359_(SOURCE_KIND, kind.name());
            return true;
        }
        return false;
    }

    static String chunkKey(String kind, ChunkPos chunk) {
        // The chunk position is packed into one long, so keys look like "earth:" followed by that
        // number.
        return kind + ":" + chunk.m_45588_();
    }

    // Deterministic 1-in-denominator roll derived from the world seed and the source key.
    static boolean roll(long seed, String key, int denominator) {
        // Each character is folded in with xor then multiply, and the shift-and-multiply steps
        // after the loop spread the bits. Taking the unsigned remainder and testing for zero makes
        // a pass roughly 1 in denominator.
        long value = seed ^ 0x9e3779b97f4a7c15L;
        for (int i = 0; i < key.length(); i++) {
            value ^= key.charAt(i);
            value *= 1099511628211L;
        }
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return Long.remainderUnsigned(value, denominator) == 0L;
    }
}
