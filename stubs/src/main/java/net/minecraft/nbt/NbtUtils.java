// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** writeBlockState: "Name" and the "Properties" by name */
    /** createUUID */
    public static IntArrayTag m_129226_(java.util.UUID id) {
        return new IntArrayTag(new int[]{(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    /** loadUUID */
    public static java.util.UUID m_129233_(Tag tag) {
        // A tag that is not an int array gives ClassCastException here, a shorter array an index
        // error, and a longer one its first four ints, while the game throws
        // IllegalArgumentException unless the tag holds exactly 4 ints.
        int[] ints = ((IntArrayTag) tag).m_128648_();
        return new java.util.UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        if (!state.m_61147_().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.m_61147_()) properties.m_128359_(property.m_61708_(), valueName(state, property));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /** readBlockState: air for an unknown block; unknown properties and values are skipped */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        Block block = blocks.m_254902_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256747_, id))
                .map(holder -> holder.m_203334_()).orElse(null);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String name : properties.m_128431_()) {
            Property<?> property = block.m_49965_().m_61081_(name);
            if (property != null) state = withValue(state, property, properties.m_128461_(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        // Values the property can't parse are skipped silently here, while the game skips them but
        // logs a warning.
        return property.m_6215_(name).map(value -> state.m_61124_(property, value)).orElse(state);
    }
}
