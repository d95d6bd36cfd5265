// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture object (no GPU side).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void bind() {
    }

    @Override
    public void close() {
    }
}
