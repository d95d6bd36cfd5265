// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: read access to one pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

public interface PackResources extends AutoCloseable {
    /** The file {@code <type dir>/<namespace>/<path>}, or null when the pack has none. */
    @Nullable
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    /** Every file under {@code <type dir>/<namespace>/<path>/}, by id (namespace:path/of/file.ext). */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    default void close() {
    }

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
