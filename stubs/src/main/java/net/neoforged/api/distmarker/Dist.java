// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: which physical side a mod class is for.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
