package com.example.immortal_cultivation_mod.flame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A flame seed (or the wood flame's heart): used on a block, it awakens its flame in the free
 * space beside the clicked face, where a vessel can take it. One is used up outside creative.
 */
public class FlameSeedItem extends Item {
    private final FlameKind kind;

    public FlameSeedItem(Properties properties, FlameKind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        BlockPos target = context.m_8083_().m_121945_(context.m_43719_());
        Player player = context.m_43723_();
        if (player == null || !player.m_36204_(target, context.m_43719_(), context.m_43722_())
                || !context.m_43725_().m_8055_(target).m_60795_()
                || !context.m_43725_().m_45976_(SpiritFlameEntity.class, new AABB(target)).isEmpty()) {
            return InteractionResult.FAIL;
        }
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        if (SpiritFlameEntity.spawn(level, Vec3.m_82512_(target), kind) == null) return InteractionResult.FAIL;
        if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
