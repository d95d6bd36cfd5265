// Stand-in for Minecraft's net.minecraft.world.inventory.EnchantmentMenu: the enchanting table's item and lapis slots plus player inventory; three offers for the item (no lapis or levels asked).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            EnchantmentMenu.this.slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    /** Per offer: its cost in levels (0 = none), the registry id of the enchantment shown and its level (-1 = none). */
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    /** Slot 0 the item, 1 the lapis, 2-28 the main inventory, 29-37 the hotbar. */
    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(enchantSlots, 1, 35, 47));
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** Offer i costs i + 1 and shows entry i of its enchantment list; an item nothing fits gets no offers. */
    @Override
    public void slotsChanged(Container container) {
        ItemStack stack = enchantSlots.getItem(0);
        access.execute((level, pos) -> {
            Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            for (int i = 0; i < 3; i++) {
                costs[i] = stack.isEmpty() || stack.isEnchanted() ? 0 : i + 1;
                enchantClue[i] = levelClue[i] = -1;
                if (costs[i] == 0) continue;
                List<EnchantmentInstance> list = getEnchantmentList(level.registryAccess(), stack, i, costs[i]);
                if (list.isEmpty()) {
                    costs[i] = 0;
                    continue;
                }
                EnchantmentInstance shown = list.get(i % list.size());
                enchantClue[i] = registry.getId(shown.enchantment.value());
                levelClue[i] = shown.level;
            }
            broadcastChanges();
        });
    }

    /** Enchants the item with offer id's enchantments. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        ItemStack stack = enchantSlots.getItem(0);
        if (id < 0 || id >= costs.length || costs[id] <= 0 || stack.isEmpty()) return false;
        access.execute((level, pos) -> {
            for (EnchantmentInstance e : getEnchantmentList(level.registryAccess(), stack, id, costs[id])) stack.enchant(e.enchantment, e.level);
            slotsChanged(enchantSlots);
        });
        return true;
    }

    /** Every enchantment that fits the item and the ones before it in the registry, at the cost's level (capped at its maximum). */
    private List<EnchantmentInstance> getEnchantmentList(RegistryAccess registryAccess, ItemStack stack, int slot, int cost) {
        List<EnchantmentInstance> list = new ArrayList<>();
        Registry<Enchantment> registry = registryAccess.registryOrThrow(Registries.ENCHANTMENT);
        registry.holders().forEach(h -> {
            if (h.value().canEnchant(stack) && list.stream().allMatch(e -> Enchantment.areCompatible(e.enchantment, h)))
                list.add(new EnchantmentInstance(h, Math.min(cost, h.value().getMaxLevel())));
        });
        return list;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < enchantSlots.getContainerSize(); i++) {
            ItemStack stack = enchantSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < 2 ? moveItemStackTo(stack, 2, 38, true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
