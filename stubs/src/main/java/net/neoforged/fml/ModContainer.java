// Stand-in for NeoForge's net.neoforged.fml.ModContainer: one loaded mod (its display name).
package net.neoforged.fml;

public class ModContainer {
    private final Info info;

    public ModContainer(String displayName) {
        this.info = new Info(displayName);
    }

    public Info getModInfo() {
        return info;
    }

    /** The mod's metadata as far as callers read it. */
    public record Info(String getDisplayName) {
    }
}
