/*
 * Runs hair styling through the shared host: the player places the table on stone, uses it, and
 * presses buttons on the real screen, whose draft reaches the server through PacketDistributor.
 * HairData reads back the hair worn, its style, colour and helmet mode, and the saved colours. A
 * draft naming another menu is sent first and must change nothing. The other rules are handed to
 * the game tests through run.
 */
package com.example.immortal_cultivation_mod.hair;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.screen.HairStylingScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Hair styling through the host: a player places the table, uses it and sends the screen's
 * draft; the first commit's game tests check the table's shape, the menu's rules, the Curios
 * slots and the skin colour picker.
 */
class HairTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void aPlacedTableOpensItsMenuAndTheScreensDraftStylesTheWornHair() {
        ServerPlayer player = HOST.player;
        ServerLevel level = HOST.server.m_129783_();
        // The floor sits far from other tests' blocks; the player stands at z -1.5, north of it.
        BlockPos floor = new BlockPos(8100, 79, 0);
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        player.m_6034_(8100.5D, 80.0D, -1.5D);
        player.m_146922_(0.0F);
        ItemStack table = new ItemStack(HairContent.TABLE_ITEM.get());
        player.m_21008_(InteractionHand.MAIN_HAND, table);
        // The hit is at the top face of the floor block, so the table goes into the block above,
        // pos.
        player.f_8941_.m_7179_(player, level, table, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0.0D, 0.5D, 0.0D), Direction.UP, floor, false));
        BlockPos pos = floor.m_7494_();
        // With the player on the north side, a NORTH facing turns the drawers toward them.
        assertEquals(Direction.NORTH, level.m_8055_(pos).m_61143_(HairStylingTableBlock.FACING), "its drawers face the player");

        // An empty-handed use on the placed table opens its menu.
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
        HairMenu menu = assertInstanceOf(HairMenu.class, player.f_36096_);
        // menu.f_38840_ + 1 names a menu the player does not have open, so the draft must be
        // dropped.
        PacketDistributor.sendToServer(new HairPayload(menu.f_38840_ + 1, 4, 0xABCDEF, 2, true));
        assertSame(menu, player.f_36096_, "a draft for another menu is dropped");
        // Nothing is equipped yet, since the dropped draft changed no equipment.
        assertTrue(HairData.equipped(player, "hair").m_41619_());

        HairStylingScreen screen = new HairStylingScreen(menu, player.m_150109_(), Component.m_237113_("table"));
        Minecraft.m_91087_().m_91152_(screen);
        List<? extends GuiEventListener> buttons = screen.m_6702_();
        // Button 1 pressed four times moves the style four steps from the first, giving 4.
        for (int next = 0; next < 4; next++) ((Button) buttons.get(1)).m_5691_();
        int color = HairData.colors(player, false)[2];
        ((Button) buttons.get(2 + 2)).m_5691_();
        int colors = HairData.colors(player, true).length;
        // The three buttons right after the colour row are pressed once each; afterwards the
        // helmet mode is 2, one on from the default, and the draft has been applied and has closed
        // the menu.
        for (int last = 2 + colors; last < 2 + colors + 3; last++) ((Button) buttons.get(last)).m_5691_();
        ItemStack hair = HairData.equipped(player, "hair");
        assertEquals(4, HairData.style(hair), "four styles on from the first");
        assertEquals(color, HairData.color(hair));
        assertEquals(2, HairData.helmet(hair), "the helmet mode one on from the default");
        assertEquals(color, HairData.colors(player, true)[0], "the colour is saved");
        assertNotSame(menu, player.f_36096_, "the applied draft closes the menu");
        // Clears the screen so no later test starts with it open.
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void theTableTheMenuTheCuriosSlotsAndThePickerKeepTheirRules() {
        run(HairGameTests::tablePlacementFacesPlayerAndRotatesMirrorHitbox,
                HairGameTests::emptySlotAndRepeatedStylingNeverCreateSpareItems,
                HairGameTests::accessoriesRemainIndependentAndAreNotGeneratedByTheTable,
                HairGameTests::invalidDraftsAndDistantTablesCannotChangeEquipment,
                HairGameTests::itemAndCuriosPersistenceKeepIndependentColors,
                HairGameTests::itemsOnlyFitTheirDedicatedCuriosSlots,
                HairGameTests::pixelPickerReadsExactFaceCoordinatesAndColorChannels);
    }
}
