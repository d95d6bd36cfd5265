// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a selectable pack (id, selection config, how to open it).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta ("pack.description"); null when the pack has no readable metadata. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selection) {
        // The pack type argument is ignored in this stub; Minecraft uses it to check the pack's
        // format compatibility before creating the pack.
        Metadata meta = readPackMetadata(location, resources);
        return meta == null ? null : new Pack(location, resources, meta, selection);
    }

    @Nullable
    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        PackResources pack = resources.openPrimary(location);
        IoSupplier<InputStream> in = pack instanceof net.minecraft.server.packs.PathPackResources p
                ? rootFile(p.getRoot().resolve("pack.mcmeta")) : null;
        if (in == null) return pack instanceof net.minecraft.server.packs.ClasspathPackResources
                ? new Metadata(location.title()) : null;
        try (InputStreamReader r = new InputStreamReader(in.get(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            JsonObject packObj = root.getAsJsonObject("pack");
            String desc = packObj != null && packObj.has("description") && packObj.get("description").isJsonPrimitive()
                    ? packObj.get("description").getAsString() : location.title().getString();
            return new Metadata(Component.literal(desc));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static IoSupplier<InputStream> rootFile(java.nio.file.Path p) {
        return java.nio.file.Files.isRegularFile(p) ? () -> java.nio.file.Files.newInputStream(p) : null;
    }

    public PackLocationInfo location() { return location; }

    public String getId() { return location.id(); }

    public Component getTitle() { return location.title(); }

    public Component getDescription() { return metadata.description(); }

    public PackSource getPackSource() { return location.source(); }

    public PackSelectionConfig selectionConfig() { return selectionConfig; }

    public boolean isRequired() { return selectionConfig.required(); }

    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public PackResources open() { return resources.openFull(location, metadata); }

    @Override
    public String toString() { return "Pack[" + getId() + "]"; }

    /** Opens the contents of a pack. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    /**
     * This stub keeps only the description, while Minecraft's pack metadata also carries
     * compatibility and requested feature flags.
     */
    public record Metadata(Component description) {
    }

    public enum Position { TOP, BOTTOM }

}
