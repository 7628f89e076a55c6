package com.example.immortal_cultivation_mod.externalpower;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Tiers set by hand for attacks, by damage type, mob, projectile or weapon id:
 * {"mod:id": {"powerTier": 6, "penetrationTier": 2}}. A missing tier keeps the estimate's.
 */
public final class ExternalPowerOverrides {
    private ExternalPowerOverrides() {
    }

    public record Override(@Nullable Integer powerTier, @Nullable Integer penetrationTier) {
    }

    /** Reads the whole file or throws; a bad entry never leaves a partial map. */
    public static Map<ResourceLocation, Override> parse(Reader reader) {
        Map<ResourceLocation, Override> overrides = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            JsonObject value = entry.getValue().getAsJsonObject();
            overrides.put(new ResourceLocation(entry.getKey()),
                    new Override(tier(value, "powerTier", entry.getKey()), tier(value, "penetrationTier", entry.getKey())));
        }
        return Map.copyOf(overrides);
    }

    @Nullable
    private static Integer tier(JsonObject value, String name, String id) {
        if (!value.has(name)) {
            return null;
        }
        int tier = value.get(name).getAsInt();
        if (tier < 0) {
            throw new IllegalArgumentException("Negative " + name + " for " + id);
        }
        return tier;
    }
}
