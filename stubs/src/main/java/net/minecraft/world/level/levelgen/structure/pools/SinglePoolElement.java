// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The piece of one structure template; the stand-in's templates are empty, so it covers its position. */
public class SinglePoolElement extends StructurePoolElement {
    private final ResourceLocation template;

    protected SinglePoolElement(ResourceLocation template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    @Override
    public BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        manager.m_230359_(template);
        return new BoundingBox(pos);
    }
}
