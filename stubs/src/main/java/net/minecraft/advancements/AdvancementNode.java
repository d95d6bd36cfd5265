// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode.
package net.minecraft.advancements;

public class AdvancementNode {
}
