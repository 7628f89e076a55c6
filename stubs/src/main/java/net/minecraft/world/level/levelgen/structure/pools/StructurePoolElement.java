// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One piece a jigsaw pool can place. */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** single: the piece of one template */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> m_210526_(String id) {
        return projection -> new SinglePoolElement(new ResourceLocation(id), projection);
    }

    /** getBoundingBox */
    public abstract BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    /** getGroundLevelDelta */
    public int m_210540_() {
        return 1;
    }
}
