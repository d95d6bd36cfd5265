// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
