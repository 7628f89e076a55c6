/*
 * Forges a dao in a bronze ding over each special spirit flame and checks what the flame adds:
 * more durability that does not compound, fire, extra damage, less trial wear and a stronger Qi
 * burn. ding builds the ding over a flame with a slip and its full-purity materials, forge runs
 * the forging to the end on the shared host and tempers the mold into a weapon, and hit measures
 * the health a fresh zombie loses to one hit of 4. The last test lets a wooden batch fail over the
 * wood flame and counts what stays in each input slot.
 */
package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * A weapon forged in a ding over a special spirit flame and tempered by its smith carries that
 * flame's stats into the host's hurt path and the weapon's trial.
 */
class FlameForgedStatsTest {
    /**
     * Shared by all tests; forges run at different x positions so their dings do not overlap.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    /** A bronze ding over the fire, on stone, holding the dao's slip and its materials of full purity. */
    private static DingBlockEntity ding(BlockPos pos, Block fire, Item slip) {
        level().m_46597_(pos.m_6630_(-2), Blocks.f_50069_.m_49966_());
        level().m_46597_(pos.m_7495_(), fire.m_49966_());
        level().m_46597_(pos, ModBlocks.QINGTONG_YINHUO_DING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) level().m_7702_(pos);
        ding.m_6836_(0, new ItemStack(slip));
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(ding.m_8020_(0));
        int slot = 1;
        // Each required material fills the next slot from 1 up, in the map's order, and the spirit
        // stones take the slot after the last one.
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            ding.m_6836_(slot++, pure(new ItemStack(entry.getKey(), entry.getValue())));
        }
        ding.m_6836_(slot, new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), recipe.spiritStoneCount()));
        return ding;
    }

    /**
     * Stores purity 100 under immortal_cultivation_mod.purity in the stack's custom data,
     * replacing any custom data it had.
     */
    private static ItemStack pure(ItemStack stack) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("immortal_cultivation_mod.purity", 100);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /** A dao forged at the recipe's heat over the flame and tempered by using its mold; held in the main hand. */
    private static ItemStack forge(int x, FlameKind flame) {
        ServerPlayer player = HOST.player;
        // 100,000 Qi is set first so the player can start the forging and heat the ding.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100_000));
        DingBlockEntity ding = ding(new BlockPos(x, 80, 40), flame.block(), ModItems.DAO_YUJIAN.get());
        player.m_5893_(ding);
        DingMenu menu = (DingMenu) player.f_36096_;
        menu.startForging(player);
        assertTrue(menu.forging(), "the dao is forged over " + flame);
        // A heat pulse is given only while below the target temperature, and the loop ends at
        // maxProgress ticks or as soon as forging stops.
        for (int tick = 0; tick < menu.maxProgress() && menu.forging(); tick++) {
            if (menu.temperature() < menu.targetTemperature()) ding.heatPulse(player);
            DingBlockEntity.serverTick(level(), ding.m_58899_(), ding.m_58900_(), ding);
        }
        // The menu is closed before the mold is taken from the output slot and used in the main
        // hand.
        player.m_6915_();
        ItemStack mold = ding.m_8020_(DingBlockEntity.OUTPUT_SLOT);
        player.m_21008_(InteractionHand.MAIN_HAND, mold);
        player.f_8941_.m_6261_(player, level(), mold, InteractionHand.MAIN_HAND);
        ItemStack weapon = player.m_21205_();
        // Using the mold must leave a forged dao in the main hand.
        assertTrue(weapon.m_150930_(ModItems.DAO.get()) && ForgingSystem.isForgedWeapon(weapon));
        return weapon;
    }

    /** What a fresh zombie loses to the player's melee hit of 4 with the weapon held. */
    private static float hit(ItemStack weapon, Zombie target) {
        HOST.player.m_21008_(InteractionHand.MAIN_HAND, weapon);
        float before = target.m_21223_();
        target.m_6469_(level().m_269111_().m_269075_(HOST.player), 4.0F);
        return before - target.m_21223_();
    }

    private static Zombie zombie() {
        return EntityType.f_20501_.m_20615_(level());
    }

    @Test
    void aCrimsonForgedDaoIsTougherAndSetsWhatItHitsOnFire() {
        // Guidance state is cleared so the special_forging index starts from 0 and the forge alone
        // moves it to 1.
        HOST.player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        ItemStack crimson = forge(6000, FlameKind.CRIMSON);
        assertEquals(1, HOST.player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance")
                .m_128469_("ObjectiveIndex").m_128451_("special_forging"), "the guidance saw the special flame's forging");
        int max = StackData.get(crimson, DataComponents.MAX_DAMAGE);
        // The maximum is the dao's base durability times 1.05 rounded up; a base of 250 would give
        // 262.5, stored as 263.
        assertEquals((int) Math.ceil(ModItems.DAO.get().m_41462_() * 1.05D), max, "5% more durability");
        ForgingSystem.applyForgedDurability(crimson);
        // Applying forged durability again leaves the same maximum instead of adding another 5%.
        assertEquals(max, StackData.get(crimson, DataComponents.MAX_DAMAGE), "the bonus never compounds");

        Zombie target = zombie();
        hit(crimson, target);
        assertTrue(target.m_6060_(), "the crimson dao's stored Fire burns its target");
        Zombie plainTarget = zombie();
        hit(new ItemStack(ModItems.DAO.get()), plainTarget);
        // A plain dao from a fresh stack is the control, so the burning above comes from the
        // forging.
        assertTrue(!plainTarget.m_6060_(), "a plain dao sets nothing burning");
    }

    @Test
    void solarAndNetherForgedDaosHitHarder() {
        // A plain dao's hit on a fresh zombie is the baseline each forged hit must beat.
        float plain = hit(new ItemStack(ModItems.DAO.get()), zombie());
        assertTrue(hit(forge(6010, FlameKind.SOLAR), zombie()) > plain, "Solar sharpness");
        assertTrue(hit(forge(6020, FlameKind.NETHER), zombie()) > plain, "Nether spirit damage");
    }

    @Test
    void aThunderForgedDaoWearsLessInItsTrial() {
        ItemStack thunder = forge(6030, FlameKind.THUNDER);
        ItemStack plain = new ItemStack(ModItems.DAO.get());
        // Both stacks must take tribulation wear, then the thunder dao's damage value must be the
        // lower.
        assertTrue(WeaponTribulation.damageWeapon(thunder) && WeaponTribulation.damageWeapon(plain));
        assertTrue(thunder.m_41773_() < plain.m_41773_(), "15% less tribulation wear");
    }

    @Test
    void aDragonForgedDaosHitThatLandsBurnsQiMoreStrongly() {
        ItemStack dragon = forge(6040, FlameKind.DRAGON);
        CompoundTag tag = StackData.get(dragon, DataComponents.CUSTOM_DATA).copyTag();
        // The burn chance is set to 100 so the hit always applies the burn, making the amplifier
        // check certain.
        tag.m_128469_("immortal_cultivation_mod.forging").m_128405_("flame_qi_burn_chance_percent", 100);
        StackData.set(dragon, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        Zombie target = zombie();
        hit(dragon, target);
        assertEquals(1, target.m_21124_(ModEffects.QI_FIRE_BURN.get()).m_19564_(), "the stronger Qi burn");
    }

    @Test
    void aWoodFlameSparesAQuarterOfAFailedWoodenBatch() {
        ServerPlayer player = HOST.player;
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100_000));
        DingBlockEntity ding = ding(new BlockPos(6050, 80, 40), FlameKind.WOOD.block(), HigherWeaponRecipes.item("fuchen_yujian"));
        // Copies of slots 1 to 4 are taken before forging, to compare against what the failed
        // batch leaves.
        List<ItemStack> before = List.of(ding.m_8020_(1).m_41777_(), ding.m_8020_(2).m_41777_(),
                ding.m_8020_(3).m_41777_(), ding.m_8020_(4).m_41777_());
        ding.startForging(player);
        // The block at y 79, where ding placed the wood flame, is replaced, so the forging fails
        // on the next ticks.
        level().m_46597_(new BlockPos(6050, 79, 40), Blocks.f_50016_.m_49966_());
        DingBlockEntity.serverTick(level(), ding.m_58899_(), ding.m_58900_(), ding);
        DingBlockEntity.serverTick(level(), ding.m_58899_(), ding.m_58900_(), ding);
        assertTrue(ding.m_8020_(DingBlockEntity.OUTPUT_SLOT).m_150930_(ModItems.ASHES.get()));
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack input = before.get(slot - 1);
            // Materials keep a quarter rounded up, (count + 3) / 4: 5 keeps 2, 4 keeps 1; recipe
            // spirit stones keep none.
            int kept = ForgingSystem.isRecipeSpiritStone(input) ? 0 : (input.m_41613_() + 3) / 4;
            assertEquals(kept, ding.m_8020_(slot).m_41613_(), "a quarter of each material, once, and no stones");
            assertTrue(kept == 0 || ItemStack.m_150942_(input, ding.m_8020_(slot)), "kept as it was");
        }
    }
}
