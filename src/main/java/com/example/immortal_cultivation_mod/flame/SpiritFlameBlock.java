/*
 * Block for the special flame kinds. It creates a SpiritFlameBlockEntity carrier, sends server
 * ticks for that type to SpiritFlameBlockEntity.serverTick for expiry, and leaves drawing to the
 * carrier's renderer. A living entity inside it takes the kind's contact damage at most once per
 * ready() window and is then given the burn effect. The block needs a sturdy top face below it and
 * becomes air as soon as that support is gone.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.LingFireBlock;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** 八种别火方块。承载接触伤害、碰撞和服务端寿命状态。 */
public final class SpiritFlameBlock extends LingFireBlock implements EntityBlock {
    private final FlameKind kind;

    public SpiritFlameBlock(FlameKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        // Rejecting non-special kinds guarantees that kind() is special for every instance, which
        // matters because SpiritFlameBurnEffect.ignite ignores non-special kinds.
        if (!kind.special()) {
            throw new IllegalArgumentException("Mortal fire uses vanilla blocks");
        }
        this.kind = kind;
    }

    public FlameKind kind() {
        return kind;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritFlameBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients and other block entity types get no ticker. The instanceof check inside guards
        // the cast, because the ticker is typed by T.
        if (!level.f_46443_ && type == ModBlockEntities.SPIRIT_FLAME.get()) {
            return (world, position, current, entity) -> {
                if (entity instanceof SpiritFlameBlockEntity flame) {
                    SpiritFlameBlockEntity.serverTick(world, position, current, flame);
                }
            };
        }
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // 火焰由方块实体渲染器绘制，这里不产生额外粒子。
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Returns early on the client, for non-living entities, and for living entities that fail
        // any of the status checks, including the player-only check.
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)
                || !living.m_6084_() || living.m_213877_() || living.m_5833_() || living.m_5825_()
                || (living instanceof Player player && player.m_7500_())) {
            return;
        }
        DamageSource source = server.m_269111_().m_269387_();
        // If the entity's check against this damage source returns true, nothing is applied, not
        // even a refresh.
        if (living.m_6673_(source)) {
            return;
        }
        // ready() both tests the timestamp and stamps it, so a true result here has already opened
        // the next 20-tick window.
        if (!SpiritFlameBurnEffect.ready(living)) {
            // Between hits, an entity that is burning and already carries a special burn is
            // refreshed with this block's kind. Walking into a different flame therefore switches
            // the shown kind without waiting for the next damage window.
            if (living.m_6060_() && SpiritFlameBurnEffect.kind(living) != null) {
                SpiritFlameBurnEffect.refresh(living, kind);
            }
            return;
        }
        // The burn is applied only when the hit lands, and ignite then re-stamps the damage tick
        // with the current game time.
        if (living.m_6469_(source, kind.contactDamagePerSecond())) {
            SpiritFlameBurnEffect.ignite(living, kind);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Checks the block below for a sturdy upward face; with air below, this is false.
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // When support is lost, the state becomes air in the same update rather than on a later
        // tick.
        return state.m_60710_(level, pos) ? super.m_7417_(state, direction, neighborState, level, pos, neighborPos)
                : Blocks.f_50016_.m_49966_();
    }
}
