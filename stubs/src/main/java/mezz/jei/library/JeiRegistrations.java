// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI's start, short: calls the plugins' registrations and keeps what they registered (categories,
 * recipes and catalysts per type), and lays out a recipe's page into recorded slots.
 */
public final class JeiRegistrations implements IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration {
    private static final IGuiHelper GUI_HELPER = item -> new IDrawable() {
    };
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {
    };
    private static final IPlaceable WIDGET = new IPlaceable() {
        @Override
        public IPlaceable setPosition(int x, int y) {
            return this;
        }
    };
    /** A page's extras are only drawn, so nothing of them is kept. */
    private static final IRecipeExtrasBuilder EXTRAS = new IRecipeExtrasBuilder() {
        @Override
        public IPlaceable addAnimatedRecipeFlame(int cookTime) {
            return WIDGET;
        }

        @Override
        public IPlaceable addRecipeArrow() {
            return WIDGET;
        }

        @Override
        public IPlaceable addText(Component text, int maxWidth, int maxHeight) {
            return WIDGET;
        }
    };

    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();

    /** Calls the plugins as JEI does: every plugin's categories, then their recipes, then their catalysts. */
    public void register(List<IModPlugin> plugins) {
        plugins.forEach(plugin -> plugin.registerCategories(this));
        plugins.forEach(plugin -> plugin.registerRecipes(this));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(this));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return () -> GUI_HELPER;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, key -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addRecipeCatalysts(RecipeType<?> type, ItemLike... added) {
        for (ItemLike catalyst : added) {
            catalysts.computeIfAbsent(type, key -> new ArrayList<>()).add(new ItemStack(catalyst));
        }
    }

    /** The recipes registered under the type, one page each. */
    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) recipes.getOrDefault(type, List.of());
    }

    /** Lays out a recipe's page as JEI does when it shows it: its category's slots, then its extras. */
    @SuppressWarnings("unchecked")
    public <T> List<Slot> layout(RecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.stream()
                .filter(candidate -> candidate.getRecipeType() == type).findFirst().orElseThrow();
        List<Slot> slots = new ArrayList<>();
        category.setRecipe(new IRecipeLayoutBuilder() {
            @Override
            public IRecipeSlotBuilder addInputSlot(int x, int y) {
                return add(new Slot(false));
            }

            @Override
            public IRecipeSlotBuilder addOutputSlot(int x, int y) {
                return add(new Slot(true));
            }

            private Slot add(Slot slot) {
                slots.add(slot);
                return slot;
            }
        }, recipe, NO_FOCUS);
        category.createRecipeExtras(EXTRAS, recipe, NO_FOCUS);
        return slots;
    }

    /** A page's slot: input or output, its name and the stacks it shows in turn. */
    public static final class Slot implements IRecipeSlotBuilder {
        public final boolean output;
        public final List<ItemStack> stacks = new ArrayList<>();
        public String name;

        Slot(boolean output) {
            this.output = output;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOutputSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) {
            stacks.addAll(added);
            return this;
        }

        /** A tooltip shows only on hover, so the callback is not kept. */
        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            return this;
        }
    }
}
