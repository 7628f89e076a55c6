/*
 * Runs garment, talisman and wanted-poster behaviour on one booted host whose player, level and
 * server every test shares. Garments are put into named curio slots and worn by posting
 * ArmorHurtEvent. Talismans are drawn by driving the table's screen with button presses and a
 * mouse stroke, and used through the player's item-use handler; server ticks let the results land.
 * Tests work at separate x coordinates (9100, 9200) and put back most blocks, hands, screens and
 * slots they set, so later tests start from a plain player. The last test hands three game tests
 * to GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingScreen;
import com.example.immortal_cultivation_mod.screen.TalismanMessageScreen;
import com.example.immortal_cultivation_mod.screen.WantedOrderScreen;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Garments worn in their curio slots and worn out by hits, talismans drawn and used, the message
 * a talisman sends and the wanted order's poster, each through the host's part; then the first
 * commit's clothing and garment game tests.
 */
class GarmentTalismanTest {
    /**
     * Started once when the class loads. Its player and server are reused by every test here, so
     * anything one test leaves equipped, open or placed is seen by the next.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** A hit that wears the player's armour, as the armour mixin posts it. */
    private static void hit(ServerPlayer player) {
        // The slot map is empty, so any wear seen afterwards comes from the mod's listener on this
        // event. The damage source is built from the player itself.
        MinecraftForge.EVENT_BUS.post(new ArmorHurtEvent(new EnumMap<>(EquipmentSlot.class), player,
                player.m_269291_().m_269075_(player)));
    }

    /**
     * Cloak and hat each take one point on the first hit while the robe stays at 0, so the outer
     * layers wear first. A worn-out cloak leaves its slot, and only the next hit reaches the robe.
     */
    @Test
    void garmentsWearOutsideInAndLeaveTheirSlotsWhenWornOut() {
        ServerPlayer player = HOST.player;
        player.m_150110_().f_35937_ = false;
        // Fails the test at once if the player has no curio inventory.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
        ItemStack cloak = new ItemStack(ModItems.HECHANG.get());
        ItemStack robe = new ItemStack(ModItems.SHENYI.get());
        ItemStack hat = new ItemStack(ModItems.FUTOU.get());
        curios.setEquippedCurio("cloak", 0, cloak);
        curios.setEquippedCurio("outer_clothes", 0, robe);
        curios.setEquippedCurio("head_accessory", 0, hat);
        hit(player);
        assertEquals(1, cloak.m_41773_());
        assertEquals(0, robe.m_41773_());
        assertEquals(1, hat.m_41773_());
        // Leaves the cloak one point short of its maximum, so the next hit is the one that wears
        // it out.
        cloak.m_41721_(cloak.m_41776_() - 1);
        hit(player);
        // Worn out, the cloak is taken off: slot 0 of the cloak handler now reads empty rather
        // than holding a broken stack.
        assertTrue(curios.getStacksHandler("cloak").orElseThrow().getStacks().getStackInSlot(0).m_41619_());
        // With no cloak left in front of it, this hit wears the robe from 0 to 1.
        hit(player);
        assertEquals(1, robe.m_41773_());
        assertEquals(0, ClothingWear.stage(hat));
        // (max + 3) / 4 is a quarter of the maximum rounded up; a maximum of 100 gives 103 / 4 =
        // 25. By that much wear the hat has moved from stage 0 to stage 1.
        hat.m_41721_((hat.m_41776_() + 3) / 4);
        assertEquals(1, ClothingWear.stage(hat));
        // Empties the remaining garment slots so later tests on the shared player start unclothed.
        curios.setEquippedCurio("outer_clothes", 0, ItemStack.f_41583_);
        curios.setEquippedCurio("head_accessory", 0, ItemStack.f_41583_);
    }

    /** A mouse stroke down the middle of the screen's canvas, 180 and 8 into its 288 by 166 image centred on the window. */
    private static void strokeDownTheCanvas(TalismanDrawingScreen screen) {
        // The 288 by 166 image is centred, so its left edge is (width - 288) / 2. A window 480
        // wide gives 96 + 180 + 50 = 326 as the stroke's x.
        int left = (screen.f_96543_ - 288) / 2 + 180 + 50;
        int top = (screen.f_96544_ - 166) / 2 + 8;
        // The stroke starts 10 below the canvas top. The loop then drags it one pixel at a time
        // down to 90, giving 80 drag steps on one column.
        screen.m_6375_(left, top + 10, 0);
        for (int y = 11; y <= 90; y++) screen.m_7979_(left, top + y, 0, 0.0D, 1.0D);
    }

    /**
     * One drawing costs one paper, one ink and 20 Qi (100 to 80). The instant button is refused
     * until the proficiency count reaches MASTERY_SUCCESSES; once allowed, it costs the same again
     * (paper and ink 2 to 1, Qi 80 to 60). With the paper taken out, begin and draw are both
     * refused and spend nothing, so ink stays at 1 and Qi at 60.
     */
    @Test
    void aTalismanDrawnByAMouseStrokeOnTheTablesScreenSpendsPaperInkAndQiAndIsRefusedWithoutPaper() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        player.m_150110_().f_35937_ = false;
        player.m_6034_(9200.5D, 80.0D, 0.5D);
        BlockPos pos = new BlockPos(9201, 80, 0);
        level.m_46597_(pos, ModBlocks.TALISMAN_DRAWING_TABLE.get().m_49966_());
        // Using the table block through the host's game-mode handler opens its menu as the
        // player's container, which the next line casts.
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        TalismanDrawingMenu menu = (TalismanDrawingMenu) player.f_36096_;
        TalismanDrawingTableBlockEntity table = menu.table();
        table.m_6836_(TalismanDrawingTableBlockEntity.PAPER_SLOT, new ItemStack(ModItems.TALISMAN_PAPER.get(), 3));
        table.m_6836_(TalismanDrawingTableBlockEntity.INK_SLOT, new ItemStack(ModItems.CINNABAR_INK.get(), 3));
        table.m_6836_(TalismanDrawingTableBlockEntity.FORMULA_SLOT, new ItemStack(ModItems.CHUANYIN_FORMULA.get()));
        // Starting from exactly 100 Qi lets the 20 each drawing costs be read off directly.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100));
        TalismanDrawingScreen screen = new TalismanDrawingScreen(menu, player.m_150109_(), Component.m_237113_("table"));
        Minecraft.m_91087_().m_91152_(screen);
        // The test depends on the widget order: 0 begin, 1 draw, 2 the Qi-control box (set to 90),
        // 3 instant draw.
        Button begin = (Button) screen.m_6702_().get(0);
        Button draw = (Button) screen.m_6702_().get(1);
        ((EditBox) screen.m_6702_().get(2)).m_94144_("90");

        // Begin must come before the stroke; the later refusal case shows a draw without a started
        // drawing reports RESULT_DRAWING_NOT_STARTED.
        begin.m_5691_();
        strokeDownTheCanvas(screen);
        draw.m_5691_();
        ItemStack drawn = table.m_8020_(TalismanDrawingTableBlockEntity.OUTPUT_SLOT);
        assertTrue(drawn.m_150930_(ModItems.CHUANYIN_TALISMAN.get()));
        // Table data index 1 holds the result code, index 2 how well the stroke matched the
        // pattern (100 here), and index 3 the quality stored on the talisman.
        assertEquals(TalismanDrawingTableBlockEntity.RESULT_SUCCESS, table.data(1));
        assertEquals(100, table.data(2), "the stroke follows the pattern");
        // The 90 typed into the box is saved as QiControl inside the stack's TalismanDrawing tag.
        assertEquals(90, drawn.m_41783_().m_128469_("TalismanDrawing").m_128451_("QiControl"));
        assertEquals(table.data(3), drawn.m_41783_().m_128451_("TalismanQuality"));
        assertTrue(table.data(3) >= TalismanItem.Quality.HIGH.id());
        assertEquals(2, table.m_8020_(TalismanDrawingTableBlockEntity.PAPER_SLOT).m_41613_());
        assertEquals(2, table.m_8020_(TalismanDrawingTableBlockEntity.INK_SLOT).m_41613_());
        assertEquals(80, ModAttachments.getData(player).qi());

        // Empties the output slot so the instant draw's talisman can be told apart from the first
        // one.
        table.m_8016_(TalismanDrawingTableBlockEntity.OUTPUT_SLOT);
        Button instant = (Button) screen.m_6702_().get(3);
        instant.m_5691_();
        assertEquals(TalismanDrawingTableBlockEntity.RESULT_NOT_MASTERED, table.data(1), "one drawing is no mastery");
        ModAttachments.setData(player, ModAttachments.getData(player).withAddedMethodProficiency(
                TalismanRecipes.successKey("chuanyin"), TalismanRecipes.MASTERY_SUCCESSES));
        instant.m_5691_();
        assertTrue(table.m_8016_(TalismanDrawingTableBlockEntity.OUTPUT_SLOT).m_150930_(ModItems.CHUANYIN_TALISMAN.get()),
                "mastered, it is drawn at once");
        // Removes the last paper, which the instant draw left at 1.
        table.m_8016_(TalismanDrawingTableBlockEntity.PAPER_SLOT);
        begin.m_5691_();
        assertEquals(TalismanDrawingTableBlockEntity.RESULT_PAPER_TOO_WEAK, table.data(1));
        strokeDownTheCanvas(screen);
        draw.m_5691_();
        assertEquals(TalismanDrawingTableBlockEntity.RESULT_DRAWING_NOT_STARTED, table.data(1));
        assertTrue(table.m_8020_(TalismanDrawingTableBlockEntity.OUTPUT_SLOT).m_41619_());
        assertEquals(1, table.m_8020_(TalismanDrawingTableBlockEntity.INK_SLOT).m_41613_());
        assertEquals(60, ModAttachments.getData(player).qi());
        // Closes the screen and menu and turns the table back into air, so later tests meet none
        // of it.
        Minecraft.m_91087_().m_91152_(null);
        player.m_6915_();
        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
    }

    @Test
    void forbiddenAirTalismanAimedAtABlockTopSetsAWardAndIsUsedUp() {
        ServerPlayer player = HOST.player;
        ServerLevel level = player.m_284548_();
        player.m_150110_().f_35937_ = false;
        player.m_6034_(9100.5D, 81.0D, 0.5D);
        player.m_146926_(90.0F);
        BlockPos ground = new BlockPos(9100, 79, 0);
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        ItemStack talismans = new ItemStack(ModItems.FORBIDDEN_AIR_TALISMAN.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, talismans);
        player.f_8941_.m_6261_(player, level, talismans, InteractionHand.MAIN_HAND);
        // One server tick lets the ward entity be added before it is searched for.
        HOST.server.m_5705_(() -> true);
        assertEquals(1, talismans.m_41613_());
        List<TalismanWardEntity> wards = level.m_6443_(TalismanWardEntity.class,
                new AABB(ground).m_82400_(2.0D), ward -> true);
        assertEquals(1, wards.size());
        // The ward sits between 80 and 80.1, just on top of the block at y 79, and one of the two
        // talismans is spent.
        assertTrue(wards.get(0).m_20186_() > 80.0D && wards.get(0).m_20186_() < 80.1D);
        player.m_146926_(-90.0F);
        // Turned to -90, the use finds no block top: the count stays at 1 and no second ward is
        // made.
        player.f_8941_.m_6261_(player, level, talismans, InteractionHand.MAIN_HAND);
        assertEquals(1, talismans.m_41613_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        level.m_46597_(ground, Blocks.f_50016_.m_49966_());
        // The ward is removed by hand so it does not linger in the shared level.
        wards.get(0).m_146870_();
    }

    @Test
    void theMessageScreenSendsAMessageToTheNamedPlayerAndBlankFieldsSendNothing() {
        ServerPlayer sender = HOST.player;
        List<Component> received = new ArrayList<>();
        // The anonymous subclass overrides the message method so every message the receiver gets
        // is kept in the list instead of being sent anywhere.
        ServerPlayer receiver = new ServerPlayer(HOST.server, sender.m_284548_(),
                new GameProfile(UUID.randomUUID(), "Listener")) {
            @Override
            public void m_213846_(Component message) {
                received.add(message);
            }
        };
        receiver.m_6034_(sender.m_20185_() + 50.0D, sender.m_20186_(), sender.m_20189_());
        // The connection is bound to an embedded Netty channel before the receiver joins the
        // server, so it has a channel to write to without a real network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        HOST.server.m_6846_().m_11261_(connection, receiver);
        sender.m_150110_().f_35937_ = false;
        ItemStack talismans = new ItemStack(ModItems.CHUANYIN_TALISMAN.get(), 2);
        sender.m_21008_(InteractionHand.MAIN_HAND, talismans);

        TalismanMessageScreen screen = new TalismanMessageScreen(false);
        Minecraft.m_91087_().m_91152_(screen);
        EditBox target = (EditBox) screen.m_6702_().get(0);
        EditBox message = (EditBox) screen.m_6702_().get(1);
        target.m_94144_("Listener");
        message.m_94144_("   ");
        // 257 is GLFW's Enter key code; it submits the form as a player would.
        screen.m_7933_(257, 0, 0);
        HOST.server.m_5705_(() -> true);
        // A message of only spaces counts as blank: nothing arrives and the screen stays open.
        assertTrue(received.isEmpty());
        assertEquals(screen, Minecraft.m_91087_().f_91080_);

        message.m_94144_("Meet me at the pavilion");
        screen.m_7933_(257, 0, 0);
        HOST.server.m_5705_(() -> true);
        assertEquals(1, received.size());
        // The typed text arrives as argument 1 of the translatable message the receiver got.
        assertEquals("Meet me at the pavilion",
                ((TranslatableContents) received.get(0).m_214077_()).m_237523_()[1]);
        // A sent message uses up one talisman (2 to 1) and closes the screen.
        assertEquals(1, talismans.m_41613_());
        assertEquals(null, Minecraft.m_91087_().f_91080_);
        sender.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void aWantedOrderMadeByAnNpcOpensItsPosterOnTheClient() {
        ServerPlayer player = HOST.player;
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(player.m_284548_());
        ItemStack order = NpcProfile.createWantedOrder(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        player.m_21008_(InteractionHand.MAIN_HAND, order);
        player.f_8941_.m_6261_(player, player.m_284548_(), order, InteractionHand.MAIN_HAND);
        // The poster opens on the client only after this tick.
        HOST.server.m_5705_(() -> true);
        WantedOrderScreen poster = (WantedOrderScreen) Minecraft.m_91087_().f_91080_;
        assertEquals(profile.m_128461_("Name"), poster.order().name());
        assertEquals(profile.m_128461_("Realm"), poster.order().realm());
        assertEquals(profile.m_128461_("Skin"), poster.order().skin());
        // The reward field holds the string the spirit stone item returns from m_5524_, and the
        // count is 10.
        assertEquals(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get().m_5524_(),
                poster.order().reward());
        assertEquals(10, poster.order().count());
        Minecraft.m_91087_().m_91152_(null);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Runs the clothing and garment game tests through GameTestRuns.run in the booted level.
     */
    @Test
    void clothingAndGarmentGameTests() {
        run(ClothingWearGameTests::clothingUpdatesAtWearBoundariesAndAfterRepair,
                CultivationGarmentGameTests::garmentsWearInLayerOrderAndBreak,
                CultivationGarmentGameTests::garmentsFitCustomSlotsAndSurviveSave);
    }
}
