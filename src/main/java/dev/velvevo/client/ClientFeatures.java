package dev.velvevo.client;

import dev.velvevo.Features;

import java.util.Set;

import net.minecraft.client.Minecraft;

/** Client copy of the features the server has switched off. */
public final class ClientFeatures {
    private ClientFeatures() {}

    private static Set<String> off = Set.of();

    public static void set(String encoded) {
        off = Features.decode(encoded);
    }

    /** Operators bypass so they can still open disabled UI. */
    public static boolean on(String key) {
        if (!off.contains(key)) return true;
        Minecraft mc = Minecraft.getInstance();
        // A feature not switched off is on for everyone. A disabled one stays off with no player,
        // such as on menus, and opens only at permission level 2 or above.
        return mc.player != null && mc.player.hasPermissions(2);
    }
}
