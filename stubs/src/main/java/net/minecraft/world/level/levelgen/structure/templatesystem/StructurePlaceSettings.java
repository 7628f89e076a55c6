// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: turned, mirrored, bounded and processed. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();

    /** setMirror */
    public StructurePlaceSettings m_74377_(Mirror value) {
        mirror = value;
        return this;
    }

    /** setRotation */
    public StructurePlaceSettings m_74379_(Rotation value) {
        rotation = value;
        return this;
    }

    /** setBoundingBox */
    public StructurePlaceSettings m_74381_(BoundingBox value) {
        boundingBox = value;
        return this;
    }

    /** addProcessor */
    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** The box blocks are placed in; null for none. */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public List<StructureProcessor> getProcessors() {
        return processors;
    }
}
