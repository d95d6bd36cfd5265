// Stand-in for Curios' top.theillusivec4.curios.api.event.CurioCanEquipEvent: asks whether an entity may put a stack into a curio slot.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class CurioCanEquipEvent extends Event {
    private final LivingEntity entity;
    private final ItemStack stack;
    private TriState equipResult = TriState.DEFAULT;

    public CurioCanEquipEvent(LivingEntity entity, ItemStack stack) {
        this.entity = entity;
        this.stack = stack;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** FALSE denies, TRUE forces, DEFAULT leaves it to the slot's own rules. */
    public TriState getEquipResult() {
        return equipResult;
    }

    public void setEquipResult(TriState result) {
        this.equipResult = result;
    }
}
