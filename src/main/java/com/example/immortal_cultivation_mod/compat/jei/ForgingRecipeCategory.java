/*
 * Draws one forging recipe in a 176-pixel-square JEI panel. setRecipe places the jade slip at the
 * top left. Below it, a five-column grid holds material slots and then spirit stone slots, both
 * numbered by one running slot index through addMaterialSlot, with the output on the right.
 * createRecipeExtras then adds the flame, the arrow and text lines for temperature, fire type and
 * process, all taken from the same ForgingSystem recipe.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ForgingRecipeCategory implements IRecipeCategory<ForgingJeiRecipe> {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 176;
    /**
     * addMaterialSlot starts a new row after every five slots.
     */
    private static final int MATERIAL_COLUMNS = 5;

    private final IDrawable icon;

    public ForgingRecipeCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.QINGTONG_YINHUO_DING.get());
    }

    @Override
    public RecipeType<ForgingJeiRecipe> getRecipeType() {
        return ForgingJeiPlugin.FORGING;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.immortal_cultivation_mod.category.forging");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ForgingJeiRecipe displayRecipe, IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        // The jade slip sits alone at the top left; the material grid starts below it at y 27.
        builder.addInputSlot(1, 1)
                .setStandardSlotBackground()
                .setSlotName("jade_slip")
                .addItemStack(displayRecipe.jadeSlip());

        List<Map.Entry<Item, Integer>> materials = new ArrayList<>(recipe.required().entrySet());
        // Materials are ordered by registry id string, so slots keep the same order on every draw
        // instead of following map iteration order.
        materials.sort(Comparator.comparing(entry -> BuiltInRegistries.f_257033_.m_7981_(entry.getKey()).toString()));
        int slotIndex = 0;
        for (Map.Entry<Item, Integer> material : materials) {
            ItemStack sample = new ItemStack(material.getKey());
            int remaining = material.getValue();
            // Splits one material's required count into slots. Items that can stack in forging
            // fill each slot up to max stack size; other items take one slot each. For example,
            // 100 of an item with max stack 64 gives slots of 64 and 36, and 3 unstackable items
            // give three slots of 1.
            while (remaining > 0) {
                int count = ForgingSystem.canStackInForgingRecipe(sample)
                        ? Math.min(remaining, sample.m_41741_())
                        : 1;
                addMaterialSlot(builder, slotIndex, List.of(sample.m_255036_(count)), "material_" + slotIndex);
                slotIndex++;
                remaining -= count;
            }
        }

        int remainingSpiritStones = recipe.spiritStoneCount();
        ItemStack lowSpiritStone = new ItemStack(ModItems.SPIRIT_STONE.get());
        // Spirit stone slots carry on the same slotIndex after the materials. Each slot cycles the
        // three stone tiers at one count, capped by the low stone's max stack size, and the
        // tooltip says any tier is accepted. A count of zero adds no slot.
        while (remainingSpiritStones > 0) {
            int count = Math.min(remainingSpiritStones, lowSpiritStone.m_41741_());
            List<ItemStack> spiritStones = List.of(
                    lowSpiritStone.m_255036_(count),
                    new ItemStack(ModItems.MEDIUM_SPIRIT_STONE.get()).m_255036_(count),
                    new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()).m_255036_(count));
            addMaterialSlot(builder, slotIndex, spiritStones, "spirit_stone_" + slotIndex)
                    .addRichTooltipCallback((slotView, tooltip) ->
                            tooltip.add(Component.m_237115_(
                                    "tooltip.immortal_cultivation_mod.forging_yujian.any_spirit_stone")));
            slotIndex++;
            remainingSpiritStones -= count;
        }

        // The output slot shares the y 31 row with the flame and arrow placed in
        // createRecipeExtras.
        builder.addOutputSlot(151, 31)
                .setOutputSlotBackground()
                .setSlotName("result")
                .addItemStack(displayRecipe.result());
    }

    private static IRecipeSlotBuilder addMaterialSlot(
            IRecipeLayoutBuilder builder,
            int slotIndex,
            List<ItemStack> stacks,
            String slotName) {
        // Grid position uses an 18-pixel pitch. Index 7 is column 2, row 1, so x = 1 + 36 = 37 and
        // y = 27 + 18 = 45.
        int x = 1 + (slotIndex % MATERIAL_COLUMNS) * 18;
        int y = 27 + (slotIndex / MATERIAL_COLUMNS) * 18;
        return builder.addInputSlot(x, y)
                .setStandardSlotBackground()
                .setSlotName(slotName)
                .addItemStacks(stacks);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, ForgingJeiRecipe displayRecipe, IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        // The flame animates over 200 ticks. Flame at x 100, arrow at 119 and output at 151 form
        // one row at y 31.
        extras.addAnimatedRecipeFlame(200).setPosition(100, 31);
        extras.addRecipeArrow().setPosition(119, 31);
        extras.addText(Component.m_237115_("jei.immortal_cultivation_mod.forging.jade_slip")
                .m_130940_(ChatFormatting.DARK_GRAY), 90, 10).setPosition(22, 4);
        extras.addText(Component.m_237110_(
                        "jei.immortal_cultivation_mod.forging.temperature",
                        recipe.averageTemp())
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 140);
        // A blank fire type shows the any-fire text. Otherwise the type string is appended to a
        // tooltip translation key, so each fire type needs a matching language entry.
        Component fire = recipe.requiredFireType().isBlank()
                ? Component.m_237115_("jei.immortal_cultivation_mod.forging.any_fire")
                : Component.m_237115_(
                "tooltip.immortal_cultivation_mod.forged.fire." + recipe.requiredFireType());
        extras.addText(Component.m_237110_("jei.immortal_cultivation_mod.forging.fire", fire)
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 152);
        // directOutput selects which process text is shown, direct output or water tempering.
        String processKey = recipe.directOutput() ? "direct_output" : "water_tempering";
        extras.addText(Component.m_237115_("jei.immortal_cultivation_mod.forging." + processKey)
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 164);
    }

    @Override
    public ResourceLocation getRegistryName(ForgingJeiRecipe recipe) {
        return recipe.id();
    }
}
