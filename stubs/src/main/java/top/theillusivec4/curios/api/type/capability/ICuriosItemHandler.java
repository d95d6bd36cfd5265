// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: all curio slot types of one entity.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** Slot type id → its slots, in a fixed order. */
    Map<String, ICurioStacksHandler> getCurios();
}
