// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: vertex sink; the stand-in ones drop everything.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** A consumer that ignores every vertex. */
    VertexConsumer NOOP = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            return this;
        }
    };

    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }
}
