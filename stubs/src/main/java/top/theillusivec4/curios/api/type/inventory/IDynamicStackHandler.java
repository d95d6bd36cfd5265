// Stand-in for Curios's top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler.
package top.theillusivec4.curios.api.type.inventory;

public class IDynamicStackHandler {
}
