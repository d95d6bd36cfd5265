package dev.velvevo.registry;

import dev.velvevo.Velvevo;
import dev.velvevo.quest.CrateOpening;
import dev.velvevo.quest.Treasure;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("velvevo");

    /** Quest book: opens the quest book screen on the client. */
    public static final DeferredItem<Item> QUEST_BOOK = ITEMS.register("quest_book",
            () -> new QuestBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** Plain token item. */
    public static final DeferredItem<Item> VELVEVO_TOKEN = ITEMS.registerSimpleItem("velvevo_token");

    // ---- Machine interface ports (blocks + matching BlockItems) -------
    public static final DeferredItem<BlockItem> ENERGY_PORT = ITEMS.registerSimpleBlockItem(
            "energy_port", ModBlocks.ENERGY_PORT);

    public static final DeferredItem<BlockItem> FLUID_PORT = ITEMS.registerSimpleBlockItem(
            "fluid_port", ModBlocks.FLUID_PORT);

    /**
     * Treasure crate. Right-click to open. The treasure's id, name, icon and
     * color are embedded as a {@link ModComponents#TREASURE} component.
     */
    public static final DeferredItem<Item> TREASURE_CRATE = ITEMS.register("treasure_crate",
            () -> new TreasureCrateItem(new Item.Properties().stacksTo(64).rarity(Rarity.RARE)));

    /** Icon item of the death waypoint: a handle on velvevo:death_marker, not registered here. */
    public static final DeferredItem<Item> DEATH_MARKER = DeferredItem.createItem(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("velvevo", "death_marker"));

    private ModItems() {}

    /** Factory: build a treasure-crate {@link ItemStack} from a treasure. */
    public static ItemStack crate(Treasure treasure, int count) {
        // Count is clamped to 1..64 to match stacksTo(64): 0 becomes 1 and 100 becomes 64.
        ItemStack stack = new ItemStack(TREASURE_CRATE.get(), Math.max(1, Math.min(64, count)));
        // The icon is stored with count 1, so the snapshot does not depend on the count of the
        // treasure's icon stack.
        stack.set(ModComponents.TREASURE, new ModComponents.TreasureRef(
                treasure.id(), treasure.name(), treasure.displayIcon().copyWithCount(1), treasure.color()));
        return stack;
    }

    /**
     * Quest book. Right-click opens the quest book on the client. Progress is stored
     * in a {@link ModComponents#BOOK_PROGRESS} data component; the item is
     * enchantment-foiled once progress {@code >= 100}.
     */
    public static class QuestBookItem extends Item {

        public QuestBookItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the client opens the screen. The server just reports the use.
            if (level.isClientSide()) {
                Velvevo.clientHooks.openQuestBook();
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server. The held stack
            // is returned unchanged.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }

        /* ---- Progress accessors ----------------------------------------- */

        public static int progress(ItemStack stack) {
            // A book without the component reads as progress 0.
            return stack.getOrDefault(ModComponents.BOOK_PROGRESS, 0);
        }

        /**
         * Tier index derived from progress. Each tier is 10 points wide,
         * clamped to {@code 0..10}.
         */
        public static int tier(ItemStack stack) {
            int p = progress(stack);
            // Integer division truncates toward zero: 57 gives 5, 250 gives 25 clamped to 10, and
            // -15 gives -1 clamped to 0.
            return Math.max(0, Math.min(10, p / 10));
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Glint starts at 100, the same point where tier reaches 10.
            return progress(stack) >= 100;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.velvevo.quest_book.tooltip")
                    .withStyle(ChatFormatting.GRAY));
            int p = progress(stack);
            int tier = tier(stack);
            // Thresholds pair the tiers: 0-1 gray, 2-3 white, 4-5 aqua, 6-7 gold, 8-9 dark purple,
            // 10 light purple.
            ChatFormatting color = tier >= 10 ? ChatFormatting.LIGHT_PURPLE
                    : tier >= 8 ? ChatFormatting.DARK_PURPLE
                    : tier >= 6 ? ChatFormatting.GOLD
                    : tier >= 4 ? ChatFormatting.AQUA
                    : tier >= 2 ? ChatFormatting.WHITE
                    : ChatFormatting.GRAY;
            // tier is always 0..10, so translation keys tier.0 through tier.10 must all exist.
            Component tierName = Component.translatable("item.velvevo.quest_book.tier." + tier);
            tooltip.add(Component.translatable("item.velvevo.quest_book.progress", p, tierName)
                    .withStyle(color));
        }
    }

    /**
     * Right-clicking a treasure crate on the server opens it via
     * {@link CrateOpening#open}. The crate carries a {@link ModComponents#TREASURE}
     * snapshot whose name is used as the crate's display name.
     */
    public static class TreasureCrateItem extends Item {

        public TreasureCrateItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Opening runs only on the server. The client just reports success for the same stack.
            if (level.isClientSide()) {
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
            if (player instanceof ServerPlayer sp) {
                CrateOpening.open(sp, stack);
                // The hand is read again after opening, so the result carries whatever stack is in
                // the hand at that point.
                return InteractionResultHolder.success(player.getItemInHand(hand));
            }
            // Reached only on the server with a player that is not a ServerPlayer. Nothing is
            // opened.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        @Override
        public Component getName(ItemStack stack) {
            ModComponents.TreasureRef ref = stack.get(ModComponents.TREASURE);
            // A missing component or a blank name falls back to the registered item name.
            if (ref != null && !ref.name().isBlank()) {
                return Component.translatable("item.velvevo.treasure_crate.named", ref.name());
            }
            return super.getName(stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> tooltip,
                                    TooltipFlag flag) {
            tooltip.add(Component.translatable("item.velvevo.treasure_crate.tooltip")
                    .withStyle(ChatFormatting.GRAY));
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Crates always glint.
            return true;
        }
    }
}
