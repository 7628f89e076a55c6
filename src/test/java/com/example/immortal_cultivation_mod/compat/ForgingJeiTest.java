/*
 * Checks the JEI forging category against the item registry and the forging rules, using the
 * shared booted host. Each registered ForgingYujianItem must have exactly one page. Each page's
 * slot layout must match its recipe: the first slot is the slip, the last slot is the output, and
 * every slot in between is an input. A later part checks one formula page's pill result and the
 * order of the forging catalysts.
 */
package com.example.immortal_cultivation_mod.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.compat.jei.ForgingJeiPlugin;
import com.example.immortal_cultivation_mod.compat.jei.ForgingJeiRecipe;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.library.JeiRegistrations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ForgingJeiTest {
    /**
     * Started once when the class loads, so every test here shares one host, with its JEI
     * registrations, server and player.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** JEI, called at the start, has one forging page per slip: the slip, its materials and stones, its result. */
    @Test
    void jeiShowsOneForgingPagePerSlipWithItsMaterialsAndResult() {
        // The expected set is built from the registry. The page list must match it in both size
        // and contents, so a duplicated page would make the list longer than the set and fail the
        // check.
        Set<Item> slips = BuiltInRegistries.f_257033_.m_123024_()
                .filter(item -> item instanceof ForgingYujianItem).collect(Collectors.toSet());
        List<ForgingJeiRecipe> pages = HOST.jei.recipes(ForgingJeiPlugin.FORGING);
        assertEquals(slips.size(), pages.size());
        assertEquals(slips, pages.stream().map(page -> page.jadeSlip().m_41720_()).collect(Collectors.toSet()));

        for (ForgingJeiRecipe page : pages) {
            ForgingSystem.ForgingRecipe recipe = page.forgingRecipe();
            // The page must hold the very recipe object that the forging system returns for its
            // slip, not an equal copy.
            assertSame(ForgingSystem.recipe(page.jadeSlip()), recipe);
            List<JeiRegistrations.Slot> slots = HOST.jei.layout(ForgingJeiPlugin.FORGING, page);
            Map<Item, Integer> materials = new HashMap<>();
            int stones = 0;
            // Only the slots between the first and last are read here. With a layout of slip, a,
            // b, stones, result, the loop reads a, b and stones.
            for (JeiRegistrations.Slot slot : slots.subList(1, slots.size() - 1)) {
                assertFalse(slot.output);
                ItemStack first = slot.stacks.get(0);
                if (slot.name.startsWith("spirit_stone_")) {
                    // A spirit stone slot cycles through the three stone items in exactly this
                    // order. Its amount is taken from the first stack only.
                    assertEquals(List.of(ModItems.SPIRIT_STONE.get(), ModItems.MEDIUM_SPIRIT_STONE.get(),
                            ModItems.HIGH_SPIRIT_STONE.get()), slot.stacks.stream().map(ItemStack::m_41720_).toList());
                    stones += first.m_41613_();
                } else {
                    assertEquals(1, slot.stacks.size());
                    // merge adds up the counts when two slots hold the same item, so a material
                    // split over slots of 3 and 2 is compared as 5 against required().
                    materials.merge(first.m_41720_(), first.m_41613_(), Integer::sum);
                }
            }
            assertEquals(recipe.required(), materials, recipe.id());
            assertEquals(recipe.spiritStoneCount(), stones, recipe.id());
            // After subtracting the slip and result slots, the number of remaining slots must
            // equal the recipe's ingredient slot count.
            assertEquals(recipe.ingredientSlotCount(), slots.size() - 2, recipe.id());

            JeiRegistrations.Slot slip = slots.get(0);
            assertFalse(slip.output);
            assertEquals("jade_slip", slip.name);
            // The slip slot must show the page's own stack instance.
            assertSame(page.jadeSlip(), slip.stacks.get(0));
            JeiRegistrations.Slot result = slots.get(slots.size() - 1);
            assertTrue(result.output);
            assertEquals(List.of(page.result()), result.stacks);
            assertSame(ForgingSystem.resultItem(recipe), page.result().m_41720_(), recipe.id());
        }

        // A formula's page shows the pills brewed from its herbs alone: huiling's five restoring 5 Qi.
        ForgingJeiRecipe huiling = pages.stream().filter(page -> page.jadeSlip().m_41720_()
                == AlchemyContent.FORMULAS.get("huiling").get()).findFirst().orElseThrow();
        assertEquals(5, huiling.result().m_41613_());
        assertEquals(5.0, PillData.effects(huiling.result()).get(AlchemyChemistry.Effect.QI).amount());

        // The catalysts must be these three blocks' items in exactly this order. The list
        // comparison fails on a reordering or an extra catalyst.
        assertEquals(List.of(ModBlocks.CU_TIE_XIAODING.get().m_5456_(), ModBlocks.QINGTONG_YINHUO_DING.get().m_5456_(),
                        ModBlocks.CHI_JIN_SANYANG_DING.get().m_5456_()),
                HOST.jei.catalysts.get(ForgingJeiPlugin.FORGING).stream().map(ItemStack::m_41720_).toList());
    }
}
