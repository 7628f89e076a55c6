// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** box */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Reversed corners are swapped here, where Minecraft throws IllegalArgumentException, and
        // a zero-thickness box stays a box here, where Minecraft gives the empty shape.
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** or: every shape's boxes */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape shape = first;
        for (VoxelShape other : others) shape = m_83110_(shape, other);
        return shape;
    }

    /** or: both shapes' boxes */
    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new java.util.ArrayList<>(first.m_83299_());
        boxes.addAll(second.m_83299_());
        return new VoxelShape(List.copyOf(boxes));
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        /** consume */
        void m_83161_(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }
}
