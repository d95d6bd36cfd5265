// Stand-in for Minecraft's net.minecraft.util.Mth: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static int randomBetweenInclusive(RandomSource random, int min, int max) { return random.nextInt(max - min + 1) + min; }

    /** HSV (0..1 each) to packed 0xRRGGBB. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6f) % 6;
        float f = hue * 6f - (float) Math.floor(hue * 6f);
        float p = value * (1f - saturation), q = value * (1f - f * saturation), t = value * (1f - (1f - f) * saturation);
        float r, g, b;
        // Negative hues wrap into range here; Minecraft's hsvToRgb has no such step and throws for
        // an index outside 0 to 5.
        switch (h < 0 ? h + 6 : h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return clamp((int) (r * 255f), 0, 255) << 16 | clamp((int) (g * 255f), 0, 255) << 8 | clamp((int) (b * 255f), 0, 255);
    }
}
