// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Buffers that draw what they are given when a batch ends; the stand-in's take it and draw nothing. */
    class BufferSource implements MultiBufferSource {
        private final VertexConsumer ignored = new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                return this;
            }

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
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                return this;
            }

            @Override
            public void m_5752_() {
            }

            @Override
            public void m_7404_(int red, int green, int blue, int alpha) {
            }

            @Override
            public void m_141991_() {
            }
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return ignored;
        }

        /** endBatch: draws the type's buffer */
        public void m_109911_(RenderType type) {
        }
    }
}
