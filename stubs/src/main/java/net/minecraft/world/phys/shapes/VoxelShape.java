// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block-local shape made of boxes (0..1 units).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Vanilla's VoxelShape is abstract and backed by a voxel grid; this stub keeps the boxes exactly
 * as given, so shapes joined by Shapes.or keep overlapping boxes instead of being merged.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The boxes moved to a block position, in world coordinates. */
    public List<AABB> toAabbs(BlockPos pos) {
        return boxes.stream().map(b -> b.move(pos.getX(), pos.getY(), pos.getZ())).toList();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x1 = 1, y1 = 1, z1 = 1, x2 = 0, y2 = 0, z2 = 0;
        for (AABB b : boxes) {
            x1 = Math.min(x1, b.minX); y1 = Math.min(y1, b.minY); z1 = Math.min(z1, b.minZ);
            x2 = Math.max(x2, b.maxX); y2 = Math.max(y2, b.maxY); z2 = Math.max(z2, b.maxZ);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** Whether one box of the shape covers the whole face of the block cube on that side. */
    public boolean coversFace(Direction side) {
        for (AABB b : boxes) {
            boolean full = switch (side) {
                case WEST, EAST -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case DOWN, UP -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case NORTH, SOUTH -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            double edge = switch (side) {
                case DOWN -> b.minY;
                case UP -> 1 - b.maxY;
                case NORTH -> b.minZ;
                case SOUTH -> 1 - b.maxZ;
                case WEST -> b.minX;
                case EAST -> 1 - b.maxX;
            };
            if (full && edge <= 0) return true;
        }
        return false;
    }
}
