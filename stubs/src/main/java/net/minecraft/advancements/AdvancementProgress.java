// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress.
package net.minecraft.advancements;

public class AdvancementProgress {
}
