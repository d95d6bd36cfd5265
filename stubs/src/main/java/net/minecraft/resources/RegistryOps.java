// Stand-in for Minecraft's net.minecraft.resources.RegistryOps.
package net.minecraft.resources;

public class RegistryOps<T> {
}
