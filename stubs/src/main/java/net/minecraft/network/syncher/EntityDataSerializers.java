// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<java.util.Optional<java.util.UUID>> f_135041_ = value -> value;
    /** COMPOUND_TAG */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = CompoundTag::m_6426_;
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = value -> value;
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = value -> value;
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = value -> value;

    private EntityDataSerializers() {
    }
}
