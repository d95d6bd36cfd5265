// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a validated "namespace:path" id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Holds a namespace and a path that are checked against lowercase letters, digits and "_-.", plus
 * "/" in paths. The strict builders throw on bad input, the try variants return null, and read
 * wraps tryParse for the codec. A missing or empty namespace before ':' becomes "minecraft", and
 * ordering compares path first.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> FriendlyByteBuf.writeUtf(buf, id.toString(), 32767),
            buf -> parse(FriendlyByteBuf.readUtf(buf, 32767)));

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Invalid input throws IllegalArgumentException in this stub, where Minecraft throws
        // ResourceLocationException.
        if (!isValidNamespace(namespace) || !isValidPath(path))
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "ns:path" or "path"; throws IllegalArgumentException on invalid characters. */
    public static ResourceLocation parse(String text) {
        int i = text.indexOf(':');
        if (i < 0) return fromNamespaceAndPath(DEFAULT_NAMESPACE, text);
        return fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }

    /** Like {@link #parse} but returns null on invalid input. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        int i = text.indexOf(':');
        String ns = i < 0 ? DEFAULT_NAMESPACE : (i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i));
        String p = i < 0 ? text : text.substring(i + 1);
        return tryBuild(ns, p);
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        if (namespace == null || path == null || !isValidNamespace(namespace) || !isValidPath(path)) return null;
        return new ResourceLocation(namespace, path);
    }

    public static DataResult<ResourceLocation> read(String text) {
        ResourceLocation id = tryParse(text);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid resource location: " + text);
    }

    public static boolean isValidNamespace(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean isValidPath(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public ResourceLocation withPath(String newPath) { return fromNamespaceAndPath(namespace, newPath); }

    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }

    public String toLanguageKey() { return namespace + "." + path; }

    public String toLanguageKey(String prefix) { return prefix + "." + toLanguageKey(); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
