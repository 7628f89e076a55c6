/*
 * Game tests that place Qi fire and check it through the shared spirit-flame block entity. The
 * first test checks that the fire renders as an animated entity block, stays non-solid, still
 * applies the Qi burn on contact, gets no special-flame expiry ticker, and survives a forced tick
 * with a zero deadline. The second test strips the block entity to reproduce an older world, then
 * checks that chunk migration restores it once, without a deadline, and that True Fire keeps its
 * model renderer. Both tests use the same local position and reset it to air before succeeding.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 灵火可见性升级测试。
 *
 * <p>
 * 这些用例覆盖渲染边界：灵火必须改用服务端注册的 animated flame block entity，
 * 同时继续保持“无三分钟消失计时器”的永久语义。
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class QiFireVisualGameTests {
    /** 放置灵火时必须决定渲染/接触路径，但不能把它错误升级成别火独有的 3-minute lifecycle。 */
    @GameTest(m_177046_ = "fate_test")
    public static void animatedQiFireKeepsItsBurnAndDoesNotAcquireSpecialFireExpiry(GameTestHelper h) {
        // The helper turns this template-local spot into an absolute position for the direct level
        // calls below.
        BlockPos local = new BlockPos(3, 2, 3);
        BlockPos pos = h.m_177449_(local);
        h.m_177245_(local, ModBlocks.LING_FIRE.get());
        BlockState state = h.m_177100_().m_8055_(pos);

        h.m_246336_(state.m_60799_() == RenderShape.ENTITYBLOCK_ANIMATED,
                "Qi fire uses the animated flame renderer instead of vanilla cross planes");
        h.m_246336_(h.m_177100_().m_7702_(pos) instanceof SpiritFlameBlockEntity,
                "Placing Qi fire creates a registered shared render carrier");
        SpiritFlameBlockEntity flame = (SpiritFlameBlockEntity) h.m_177100_().m_7702_(pos);
        // kind() returns MORTAL for any block that is not a SpiritFlameBlock, so this checks that
        // the carrier is not treated as one of the special kinds.
        h.m_246336_(flame.isQiFire() && flame.kind() == FlameKind.MORTAL,
                "Renderer distinguishes blue Qi fire from the eight special flame kinds");
        h.m_246336_(state.m_60812_(h.m_177100_(), pos).m_83281_(), "Qi fire remains non-solid");

        // A freshly created cow is passed straight to the state's contact callback, which shows
        // the contact effect without any movement or ticking.
        Cow target = (Cow) EntityType.f_20557_.m_20615_(h.m_177100_());
        state.m_60682_(h.m_177100_(), pos, target);
        h.m_246336_(target.m_6060_() && target.m_21023_(ModEffects.QI_FIRE_BURN.get()),
                "The visual upgrade keeps the original Qi-burning contact effect");

        // 若灵火被错误视为“特殊火焰”：一旦注册同一个 BE 类型，
        // SpiritFlameBlock 的 expiry lifecycle 就会介入并在未来某一刻删除该方块。
        h.m_246336_(state.m_155944_(h.m_177100_(), ModBlockEntities.SPIRIT_FLAME.get()) == null,
                "Qi fire does not inherit the special flame's three-minute expiry ticker");
        // The saved tag is forced to a deadline of game time 0. A running world has already
        // reached that time, so serverTick would remove a special flame carrying this tag.
        CompoundTag saved = flame.m_187482_();
        saved.m_128356_("ExpiresAt", 0L);
        BlockEntity restored = BlockEntity.m_155241_(pos, state, saved);
        h.m_246336_(restored instanceof SpiritFlameBlockEntity,
                "Render carrier reloads with its registered block type");
        // serverTick returns early unless the level's block entity at pos is this exact object.
        // Without this registration the check below would pass without ever reaching the
        // block-type guard.
        h.m_177100_().m_151523_(restored);
        // serverTick's guard requires a SpiritFlameBlock, so for Qi fire it returns before the
        // deadline is compared with the current time.
        SpiritFlameBlockEntity.serverTick(h.m_177100_(), pos, state, (SpiritFlameBlockEntity) restored);
        h.m_246336_(h.m_177100_().m_8055_(pos).m_60713_(ModBlocks.LING_FIRE.get()),
                "Even a stale special-fire deadline cannot delete Qi fire");
        h.m_177245_(local, Blocks.f_50016_);
        h.m_177412_();
    }

    /**
     * Qi-fire blocks may already exist without a block entity. Migrating such a chunk must
     * repair those blocks by inserting their normal block-entity carrier, without inventing a
     * special-fire expiry deadline or confusing them with True Fire.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void oldQiFireBlocksGainRenderCarriersOnChunkMigration(GameTestHelper h) {
        // The setup matches the gates in migrateLoadedChunk: a flame state with no block entity in
        // a loaded chunk, followed by a repeat call that must find the entity already present.
        BlockPos local = new BlockPos(3, 2, 3);
        BlockPos pos = h.m_177449_(local);
        h.m_177245_(local, ModBlocks.LING_FIRE.get());
        LevelChunk chunk = h.m_177100_().m_46745_(pos);
        // Removing only the block entity leaves the Qi fire state in place. This reproduces a
        // flame block saved before it had a carrier.
        h.m_177100_().m_46747_(pos);
        h.m_246336_(!chunk.m_62954_().containsKey(pos),
                "Fixture represents an old Qi fire with no block entity");

        // Calling this directly, rather than through the chunk-load queue, repairs the chunk
        // within this tick. The return value only reports that the chunk passed the thread and
        // full-status gates, not that anything was repaired.
        h.m_246336_(SpiritFlameBlockEntity.migrateLoadedChunk(h.m_177100_(), chunk),
                "Migration accepts the loaded chunk");
        BlockEntity repaired = chunk.m_62954_().get(pos);
        // A carrier created by migration has never ticked, so expiresAt keeps its initial value of
        // -1.
        h.m_246336_(repaired instanceof SpiritFlameBlockEntity flame
                        && flame.isQiFire() && flame.expiresAt() == -1L,
                "Old placed Qi fires receive their blue animated carrier without an expiry deadline");
        // The second pass skips this position because the chunk already holds a block entity
        // there, so the same object must remain.
        SpiritFlameBlockEntity.migrateLoadedChunk(h.m_177100_(), chunk);
        h.m_246336_(chunk.m_62954_().get(pos) == repaired,
                "Repeated migration preserves the carrier");
        // True Fire is checked only through its default state's render shape, which must stay
        // MODEL.
        h.m_246336_(ModBlocks.ZHEN_FIRE.get().m_49966_().m_60799_()
                        == RenderShape.MODEL,
                "Legacy True Fire keeps its existing renderer");
        h.m_177245_(local, Blocks.f_50016_);
        h.m_177412_();
    }
}
