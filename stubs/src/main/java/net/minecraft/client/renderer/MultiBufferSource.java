// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
