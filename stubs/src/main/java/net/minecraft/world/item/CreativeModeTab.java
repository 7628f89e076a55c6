// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative tab; the stand-in draws none, so it keeps only what lists its items. */
public class CreativeModeTab {
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder builder) {
        this.generator = builder.generator;
    }

    /** builder */
    public static Builder m_257815_() {
        return new Builder();
    }

    public static Builder builder() {
        return m_257815_();
    }

    /** The stacks the tab's own generator lists. */
    public List<ItemStack> generatedItems() {
        List<ItemStack> items = new ArrayList<>();
        generator.m_257865_(null, items::add);
        return items;
    }

    public interface Output {
        void m_246342_(ItemStack stack);

        /** accept */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }

    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters() {
    }

    public static class Builder {
        private DisplayItemsGenerator generator = (parameters, output) -> { };

        /** title */
        public Builder m_257941_(Component value) {
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> value) {
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator value) {
            generator = value;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
