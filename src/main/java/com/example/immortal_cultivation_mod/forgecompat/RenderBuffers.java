package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Vertex consumers that 1.20.1 builds by hand elsewhere.
 */
public final class RenderBuffers {
    private RenderBuffers() {
    }

    /**
     * Wraps a crumbling buffer so that a model drawn into it gets the breaking texture laid over
     * each face: the texture coordinates come from the vertex's position in the block, as seen
     * along the face's normal, and the colour is white. pose is the pose the model is drawn with.
     */
    public static VertexConsumer decal(VertexConsumer delegate, PoseStack.Pose pose, float textureScale) {
        return new Decal(delegate, pose, textureScale);
    }

    private static final class Decal implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Matrix4f inversePose;
        private final Matrix3f inverseNormal;
        private final float textureScale;
        private double x;
        private double y;
        private double z;
        private int overlayU;
        private int overlayV = 10;
        private int lightU;
        private int lightV;
        private float normalX;
        private float normalY;
        private float normalZ;

        private Decal(VertexConsumer delegate, PoseStack.Pose pose, float textureScale) {
            this.delegate = delegate;
            this.inversePose = new Matrix4f(pose.m_252922_()).invert();
            this.inverseNormal = new Matrix3f(pose.m_252943_()).invert();
            this.textureScale = textureScale;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        // The model's own colour and texture coordinates are dropped: the decal has its own.
        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            overlayU = u;
            overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            lightU = u;
            lightV = v;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            normalX = x;
            normalY = y;
            normalZ = z;
            return this;
        }

        @Override
        public void m_5752_() {
            Vector3f normal = inverseNormal.transform(new Vector3f(normalX, normalY, normalZ));
            Vector4f local = inversePose.transform(new Vector4f((float) x, (float) y, (float) z, 1.0F));
            // The face is crossed by the axis its normal mostly points along; the texture lies on the
            // other two.
            float u;
            float v;
            if (Math.abs(normal.y) >= Math.abs(normal.x) && Math.abs(normal.y) >= Math.abs(normal.z)) {
                u = local.x;
                v = local.z;
            } else if (Math.abs(normal.x) >= Math.abs(normal.z)) {
                u = local.z;
                v = -local.y;
            } else {
                u = local.x;
                v = -local.y;
            }
            delegate.m_5483_(x, y, z)
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(u * textureScale, v * textureScale)
                    .m_7122_(overlayU, overlayV)
                    .m_7120_(lightU, lightV)
                    .m_5601_(normalX, normalY, normalZ)
                    .m_5752_();
        }

        // The colour is always white, so a default colour has nothing to set.
        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
