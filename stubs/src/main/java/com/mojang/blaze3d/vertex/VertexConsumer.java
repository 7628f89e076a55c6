// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Takes vertices one attribute at a time; endVertex closes each. */
public interface VertexConsumer {
    /** vertex */
    VertexConsumer m_5483_(double x, double y, double z);

    /** vertex: the point moved by the matrix */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f point = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(point.x(), point.y(), point.z());
    }

    /** color */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords */
    VertexConsumer m_7122_(int u, int v);

    /** uv2: the packed light */
    VertexConsumer m_7120_(int u, int v);

    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex */
    void m_5752_();

    /** defaultColor */
    void m_7404_(int red, int green, int blue, int alpha);

    /** unsetDefaultColor */
    void m_141991_();
}
