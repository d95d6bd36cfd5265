// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: an in-memory RGBA image (pixels as ABGR ints), PNG in/out via ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored because the Java array always starts zeroed, whereas in Minecraft it
     * chooses between calloc and malloc for the native buffer.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        if (img == null) throw new IOException("Could not load image: not a PNG");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = swapRB(img.getRGB(x, y));
        return out;
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int swapRB(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** PNG bytes of the image. */
    public byte[] asByteArray() throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swapRB(pixels[y * width + x]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Nothing to upload without a GPU. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows,
                       int w, int h, boolean mipmap, boolean autoClose) {
    }

    /**
     * Frees nothing, and pixels stay readable afterwards. Minecraft's NativeImage releases its
     * native buffer here, and later pixel calls throw IllegalStateException.
     */
    @Override
    public void close() {
    }
}
