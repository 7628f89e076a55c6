// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How a buffer's vertices are drawn. The stand-in keeps only a name. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType LIGHTNING = new RenderType("lightning");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    /** lines */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** lightning: coloured quads, blended additively */
    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    /** crumbling: the block-breaking overlay with the given texture */
    public static RenderType m_110494_(ResourceLocation texture) {
        return new RenderType("crumbling[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
