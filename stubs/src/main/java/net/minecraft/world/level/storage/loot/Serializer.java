// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

/** Writes and reads a loot table part as JSON. */
public interface Serializer<T> {
    /** serialize */
    void m_6170_(JsonObject json, T value, JsonSerializationContext context);

    /** deserialize */
    T m_7561_(JsonObject json, JsonDeserializationContext context);
}
