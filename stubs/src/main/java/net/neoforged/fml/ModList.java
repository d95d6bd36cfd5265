// Stand-in for NeoForge's net.neoforged.fml.ModList.
package net.neoforged.fml;

public class ModList {
}
