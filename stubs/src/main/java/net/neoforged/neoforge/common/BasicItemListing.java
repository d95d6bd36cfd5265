// Stand-in for NeoForge's net.neoforged.neoforge.common.BasicItemListing.
package net.neoforged.neoforge.common;

public class BasicItemListing {
}
