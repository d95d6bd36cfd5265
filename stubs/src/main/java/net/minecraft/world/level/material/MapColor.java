// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: a block's colour on maps, with brightness shades.
package net.minecraft.world.level.material;

/**
 * Gives map colours and their shaded ABGR values, but defines only some of the vanilla colours and
 * no lookup by id, whereas Minecraft's class covers the full palette.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE5E533);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The shaded colour as ABGR (the layout map textures use). */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255;
        int g = (col >> 8 & 0xFF) * m / 255;
        int b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}
