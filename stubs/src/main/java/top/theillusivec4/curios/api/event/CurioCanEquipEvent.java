// Stand-in for Curios's top.theillusivec4.curios.api.event.CurioCanEquipEvent.
package top.theillusivec4.curios.api.event;

public class CurioCanEquipEvent {
}
