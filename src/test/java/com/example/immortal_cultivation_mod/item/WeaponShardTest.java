/*
 * Breaks one weapon and reforges it through the hosted server, then passes the shard game tests to
 * the shared runner. The weapon gets two ranks of sharpness layers. It is worn to its last point
 * and filled past its Qi limit, so server ticks break it while it is held. The shards dropped near
 * the player go into a ding over a fire with two stacks of spirit stones, and the start button is
 * pressed on a shown screen. A copy taken before the break, repaired and with its Qi capped, is
 * the stack the ding's output must match.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.MenuButtons;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Weapon shards: a restricted weapon that breaks in the player's hand drops its shards, and a ding
 * over a fire, started from its screen, reforges the whole set with spirit stones into the weapon,
 * which then holds its Qi; the first commit's game tests check the shards' layers, the sets, the
 * drops of mobs and players, forging with shards and the ding's reforge.
 */
class WeaponShardTest {
    /**
     * One host is started for the class, and both tests share its server and player, so anything a
     * test leaves on the player carries over to the next.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void aWeaponBrokenByOverflowingQiDropsItsShardsAndTheDingsButtonsReforgeTheWholeSetToHoldAgain() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        // This test works at x 7500 so its blocks and drops stay out of other tests' search boxes.
        player.m_6034_(7500.5D, 80.0D, 0.5D);
        ItemStack weapon = new ItemStack(ModItems.DAO.get());
        // There is one layer count per restriction type, indexed by ordinal, and only sharpness
        // gets 72. The loop adds and evolves twice, giving two ranks, which the drop check later
        // ties to two shards.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 72;
        for (int rank = 0; rank < 2; rank++) {
            WeaponRestrictionSystem.addRestrictions(weapon, layers);
            WeaponRestrictionSystem.evolve(weapon);
        }
        // One point of durability is left, so 100 Qi over the storage limit is enough to finish
        // the weapon.
        weapon.m_41721_(weapon.m_41776_() - 1);
        QiInfusedWeapon.setQi(weapon, QiInfusedWeapon.storageLimit(weapon) + 100.0D);
        // Snapshot taken before the break, with its damage reset to 0: the repaired form the
        // reforge has to give back.
        ItemStack expected = weapon.m_41777_();
        expected.m_41721_(0);
        player.m_21008_(InteractionHand.MAIN_HAND, weapon);
        // At most 20 ticks, stopping early once the held stack has become empty.
        for (int tick = 0; tick < 20 && !weapon.m_41619_(); tick++) HOST.server.m_5705_(() -> true);
        // Only item entities within 2 blocks whose stack counts as a populated shard are kept, so
        // other drops nearby are not counted.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(player.m_20183_()).m_82400_(2),
                drop -> WeaponShardSystem.populated(drop.m_32055_()));
        assertTrue(weapon.m_41619_(), "the overflowing Qi wore the weapon through");
        assertEquals(2, drops.size(), "one shard per rank");

        BlockPos pos = new BlockPos(7510, 80, 0);
        // Fire goes in the block under the ding, since the reforge runs over a fire.
        level.m_46597_(pos.m_7495_(), Blocks.f_50683_.m_49966_());
        level.m_46597_(pos, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) level.m_7702_(pos);
        // Gives the player 1000 Qi before the start.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(1_000));
        // Slot 1 first holds only one of the two shards, and slots 2 and 3 hold 64 stones each,
        // 128 in all.
        ding.m_6836_(1, drops.get(0).m_32055_());
        ding.m_6836_(2, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        ding.m_6836_(3, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        player.m_6034_(7510.5D, 80.0D, 2.5D);
        player.m_5893_(ding);
        // The screen is built on the player's open ding menu, and the start button is the one that
        // screen adds, looked up by the menu's index.
        Button start = MenuButtons.show(player, new DingScreen((DingMenu) player.f_36096_, player.m_150109_(),
                Component.m_237113_("ding"))).get(DingMenu.START_BUTTON);
        start.m_5691_();
        // data(4) reads 1 while a reforge runs. With one shard of the two it stays 0.
        assertEquals(0, ding.data(4), "half a set is refused");
        ding.m_6836_(4, drops.get(1).m_32055_());
        start.m_5691_();
        assertEquals(1, ding.data(4), "the whole set reforges without a slip");
        // Runs at most data(3) + 1 ticks and stops as soon as data(4) leaves 1, that is, once the
        // reforge has ended.
        for (int tick = 0; tick <= ding.data(3) && ding.data(4) == 1; tick++) HOST.server.m_5705_(() -> true);
        // The expected weapon holds exactly its storage limit, not the 100 over it carried before
        // the break.
        QiInfusedWeapon.setQi(expected, QiInfusedWeapon.storageLimit(expected));
        ItemStack reforged = ding.m_8020_(DingBlockEntity.OUTPUT_SLOT);
        assertTrue(ItemStack.m_41728_(expected, reforged), "the weapon as it was, repaired, its Qi within its limit");
        assertTrue(ding.m_8020_(1).m_41619_() && ding.m_8020_(2).m_41619_()
                && ding.m_8020_(3).m_41619_() && ding.m_8020_(4).m_41619_(), "the set and the stones are spent");
        // The container is closed and the client screen cleared before the hold check, so the
        // ding's menu is not open during it.
        player.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
        player.m_21008_(InteractionHand.MAIN_HAND, reforged);
        // 60 ticks is three seconds in hand. Damage must stay 0, so the capped Qi no longer wears
        // the weapon down.
        for (int tick = 0; tick < 60; tick++) HOST.server.m_5705_(() -> true);
        assertEquals(0, reforged.m_41773_(), "held for three seconds, the reforged weapon stays whole");
    }

    @Test
    void shardsSplitReforgeDropAndForgeAsTheGameTestsSay() {
        // Each shard game test is run through the shared runner.
        run(WeaponShardGameTests::spiritWeaponShardDropsExcessLayers,
                WeaponShardGameTests::blankAndMortalWeaponsHaveNoShardStats,
                WeaponShardGameTests::completeSetsRestoreOriginalComponentsAndRejectMixedPieces,
                WeaponShardGameTests::actualDurabilityBreakDropsOneSetForMobs,
                WeaponShardGameTests::playerAndQiOverflowBreaksProduceExactlyOneSet,
                WeaponShardGameTests::shardsTransferThroughMoldAndTemperingWithoutDoubleApplying,
                WeaponShardGameTests::furnaceReforgeConsumesEntireSetAndExactly128Stones,
                WeaponShardGameTests::interruptedReforgeKeepsAllIngredients);
    }
}
