package com.example.immortal_cultivation_mod.flame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The flame vessel in the host's level: a click takes a flame in sight, a sneaking use lets it out again. */
class FlameVesselTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void aClickCapturesAFlameInSightAndASneakingUseReleasesTheSameFlame() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        player.m_6034_(9100.5D, 81.0D, 0.5D);
        ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        SpiritFlameEntity flame = SpiritFlameEntity.spawn(level, new Vec3(9100.5D, 81.5D, 3.5D), FlameKind.EARTH);
        UUID identity = flame.m_20148_();
        level.m_46597_(new BlockPos(9100, 82, 2), Blocks.f_50069_.m_49966_());
        level.m_46597_(new BlockPos(9100, 81, 2), Blocks.f_50069_.m_49966_());
        assertEquals(InteractionResult.FAIL, player.m_36157_(flame, InteractionHand.MAIN_HAND));
        level.m_46597_(new BlockPos(9100, 82, 2), Blocks.f_50016_.m_49966_());
        level.m_46597_(new BlockPos(9100, 81, 2), Blocks.f_50016_.m_49966_());
        assertEquals(InteractionResult.CONSUME, player.m_36157_(flame, InteractionHand.MAIN_HAND));
        assertTrue(flame.m_213877_());
        assertSame(FlameKind.EARTH, FlameVesselItem.flame(vessel));
        assertTrue(player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance").m_128469_("Observed")
                .m_128451_("guide_flame_captured") > 0, "the Dao guidance saw the capture");

        BlockPos floor = new BlockPos(9102, 80, 0);
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        player.m_20260_(true);
        InteractionResult released = vessel.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        player.m_20260_(false);
        assertEquals(InteractionResult.CONSUME, released);
        assertNull(FlameVesselItem.flame(vessel));
        SpiritFlameEntity out = (SpiritFlameEntity) level.m_8791_(identity);
        assertSame(FlameKind.EARTH, out.kind());
        assertEquals(new BlockPos(9102, 81, 0), out.m_20183_());
        out.m_146870_();
    }
}
