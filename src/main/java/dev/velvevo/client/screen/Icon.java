package dev.velvevo.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Pixel-art UI glyphs drawn as filled rects from small ASCII grids, so they stay crisp at every
 * scale and can be drawn in any colour. {@code #} marks are drawn in the given colour, {@code +}
 * and the other marks with reduced alpha; {@code .} is empty.
 */
public enum Icon {
    // Padlock.
    LOCK(
            ".+###+.",
            ".#...#.",
            ".#...#.",
            "+#####+",
            "###-###",
            "###-###",
            "+#####+"),

    // Check mark.
    CHECK(
            ".....+#",
            "....+##",
            "#+..##+",
            "##+##+.",
            "+###+..",
            ".+#+..."),

    // Prohibition sign.
    DISABLED(
            ".+###+.",
            "+#...##",
            "#...#+#",
            "#..#..#",
            "#+#...#",
            "##...#+",
            ".+###+."),

    // Diagonal X.
    CROSS(
            "#+...+#",
            "+#+.+#+",
            ".+#+#+.",
            "..+#+..",
            ".+#+#+.",
            "+#+.+#+",
            "#+...+#"),

    PLUS(
            "..##..",
            "..##..",
            "######",
            "######",
            "..##..",
            "..##.."),

    PENCIL(
            "....+##",
            "...+###",
            "..+###+",
            ".+###+.",
            "+###+..",
            "##+#...",
            "#+....."),

    // Trashcan: lid, body with rungs.
    TRASH(
            "..+#+..",
            "#######",
            ".......",
            ".#####.",
            ".#-#-#.",
            ".#-#-#.",
            "..###.."),

    // Magnifying glass: translucent lens, short thick handle.
    SEARCH(
            ".+##+..",
            "+#-.#+.",
            "#-...#.",
            "#....#.",
            "+#..#+.",
            ".+###+.",
            ".....##"),

    // Chain links.
    LINK(
            "...+##+",
            "...#..#",
            ".+#+.+#",
            "#+.+#+.",
            "#..#...",
            "+##+..."),

    // Four-way arrows.
    MOVE(
            "...#...",
            "..###..",
            ".+.#.+.",
            "#######",
            ".+.#.+.",
            "..###..",
            "...#..."),

    // Toothed cog.
    GEAR(
            "..#.#..",
            ".#####.",
            "###-###",
            ".#-.-#.",
            "###-###",
            ".#####.",
            "..#.#.."),

    STAR(
            "...#...",
            "..+#+..",
            "#######",
            "+#####+",
            ".+###+.",
            ".##+##.",
            ".#...#."),

    // Open book.
    BOOK(
            ".##.##.",
            "#--#--#",
            "#--#--#",
            "#--#--#",
            "#--#--#",
            "##+#+##"),

    ARROW_RIGHT(
            "....#..",
            "....##.",
            "#######",
            "....##.",
            "....#.."),

    // Downward chevron.
    CHEVRON_DOWN(
            "+#...#+",
            "##+.+##",
            ".##+##.",
            "..###..",
            "...#..."),

    // Ring around a translucent void.
    PORTAL(
            ".+###+.",
            "+#---#+",
            "#-+#+-#",
            "#-#.#-#",
            "#-+#+-#",
            "+#---#+",
            ".+###+."),

    // Cube with shaded sides.
    CUBE(
            "..+#+..",
            "+#####+",
            "++###--",
            "+++#---",
            "+++#---",
            ".++#--.",
            "...#..."),

    // Clock face.
    CLOCK(
            ".+###+.",
            "+#...#+",
            "#..#..#",
            "#..##.#",
            "#.....#",
            "+#...#+",
            ".+###+."),

    // Left arrow.
    BACK(
            "..#....",
            ".##....",
            "#######",
            ".##....",
            "..#...."),

    // Gift box with a bow.
    LOOTBOX(
            ".##.##.",
            "...#...",
            "#######",
            ".++#++.",
            ".++#++.",
            ".++#++.",
            ".#####."),

    // Creeper face.
    MOB(
            "+#####+",
            "#######",
            "#..#..#",
            "###.###",
            "##...##",
            "##.#.##",
            "+#####+"),

    // Four-point sparkle.
    ENCHANT(
            "...#...",
            "..+#+..",
            "..###..",
            "#######",
            "..###..",
            "..+#+..",
            "...#..."),

    // Two opposing arrows.
    TRADE(
            ".....#.",
            "#######",
            ".....#.",
            ".......",
            ".#.....",
            "#######",
            ".#....."),

    // Person bust: head over shoulders.
    NPC(
            "..###..",
            ".#####.",
            ".#####.",
            "..###..",
            ".......",
            "+#####+",
            "#######"),

    HAMMER(
            ".+####+",
            ".######",
            ".+####+",
            "...##..",
            "...##..",
            "...##..",
            "...##.."),

    // Paint palette.
    PALETTE(
            ".+###+.",
            "+#-#-#+",
            "#######",
            "#-##++.",
            "##++...",
            "+#++...",
            ".+#+..."),

    // Grid.
    TABLE(
            "#######",
            "#######",
            "#-#---#",
            "#######",
            "#-#---#",
            "#######"),

    // Lightning bolt.
    EVENT(
            "...+##.",
            "..+##..",
            ".+##...",
            "+#####+",
            "...##+.",
            "..##+..",
            ".##...."),

    // Bar chart.
    CHART(
            "......#",
            "....#.#",
            "....#.#",
            "..#.#.#",
            "#.#.#.#",
            "#.#.#.#",
            "#######"),

    // Flag on a pole.
    FLAG(
            "#.+##+.",
            "######+",
            "#######",
            "#+##++.",
            "#......",
            "#......",
            "#......"),

    PLAY(
            "#+.....",
            "###+...",
            "#####+.",
            "#######",
            "#####+.",
            "###+...",
            "#+....."),

    STOP(
            "+####+",
            "######",
            "######",
            "######",
            "######",
            "+####+"),

    // Two sliders.
    SLIDERS(
            ".##....",
            "+##++++",
            ".##....",
            ".......",
            "....##.",
            "++++##+",
            "....##."),

    // Map pin.
    PIN(
            "..###..",
            "..###..",
            ".#####.",
            "#######",
            "...#...",
            "...#...",
            "...+...");

    /**
     * Rows should share one length. Sizes vary between glyphs (5–7 rows, 6–7 columns), so callers
     * should use width() and height().
     */
    private final String[] rows;

    Icon(String... rows) {
        this.rows = rows;
    }

    public int width() {
        // Taken from the first row only.
        return rows[0].length();
    }

    public int height() {
        return rows.length;
    }

    /**
     * Draws each row as runs of the same mark, one rect per run rather than per pixel.
     */
    public void draw(GuiGraphics g, int x, int y, int scale, int color) {
        for (int ry = 0; ry < rows.length; ry++) {
            String row = rows[ry];
            int run = -1;
            char runChar = 0;
            // Runs one step past the end with a virtual '.' so a run reaching the right edge is
            // still flushed.
            for (int rx = 0; rx <= row.length(); rx++) {
                char c = rx < row.length() ? row.charAt(rx) : '.';
                // A run ends when the mark changes, so adjacent '+' and '#' become separate rects
                // with different alpha.
                if (run >= 0 && c != runChar) {
                    // Covers columns run..rx-1. For example, scale 2, run 1, rx 4 fills x+2 to
                    // x+8.
                    g.fill(x + run * scale, y + ry * scale,
                            x + rx * scale, y + (ry + 1) * scale, tone(color, runChar));
                    run = -1;
                }
                // A run ends on a new mark, and that mark immediately opens the next run.
                if (run < 0 && c != '.') {
                    run = rx;
                    runChar = c;
                }
            }
        }
    }

    /** `#` full alpha, `+` 55% alpha, anything else 28% alpha — the hue stays the same. */
    private static int tone(int color, char c) {
        if (c == '#') return color;
        // Unsigned shift so an alpha of 0x80 or more is not sign-extended.
        int a = color >>> 24;
        // For alpha 255, '+' gives 140 and other marks give 71.
        a = c == '+' ? a * 55 / 100 : a * 28 / 100;
        return (a << 24) | (color & 0xFFFFFF);
    }

    /**
     * Draws at scale 1 with a one-pixel dark outline around the mark, for contrast on busy
     * backgrounds.
     */
    public void drawOutlined(GuiGraphics g, int x, int y, int color) {
        // Four one-pixel-offset dark copies form the outline. Their '+' and other marks are faded
        // by tone() as well.
        int dark = 0xE0000000;
        draw(g, x - 1, y, 1, dark);
        draw(g, x + 1, y, 1, dark);
        draw(g, x, y - 1, 1, dark);
        draw(g, x, y + 1, 1, dark);
        draw(g, x, y, 1, color);
    }
}
