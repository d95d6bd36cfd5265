// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: one slot type (e.g. "ring") of an entity's curios.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
