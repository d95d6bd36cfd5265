// Stand-in for NeoForge's net.neoforged.neoforge.client.IItemDecorator.
package net.neoforged.neoforge.client;

public class IItemDecorator {
}
