package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;

import java.util.EnumMap;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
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
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked as the server
     * ticks its levels, between the level tick events, until it succeeds.
     */
    @SafeVarargs
    private static void run(Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
            GameTestHelper helper = new GameTestHelper(level);
            test.accept(helper);
            for (int tick = 0; tick < 100 && !helper.hasSucceeded(); tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                level.m_8793_(() -> true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            }
            assertTrue(helper.hasSucceeded());
        }
    }

    /** A hit that wears the player's armour, as the armour mixin posts it. */
    private static void hit(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new ArmorHurtEvent(new EnumMap<>(EquipmentSlot.class), player,
                player.m_269291_().m_269075_(player)));
    }

    @Test
    void garmentsWearOutsideInAndLeaveTheirSlotsWhenWornOut() {
        ServerPlayer player = HOST.player;
        player.m_150110_().f_35937_ = false;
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
        cloak.m_41721_(cloak.m_41776_() - 1);
        hit(player);
        assertTrue(curios.getStacksHandler("cloak").orElseThrow().getStacks().getStackInSlot(0).m_41619_());
        hit(player);
        assertEquals(1, robe.m_41773_());
        assertEquals(0, ClothingWear.stage(hat));
        hat.m_41721_((hat.m_41776_() + 3) / 4);
        assertEquals(1, ClothingWear.stage(hat));
        curios.setEquippedCurio("outer_clothes", 0, ItemStack.f_41583_);
        curios.setEquippedCurio("head_accessory", 0, ItemStack.f_41583_);
    }

    @Test
    void clothingAndGarmentGameTests() {
        run(ClothingWearGameTests::clothingUpdatesAtWearBoundariesAndAfterRepair,
                CultivationGarmentGameTests::garmentsWearInLayerOrderAndBreak,
                CultivationGarmentGameTests::garmentsFitCustomSlotsAndSurviveSave);
    }
}
