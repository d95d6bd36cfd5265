// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

public class FMLPaths {
}
