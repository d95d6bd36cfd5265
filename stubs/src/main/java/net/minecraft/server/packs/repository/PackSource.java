// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: where a pack comes from.
package net.minecraft.server.packs.repository;

/**
 * This stub holds only a name, unlike Minecraft's pack sources, which also decorate titles and
 * choose automatic adding.
 */
public final class PackSource {
    public static final PackSource DEFAULT = new PackSource("default");
    public static final PackSource BUILT_IN = new PackSource("built-in");
    public static final PackSource FEATURE = new PackSource("feature");
    public static final PackSource WORLD = new PackSource("world");
    public static final PackSource SERVER = new PackSource("server");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
