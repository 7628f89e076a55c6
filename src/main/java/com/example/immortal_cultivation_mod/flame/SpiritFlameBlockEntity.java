/*
 * Block entity shared by special flames and Qi fire. For special flames, serverTick records the
 * ignition time once, recomputes the deadline every tick (600 ticks, or 3600 with a DingBlock
 * directly above), and removes the block when game time reaches it. Qi fire stops before any of
 * this because its block is not a SpiritFlameBlock. Chunk load events queue, per level, chunks
 * that contain flame or Qi fire states. The level tick drains at most two of them per tick into
 * migrateLoadedChunk, which creates missing carriers and resends the chunk to players tracking it.
 * Every access to the static queue holds its lock, because load events may run off the server
 * thread.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.QiFireBlock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 别火寿命状态。服务端按 gametime 统一消失，状态随世界持久化且不引入随机调度。 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBlockEntity extends BlockEntity {
    /** 20ticks/seconds × 30 seconds。 */
    public static final int LIFETIME_TICKS = 600;

    /** Lifetime while a ding sits directly above the flame. */
    public static final int FORGE_LIFETIME_TICKS = 3600;

    /**
     * Migration repair is bounded per level per tick; chunks that are not yet fully
     * available are retried on later ticks up to a fixed number of times.
     */
    private static final int MIGRATION_CHUNKS_PER_TICK = 2;
    /**
     * A chunk that fails migration is re-queued with its count raised by one only while the count
     * is below this value. It therefore gets at most 41 attempts, counts 0 through 40.
     */
    private static final int MIGRATION_RETRIES = 40;
    /**
     * Each level maps packed chunk positions to retry counts in insertion order; all access
     * synchronizes on this map.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, Integer>> MIGRATIONS = new HashMap<>();

    /** -1 表示尚无消失时刻。 */
    private long expiresAt = -1L;

    /** 当前别火阶段的点燃时刻；Long.MIN_VALUE 表示尚未记录。 */
    private long ignitedAt = Long.MIN_VALUE;

    public SpiritFlameBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_FLAME.get(), pos, state);
    }

    public FlameKind kind() {
        // Falls back to MORTAL when the block is not a SpiritFlameBlock, as with a Qi fire
        // carrier.
        return m_58900_().m_60734_() instanceof SpiritFlameBlock flame ? flame.kind() : FlameKind.MORTAL;
    }

    /** Qi fire uses this carrier for its flame rendering; it has no kind gameplay behaviour. */
    public boolean isQiFire() {
        return m_58900_().m_60734_() instanceof QiFireBlock;
    }

    private static boolean hasAnimatedFlame(BlockState state) {
        // Matches both block types that use this carrier; the chunk scan and migration use it to
        // find states that need one.
        return state.m_60734_() instanceof SpiritFlameBlock || state.m_60734_() instanceof QiFireBlock;
    }

    public long expiresAt() {
        return expiresAt;
    }

    /** 按游戏时间推进别火寿命，到期后移除方块；灵火不受影响。 */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SpiritFlameBlockEntity flame) {
        // Returns unless this exact object is the live block entity registered at pos in this
        // level, so a detached or stale copy never removes the block.
        if (level.f_46443_ || flame.m_58901_() || flame.m_58904_() != level || !flame.m_58899_().equals(pos)
                || level.m_7702_(pos) != flame) {
            return;
        }
        BlockState current = level.m_8055_(pos);
        // Requires a special flame whose block still matches the one this entity holds; Qi fire
        // and replaced blocks stop here.
        if (!(current.m_60734_() instanceof SpiritFlameBlock)
                || current.m_60734_() != flame.m_58900_().m_60734_()) {
            return;
        }
        long now = level.m_46467_();
        if (flame.ignitedAt == Long.MIN_VALUE) {
            // An entity loaded with only a deadline rebuilds its ignition as deadline minus 3600;
            // for example, a saved ExpiresAt of 10000 gives 6400. Otherwise ignition is the
            // current game time.
            flame.ignitedAt = flame.expiresAt >= 0L ? flame.expiresAt - FORGE_LIFETIME_TICKS : now;
            flame.m_6596_();
        }
        // A ding above extends the lifetime; the deadline is clamped so it cannot overflow.
        int configured = level.m_8055_(pos.m_7494_()).m_60734_() instanceof DingBlock
                ? FORGE_LIFETIME_TICKS
                : LIFETIME_TICKS;
        // Because the deadline is recomputed every tick, a ding moves it. A flame ignited at 1000
        // gets 1600 without a ding and 4600 with one. If the ding is taken away at 2000, the
        // deadline drops back to 1600 and the block is removed at once.
        long serializedDeadline = flame.ignitedAt > Long.MAX_VALUE - configured
                ? Long.MAX_VALUE
                : flame.ignitedAt + configured;
        // The entity is marked changed only when the deadline actually differs, so steady ticks do
        // not dirty the chunk.
        if (flame.expiresAt != serializedDeadline) {
            flame.expiresAt = serializedDeadline;
            flame.m_6596_();
        }
        if (now >= flame.expiresAt) {
            level.m_7471_(pos, false);
        }
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        // Unset values are omitted. A carrier that never ticked, like Qi fire's, saves neither key
        // and loads back as -1 and Long.MIN_VALUE.
        if (expiresAt >= 0L) tag.m_128356_("ExpiresAt", expiresAt);
        if (ignitedAt != Long.MIN_VALUE) tag.m_128356_("IgnitedAt", ignitedAt);
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        // 4 is the long tag type.
        expiresAt = tag.m_128425_("ExpiresAt", Tag.TAG_LONG)
                ? Math.max(-1L, tag.m_128454_("ExpiresAt")) : -1L;
        // Negative deadlines collapse to -1. Ignition is floored at -3600, so a stored value can
        // never equal the Long.MIN_VALUE marker, and adding a lifetime to it cannot underflow.
        ignitedAt = tag.m_128425_("IgnitedAt", Tag.TAG_LONG)
                ? Math.max(-FORGE_LIFETIME_TICKS, tag.m_128454_("IgnitedAt")) : Long.MIN_VALUE;
    }

    /** Chunk load events may fire off the server thread, so queueing always runs on it. */
    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // The level must still be the server's level for its dimension, and the chunk must contain
        // a flame state. putIfAbsent keeps an already queued chunk's retry count instead of
        // resetting it to 0.
        Runnable enqueue = () -> {
            if (level.m_7654_().m_129880_(level.m_46472_()) != level
                    || !containsAnimatedFlames(chunk)) {
                return;
            }
            synchronized (MIGRATIONS) {
                MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(chunk.m_7697_().m_45588_(), 0);
            }
        };
        if (level.m_7654_().m_18695_()) {
            enqueue.run();
        } else {
            level.m_7654_().execute(enqueue);
        }
    }

    private static boolean containsAnimatedFlames(LevelChunk chunk) {
        for (LevelChunkSection section : chunk.m_7103_()) {
            // Sections flagged as empty are skipped before the per-state test runs.
            if (!section.m_188008_() && section.m_63002_(SpiritFlameBlockEntity::hasAnimatedFlame)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on the server thread drains the queue, so each level runs at most one
        // batch per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.level instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()) {
            return;
        }
        LinkedHashMap<Long, Integer> work = new LinkedHashMap<>();
        synchronized (MIGRATIONS) {
            LinkedHashMap<Long, Integer> pending = MIGRATIONS.get(level);
            if (pending == null) {
                return;
            }
            Iterator<Map.Entry<Long, Integer>> iterator = pending.entrySet().iterator();
            // Moves up to two entries, in queue order, out of pending while holding the lock.
            // Migration then runs on this copy outside the lock, so load events can keep adding
            // entries meanwhile.
            while (iterator.hasNext() && work.size() < MIGRATION_CHUNKS_PER_TICK) {
                Map.Entry<Long, Integer> entry = iterator.next();
                work.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
            // The level's entry is dropped once it is empty, so an idle level returns at the null
            // check above.
            if (pending.isEmpty()) {
                MIGRATIONS.remove(level);
            }
        }
        for (Map.Entry<Long, Integer> entry : work.entrySet()) {
            ChunkPos position = new ChunkPos(entry.getKey());
            LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
            // A chunk that is not loaded, or that fails the gates, is re-added with its count plus
            // one and lands at the back of the queue. At count 40 it is dropped. putIfAbsent
            // leaves alone any fresh entry added by a new load event.
            if ((chunk == null || !migrateLoadedChunk(level, chunk))
                    && entry.getValue() < MIGRATION_RETRIES) {
                synchronized (MIGRATIONS) {
                    MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(entry.getKey(), entry.getValue() + 1);
                }
            }
        }
    }

    /** Public for integration tests; production migration uses the same bounded queue. */
    public static boolean migrateLoadedChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos position = chunk.m_7697_();
        // Only repair the chunk the server currently holds at full status; otherwise the caller retries later.
        if (!level.m_7654_().m_18695_()
                || level.m_7654_().m_129880_(level.m_46472_()) != level
                || level.m_7726_().m_7131_(position.f_45578_, position.f_45579_) != chunk
                || !chunk.m_287138_().m_287205_(FullChunkStatus.FULL)) {
            return false;
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean repaired = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            if (section.m_188008_()
                    || !section.m_63002_(SpiritFlameBlockEntity::hasAnimatedFlame)) {
                continue;
            }
            // The section coordinate shifted left by 4 gives the block y; for example, section -4
            // gives baseY -64. Adding the chunk's minimum block x and z then yields absolute
            // positions.
            int baseY = chunk.m_151568_(sectionIndex) << 4;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (!hasAnimatedFlame(section.m_62982_(x, y, z))) continue;
                        BlockPos pos = new BlockPos(
                                position.m_45604_() + x, baseY + y, position.m_45605_() + z);
                        // Creating the block entity through the chunk registers it like a normally placed one.
                        if (chunk.m_7702_(pos) == null
                                && chunk.m_5685_(
                                        pos, LevelChunk.EntityCreationType.IMMEDIATE)
                                        instanceof SpiritFlameBlockEntity) {
                            // A carrier is created only where none exists, so a repeat pass
                            // changes nothing. The chunk is marked unsaved so the new entity gets
                            // written out.
                            repaired = true;
                            chunk.m_8092_(true);
                        }
                    }
                }
            }
        }
        if (repaired) {
            // The full chunk with light is resent only after a repair, and only to tracking
            // players whose current level is this one, so their clients receive the new carrier.
            List<ServerPlayer> viewers =
                    level.m_7726_().f_8325_.m_183262_(position, false);
            if (!viewers.isEmpty()) {
                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(
                                chunk, level.m_7726_().m_7827_(), null, null);
                for (ServerPlayer viewer : viewers) {
                    if (viewer.m_284548_() == level) {
                        viewer.f_8906_.m_9829_(packet);
                    }
                }
            }
        }
        // True means the chunk passed the gates, whether or not anything was repaired, so the
        // queue does not retry it.
        return true;
    }

    @SubscribeEvent
    public static void onLevelUnloaded(LevelEvent.Unload event) {
        // Dropping the level's pending entries on unload stops the static map from holding the
        // level.
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (MIGRATIONS) {
                MIGRATIONS.remove(level);
            }
        }
    }
}
