// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The vanilla model layers this project names. */
public final class ModelLayers {
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ =
            new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "main");

    private ModelLayers() {
    }
}
