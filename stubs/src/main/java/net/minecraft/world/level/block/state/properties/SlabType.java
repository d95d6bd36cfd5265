// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: top, bottom or double slab.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP("top"),
    BOTTOM("bottom"),
    DOUBLE("double");

    private final String name;

    SlabType(String name) {
        this.name = name;
    }

    /**
     * Only the serialized name is lower case in this stub: toString gives TOP, where Minecraft's
     * SlabType gives top.
     */
    @Override
    public String getSerializedName() {
        return name;
    }
}
