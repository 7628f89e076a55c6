package com.example.immortal_cultivation_mod.lingzhou;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;

import com.mojang.authlib.GameProfile;

import java.util.List;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class LingzhouShipTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    private static ServerPlayer player(double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(HOST.server, level(), new GameProfile(UUID.randomUUID(), "captain"));
        player.m_6034_(x, y, z);
        level().m_7967_(player);
        return player;
    }

    @Test
    void anEmptyShipItemDeploysThePremadeShipAndIsUsedUp() {
        ServerPlayer player = player(1000.5, 100, 0.5);
        ItemStack stack = new ItemStack(ModItems.LINGZHOU.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(new Vec3(1000.5, 100, 10.5), Direction.UP, new BlockPos(1000, 99, 10), false);
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(level(), player, InteractionHand.MAIN_HAND, stack, hit));
        assertEquals(InteractionResult.CONSUME, result);
        LingzhouShipEntity ship = level().m_45976_(LingzhouShipEntity.class, new AABB(990, 90, 0, 1010, 130, 20)).get(0);
        assertNotNull(ship);
        assertTrue(ship.blocks().size() > 100);
        assertTrue(stack.m_41619_());
    }

    /** A 5 by 5 deck with the core in its middle and the helm two blocks south. */
    private static BlockPos buildHull(int x, boolean helm) {
        BlockPos core = new BlockPos(x, 100, 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level().m_46597_(core.m_7918_(dx, -1, dz), Blocks.f_50741_.m_49966_());
            }
        }
        level().m_46597_(core, ModBlocks.LINGZHOU_CORE_LOW.get().m_49966_());
        if (helm) level().m_46597_(core.m_7918_(0, 0, 2), ModBlocks.LINGZHOU_HELM.get().m_49966_());
        LingzhouCoreBlockEntity entity = (LingzhouCoreBlockEntity) level().m_7702_(core);
        entity.m_6836_(0, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get()));
        entity.m_6836_(4, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get()));
        return core;
    }

    /** The joined player uses the core block, then presses a button of its menu. */
    private static void pressCoreButton(BlockPos core, int action) {
        ServerPlayer player = HOST.player;
        player.f_8941_.m_7179_(player, level(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
        assertTrue(player.f_36096_ instanceof LingzhouCoreMenu);
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(action));
    }

    private static List<LingzhouShipEntity> shipsAround(BlockPos pos) {
        return level().m_45976_(LingzhouShipEntity.class, new AABB(pos).m_82400_(8));
    }

    @Test
    void activatingABuiltHullAtItsCoreTurnsItIntoAShip() {
        BlockPos core = buildHull(3000, true);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        List<LingzhouShipEntity> ships = shipsAround(core);
        assertEquals(1, ships.size());
        assertEquals(27, ships.get(0).blocks().size());
        assertTrue(level().m_8055_(core).m_60795_());
        assertTrue(level().m_8055_(core.m_7495_()).m_60795_());
    }

    @Test
    void aHullWithoutAHelmOrItsZhenpanStaysInTheWorld() {
        BlockPos noHelm = buildHull(3100, false);
        pressCoreButton(noHelm, LingzhouCoreMenu.ACTION_ACTIVATE);
        assertTrue(shipsAround(noHelm).isEmpty());
        assertTrue(level().m_8055_(noHelm).m_60734_() instanceof LingzhouCoreBlock);

        BlockPos noZhenpan = buildHull(3200, true);
        ((LingzhouCoreBlockEntity) level().m_7702_(noZhenpan)).m_6836_(0, ItemStack.f_41583_);
        pressCoreButton(noZhenpan, LingzhouCoreMenu.ACTION_ACTIVATE);
        assertTrue(shipsAround(noZhenpan).isEmpty());
        assertTrue(level().m_8055_(noZhenpan).m_60734_() instanceof LingzhouCoreBlock);
    }
}
