// Stand-in for Mekanism's mekanism.common.capabilities.Capabilities.
package mekanism.common.capabilities;

public class Capabilities {
}
