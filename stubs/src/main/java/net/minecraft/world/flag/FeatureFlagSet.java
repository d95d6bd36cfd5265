// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: every feature is always enabled here.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
