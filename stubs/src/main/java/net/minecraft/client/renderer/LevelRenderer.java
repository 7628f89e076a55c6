// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class LevelRenderer {
    /** renderLineBox: draws nothing in the stand-in */
    public static void m_109621_(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha,
            float red2, float green2, float blue2) {
    }
}
