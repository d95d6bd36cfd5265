// Stand-in for Mekanism's mekanism.common.capabilities.MultiTypeCapability: one handler type exposed as a block capability and an item capability.
package mekanism.common.capabilities;

import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

public class MultiTypeCapability<HANDLER> {
    private final BlockCapability<HANDLER, Direction> block;
    private final ItemCapability<HANDLER, Void> item;

    public MultiTypeCapability(ResourceLocation name, Class<HANDLER> handlerClass) {
        this.block = BlockCapability.createSided(name, handlerClass);
        this.item = itemCapability(name);
    }

    public BlockCapability<HANDLER, Direction> block() {
        return block;
    }

    /** No item here holds chemicals, so no stack has this capability. */
    public ItemCapability<HANDLER, Void> item() {
        return item;
    }

    /**
     * NeoForge's stand-in keeps its ItemCapability factory package-private, so it is reached
     * reflectively; a null built-in provider means no stack has the capability.
     */
    @SuppressWarnings("unchecked")
    private static <H> ItemCapability<H, Void> itemCapability(ResourceLocation name) {
        try {
            Method create = ItemCapability.class.getDeclaredMethod("createVoid", ResourceLocation.class, Function.class);
            create.setAccessible(true);
            return (ItemCapability<H, Void>) create.invoke(null, name, (Function<ItemStack, H>) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create item capability " + name, e);
        }
    }
}
