/*
 * Checks that ClothingWear.stage turns each garment's damage into wear stages 0 to 3, switching
 * exactly at each rounded-up quarter of maximum durability and dropping back to 0 after repair. An
 * untouched second stack shows the stage belongs to the stack, and two final checks cover the
 * empty stack and an item without durability.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ClothingWearGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void clothingUpdatesAtWearBoundariesAndAfterRepair(GameTestHelper helper) {
        for (Item item : new Item[] {
            ModItems.NEIJIA_CHESTPLATE.get(), ModItems.ZHONGYI.get(), ModItems.DAOFU_CHESTPLATE.get(),
            ModItems.DOUPENG.get(), ModItems.SHENYI.get(), ModItems.HECHANG.get(), ModItems.YUNJIAN.get(),
            ModItems.CULTIVATION_FAPAO.get(), ModItems.YUANLING_PAO.get(), ModItems.HUFU.get(), ModItems.MIANSHA.get(),
            ModItems.JIANGPA.get(), ModItems.FUTOU.get(), ModItems.WUSHA_HAT.get(), ModItems.SONG_WUSHA_HAT.get(),
            ModItems.CHANFU_JIN.get(), ModItems.EMBROIDERED_FOREHEAD_BAND.get(), ModItems.VEILED_DOULI.get(),
            ModItems.FANGKOU_QIAOJIAN_LV.get()
        }) {
            ItemStack worn = new ItemStack(item);
            // Never changed, so it must read stage 0 however far the worn stack has gone.
            ItemStack pristine = new ItemStack(item);
            int maximum = worn.m_41776_();
            helper.m_246336_(maximum > 0, "All garments must remain damageable");
            // Example with maximum 10: boundaries are (10+3)/4=3, (20+3)/4=5 and (30+3)/4=8, so
            // damage 2 reads 0, 3 reads 1, 4 reads 1, 5 reads 2, 7 reads 2 and 8 reads 3.
            for (int stage = 1; stage <= 3; stage++) {
                // Damage value where the given quarter of maximum durability is reached, rounded up
                int boundary = (maximum * stage + 3) / 4;
                worn.m_41721_(boundary - 1);
                helper.m_246336_(ClothingWear.stage(worn) == stage - 1, "Wear must not change before a durability threshold");
                worn.m_41721_(boundary);
                helper.m_246336_(ClothingWear.stage(worn) == stage, "Wear changes exactly at a durability threshold");
                helper.m_246336_(ClothingWear.stage(pristine) == 0, "Two stacks of the same item must not share visual wear");
            }
            // One below maximum lies past the third boundary, so the last stage must hold right up
            // to breaking.
            worn.m_41721_(maximum - 1);
            helper.m_246336_(ClothingWear.stage(worn) == 3, "Almost-broken clothing uses the final texture");
            worn.m_41721_(0);
            helper.m_246336_(ClothingWear.stage(worn) == 0, "Repair immediately restores the new texture");
        }
        helper.m_246336_(ClothingWear.stage(ItemStack.f_41583_) == 0, "Empty render contexts are safe");
        // A stack with no durability has a maximum of zero, so stage must return 0 without
        // dividing by it.
        helper.m_246336_(ClothingWear.stage(new ItemStack(net.minecraft.world.item.Items.f_41905_)) == 0, "Non-damageable stacks cannot divide by zero");
        helper.m_177412_();
    }
}
