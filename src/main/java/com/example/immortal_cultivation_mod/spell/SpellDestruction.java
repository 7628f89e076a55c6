package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Terrain the mod's effects break, within a budget of block probes per level and tick. Work past
 * the budget, and every area, waits in the level's queue for its next ticks; a queued job keeps
 * the settings source it was started with and checks it, the block and the sect lock again before
 * each block it changes, and a job its player has switched off ends there. Spells spare air,
 * unbreakable and blast-proof blocks, every block entity and a locked sect; outward Qi also cuts
 * obsidian and the mod's block entities, but not the game's containers. Water in an area clears
 * without counting against its limit.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellDestruction {
    private static final int PROBE_BUDGET = 32_768;
    private static final int MAX_QUEUED_JOBS = 128;
    private static final float BLAST_PROOF = 1_200.0F;
    private static final Map<ServerLevel, Deque<Job>> QUEUES = new WeakHashMap<>();
    /** Blocks probed in the budget's tick. */
    private static int probes;
    private static int broken;
    private static WeakReference<ServerLevel> budgetLevel = new WeakReference<>(null);
    private static long budgetTime;

    /** The blocks broken in this tick and the jobs waiting. */
    public record Stats(int broken, int queuedJobs) {
    }

    /** Positions in turn, broken up to the limit while the source may break them. */
    private record Job(BlockBreakingSettings.Source source, boolean externalQi, boolean drop,
            Iterator<BlockPos> positions, int limit, float power, Predicate<BlockPos> filter,
            Consumer<BlockPos> removed, IntConsumer done) {
    }

    private SpellDestruction() {
    }

    /** Whether this tick of the level has probes left; a new tick starts a fresh budget. */
    public static boolean hasBudget(ServerLevel level) {
        if (budgetLevel.get() != level || budgetTime != level.m_46467_()) {
            budgetLevel = new WeakReference<>(level);
            budgetTime = level.m_46467_();
            probes = 0;
            broken = 0;
        }
        return probes < PROBE_BUDGET;
    }

    public static Stats stats(ServerLevel level) {
        hasBudget(level);
        Deque<Job> queue = QUEUES.get(level);
        return new Stats(broken, queue == null ? 0 : queue.size());
    }

    /** Whether a spell by the actor may break the block now. */
    public static boolean canBreakBlock(ServerLevel level, BlockPos pos, Entity actor) {
        return allowed(level, pos, BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, actor),
                false, Float.MAX_VALUE);
    }

    /** Whether outward Qi of the actor may cut the block now. */
    public static boolean canExternalQiBreakBlock(ServerLevel level, BlockPos pos, Entity actor) {
        return allowed(level, pos, BlockBreakingSettings.source(BlockBreakingSettings.Category.EXTERNAL_QI, actor),
                true, Float.MAX_VALUE);
    }

    /** Breaks the block at once, without drops, if a spell may. */
    public static boolean eraseImpactBlockNow(ServerLevel level, BlockPos pos, Entity actor) {
        return point(level, pos, false, actor, false, false);
    }

    /** Breaks the block at once if a spell may. */
    public static boolean breakNow(ServerLevel level, BlockPos pos, boolean drop, Entity actor) {
        return point(level, pos, drop, actor, false, false);
    }

    /** Breaks the block if a spell may, now or, past the budget, on a later tick; false if refused. */
    public static boolean breakBlock(ServerLevel level, BlockPos pos, boolean drop, Entity actor) {
        return point(level, pos, drop, actor, false, true);
    }

    /** Cuts the block if outward Qi may, now or, past the budget, on a later tick; false if refused. */
    public static boolean breakExternalQiBlock(ServerLevel level, BlockPos pos, boolean drop, Entity actor) {
        return point(level, pos, drop, actor, true, true);
    }

    /**
     * Queues an impact over the blocks of the box that pass the filter, in fracture order from the
     * centre: up to limit solid blocks no more blast resistant than power, with every water block
     * in the box. Each removed block goes to removed and, at the end, the count to done (0 when
     * switched off or refused). Returns the solid blocks it will break as the terrain stands now.
     */
    public static int area(ServerLevel level, Entity actor, AABB box, Vec3 centre, int limit, float power,
            Predicate<BlockPos> filter, Consumer<BlockPos> removed, IntConsumer done) {
        BlockBreakingSettings.Source source = BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, actor);
        long seed = BlockPos.m_274446_(centre).m_121878_();
        int accepted = 0;
        for (Iterator<BlockPos> it = new SpellFractureTraversal(box, seed); it.hasNext() && accepted < limit; ) {
            BlockPos pos = it.next();
            if (filter.test(pos) && !water(level.m_8055_(pos)) && allowed(level, pos, source, false, power)) {
                accepted++;
            }
        }
        Job job = new Job(source, false, false, new SpellFractureTraversal(box, seed), limit, power, filter, removed,
                done);
        if (!enqueue(level, job)) {
            done.accept(0);
            return 0;
        }
        return accepted;
    }

    /**
     * A bowl-shaped crater around the impact: a core of half the radius, an uneven rim from 0.7 to
     * 1.0 of it by the seed, up to radius above the impact at its centre and down to 0.6 of depth;
     * every column of it is one unbroken run.
     */
    public static boolean fractured(BlockPos pos, Vec3 impact, double radius, double depth, long seed) {
        double dx = pos.m_123341_() + 0.5D - impact.f_82479_;
        double dy = pos.m_123342_() + 0.5D - impact.f_82480_;
        double dz = pos.m_123343_() + 0.5D - impact.f_82481_;
        int sector = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI / 8.0D)) & 15;
        double rim = radius * (0.7D + 0.3D * SpellFractureTraversal.noise(seed, sector));
        double edge = 1.0D - (dx * dx + dz * dz) / (rim * rim);
        return edge > 0.0D && dy >= -depth * 0.6D * edge && dy <= radius * edge;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Deque<Job> queue = QUEUES.get(level);
        // A job that starts within the budget runs to its end.
        while (queue != null && !queue.isEmpty() && hasBudget(level)) {
            run(level, queue.poll());
        }
        if (queue != null && queue.isEmpty()) {
            QUEUES.remove(level);
        }
    }

    private static boolean point(ServerLevel level, BlockPos pos, boolean drop, Entity actor, boolean externalQi,
            boolean deferrable) {
        BlockBreakingSettings.Source source = BlockBreakingSettings.source(externalQi
                ? BlockBreakingSettings.Category.EXTERNAL_QI : BlockBreakingSettings.Category.SPELLS, actor);
        if (!allowed(level, pos, source, externalQi, Float.MAX_VALUE)) {
            return false;
        }
        if (deferrable && !hasBudget(level)) {
            return enqueue(level, new Job(source, externalQi, drop, List.of(pos.m_7949_()).iterator(), 1,
                    Float.MAX_VALUE, at -> true, null, null));
        }
        hasBudget(level);
        probes++;
        broken++;
        return level.m_46953_(pos, drop, source.entity());
    }

    private static boolean enqueue(ServerLevel level, Job job) {
        Deque<Job> queue = QUEUES.computeIfAbsent(level, key -> new ArrayDeque<>());
        return queue.size() < MAX_QUEUED_JOBS && queue.add(job);
    }

    private static void run(ServerLevel level, Job job) {
        int count = 0;
        while (job.positions().hasNext()) {
            BlockPos pos = job.positions().next();
            probes++;
            if (!job.filter().test(pos)) {
                continue;
            }
            if (!job.source().allowed()) {
                break;
            }
            BlockState state = level.m_8055_(pos);
            if (water(state)) {
                if (!SmallSectProtection.isLocked(level, pos)) {
                    level.m_7731_(pos, state.m_61138_(BlockStateProperties.f_61362_)
                            ? state.m_61124_(BlockStateProperties.f_61362_, false) : Blocks.f_50016_.m_49966_(), 3);
                }
            } else if (count < job.limit() && allowed(level, pos, job.source(), job.externalQi(), job.power())
                    && level.m_46953_(pos, job.drop(), job.source().entity())) {
                count++;
                broken++;
                if (job.removed() != null) {
                    job.removed().accept(pos);
                }
            }
        }
        if (job.done() != null) {
            job.done().accept(count);
        }
    }

    private static boolean water(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    /** Whether the source may break the block under the spell or outward-Qi rules. */
    private static boolean allowed(ServerLevel level, BlockPos pos, BlockBreakingSettings.Source source,
            boolean externalQi, float power) {
        BlockState state = level.m_8055_(pos);
        float hardness = state.m_60800_(level, pos);
        float resistance = state.m_60734_().m_7325_();
        BlockEntity blockEntity = level.m_7702_(pos);
        boolean spared = externalQi ? blockEntity instanceof BaseContainerBlockEntity
                : blockEntity != null || resistance >= BLAST_PROOF;
        return !state.m_60795_() && hardness >= 0.0F && !spared && resistance <= power
                && !SmallSectProtection.isLocked(level, pos) && source.allowed();
    }
}
