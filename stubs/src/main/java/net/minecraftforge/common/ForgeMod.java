// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", 4.5, 1024);

    private ForgeMod() {
    }

    private static RegistryObject<Attribute> attribute(String name, double value, double max) {
        ResourceLocation id = new ResourceLocation("forge", name);
        // Registered at once rather than through Forge's deferred register, and not marked
        // syncable as Forge marks it.
        ForgeRegistries.ATTRIBUTES.register(id, new RangedAttribute("forge." + name, value, 0, max));
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
