// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Full sky and block light, packed. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    /**
     * getLightColor: the stand-in has no lighting, so everything is fully lit. (The host takes a
     * BlockAndTintGetter, which the stand-in does not have; BlockGetter is its supertype.)
     */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }

    /** renderLineBox: draws nothing in the stand-in */
    public static void m_109621_(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha,
            float red2, float green2, float blue2) {
    }
}
