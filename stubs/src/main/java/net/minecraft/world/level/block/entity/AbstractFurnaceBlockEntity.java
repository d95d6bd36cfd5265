// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: the common base of the furnaces, 3 slots (input, fuel, result), really smelts (the stand-in has one furnace, FurnaceBlockEntity).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's furnace entity, it is a plain Container rather than a WorldlyContainer, so it
 * has no per-side slots, and it keeps no record of smelted recipes, which Minecraft uses to pay
 * out experience.
 */
public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private int litTime;
    private int litDuration;
    private int cookingProgress;
    private int cookingTotalTime = 200;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isLit() {
        return litTime > 0;
    }

    /** Burn time in ticks of a fuel item (0 = not a fuel). */
    public static int burnTime(ItemStack stack) {
        // Only the items tested here burn; Minecraft's fuel table also lists many others, such as
        // wooden tools, slabs and saplings, which give 0 here.
        if (stack.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (id.equals("coal") || id.equals("charcoal")) return 1600;
        if (id.equals("coal_block")) return 16000;
        if (id.equals("lava_bucket")) return 20000;
        if (id.equals("blaze_rod")) return 2400;
        if (id.endsWith("_log") || id.endsWith("_planks") || id.endsWith("_wood")) return 300;
        if (id.equals("stick")) return 100;
        return 0;
    }

    /** The smelting recipe for the input, from the server's recipe manager. */
    @Nullable
    private SmeltingRecipe recipeFor(Level level, ItemStack input) {
        MinecraftServer server = level.getServer();
        if (server == null || input.isEmpty()) return null;
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            if (holder.value() instanceof SmeltingRecipe r && !r.getIngredients().isEmpty()
                    && r.getIngredients().get(0).test(input)) return r;
        }
        return null;
    }

    private boolean canBurn(Level level, @Nullable SmeltingRecipe recipe) {
        if (recipe == null) return false;
        ItemStack result = recipe.getResultItem(level.registryAccess());
        if (result.isEmpty()) return false;
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    /** One tick: burn fuel while something can be smelted, advance the cooking, update LIT. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity be) {
        boolean wasLit = be.isLit();
        boolean changed = false;
        if (be.isLit()) be.litTime--;
        ItemStack input = be.items.get(SLOT_INPUT);
        ItemStack fuel = be.items.get(SLOT_FUEL);
        SmeltingRecipe recipe = be.recipeFor(level, input);
        boolean canBurn = be.canBurn(level, recipe);
        if (!be.isLit() && canBurn && burnTime(fuel) > 0) {
            be.litTime = be.litDuration = burnTime(fuel);
            // The spent fuel just shrinks, so a lava bucket leaves no empty bucket behind, unlike
            // Minecraft, which puts the bucket back in the fuel slot.
            fuel.shrink(1);
            if (fuel.isEmpty()) be.items.set(SLOT_FUEL, ItemStack.EMPTY);
            changed = true;
        }
        if (be.isLit() && canBurn) {
            be.cookingTotalTime = Math.max(1, recipe.getCookingTime());
            if (++be.cookingProgress >= be.cookingTotalTime) {
                be.cookingProgress = 0;
                ItemStack result = recipe.getResultItem(level.registryAccess());
                ItemStack out = be.items.get(SLOT_RESULT);
                if (out.isEmpty()) be.items.set(SLOT_RESULT, result.copy());
                else out.grow(result.getCount());
                input.shrink(1);
                if (input.isEmpty()) be.items.set(SLOT_INPUT, ItemStack.EMPTY);
            }
            changed = true;
        } else if (be.cookingProgress > 0) {
            be.cookingProgress = Math.max(0, be.cookingProgress - 2);
        }
        if (wasLit != be.isLit()) {
            changed = true;
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, be.isLit()), Block.UPDATE_ALL);
        }
        if (changed) be.setChanged();
    }

    // ---- menu ----

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FurnaceMenu(containerId, inventory, this);
    }

    // ---- Container ----

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Resets progress on any write to the input slot, even putting back the same item;
        // Minecraft keeps the progress when the item is unchanged.
        if (slot == SLOT_INPUT) cookingProgress = 0;
        setChanged();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }

    // ---- saving ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        tag.putInt("BurnDuration", litDuration);
        ListTag list = new ListTag();
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            int slot = i;
            ItemStack.CODEC.encodeStart(ops, items.get(i)).result().ifPresent(t -> {
                CompoundTag entry = (CompoundTag) t;
                entry.putInt("Slot", slot);
                list.add(entry);
            });
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = tag.getInt("BurnDuration");
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot < items.size()) ItemStack.CODEC.parse(ops, entry).result().ifPresent(st -> items.set(slot, st));
        }
    }
}
