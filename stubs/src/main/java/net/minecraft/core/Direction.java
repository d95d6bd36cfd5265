// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, 0, -1, 0),
    UP(1, 0, 0, 1, 0),
    NORTH(2, 3, 0, 0, -1),
    SOUTH(3, 2, 0, 0, 1),
    WEST(4, 5, -1, 0, 0),
    EAST(5, 4, 1, 0, 0);

    private final int data3d, opposite;
    private final int stepX, stepY, stepZ;

    Direction(int data3d, int opposite, int x, int y, int z) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.stepX = x;
        this.stepY = y;
        this.stepZ = z;
    }

    public int get3DDataValue() { return data3d; }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }

    public Direction getOpposite() { return values()[opposite]; }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override public String getSerializedName() { return getName(); }

    /** The three axes the faces lie on. */
    public enum Axis implements StringRepresentable {
        X, Y, Z;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
