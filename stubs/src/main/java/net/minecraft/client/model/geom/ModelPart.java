// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.model.geom;

/** A baked piece of a model; the stand-in bakes and draws none. */
public final class ModelPart {
}
