// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block's shape as its boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** optimize: the stand-in keeps the boxes as they are */
    public VoxelShape m_83296_() {
        return this;
    }

    /** forAllBoxes */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : boxes) {
            consumer.m_83161_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        }
    }


    /** bounds */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.m_82367_(box);
        return bounds;
    }

    /** clip: where the segment first enters one of the boxes, placed at the block, and through which face; null if it misses */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult nearest = null;
        for (AABB box : boxes) {
            AABB placed = box.m_82383_(Vec3.m_82528_(pos));
            Vec3 hit = placed.m_82371_(from, to).orElse(null);
            if (hit == null || nearest != null && hit.m_82557_(from) >= nearest.m_82450_().m_82557_(from)) continue;
            Direction face = hit.f_82479_ == placed.f_82288_ ? Direction.WEST : hit.f_82479_ == placed.f_82291_ ? Direction.EAST
                    : hit.f_82481_ == placed.f_82290_ ? Direction.NORTH : hit.f_82481_ == placed.f_82293_ ? Direction.SOUTH
                    : hit.f_82480_ == placed.f_82289_ ? Direction.DOWN : Direction.UP;
            nearest = new BlockHitResult(hit, face, pos, false);
        }
        return nearest;
    }
}
