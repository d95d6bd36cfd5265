// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerTrades: trade listings per profession and level (a few vanilla ones), plus the wandering trader's.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Only a handful of professions and listings are filled in, while the game defines tables for
 * every working profession at all five levels.
 */
public class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new LinkedHashMap<>();
    public static final Int2ObjectMap<ItemListing[]> WANDERING_TRADER_TRADES = new Int2ObjectOpenHashMap<>();

    static {
        TRADES.put(VillagerProfession.FARMER, levels(
                new ItemListing[]{new EmeraldForItems(Items.WHEAT, 20, 16, 2), new ItemsForEmeralds(Items.BREAD, 1, 6, 16, 1)},
                new ItemListing[]{new ItemsForEmeralds(Items.APPLE, 1, 4, 16, 5)}));
        TRADES.put(VillagerProfession.LIBRARIAN, levels(
                new ItemListing[]{new EmeraldForItems(Items.PAPER, 24, 16, 2), new ItemsForEmeralds(Items.BOOK, 1, 1, 12, 1)},
                new ItemListing[]{new ItemsForEmeralds(Items.CLOCK, 5, 1, 12, 10), new ItemsForEmeralds(Items.COMPASS, 4, 1, 12, 10)}));
        TRADES.put(VillagerProfession.CLERIC, levels(
                new ItemListing[]{new ItemsForEmeralds(Items.REDSTONE, 1, 2, 12, 1)}));
        TRADES.put(VillagerProfession.ARMORER, levels(
                new ItemListing[]{new EmeraldForItems(Items.COAL, 15, 16, 2), new ItemsForEmeralds(Items.IRON_HELMET, 5, 1, 12, 1)}));
        TRADES.put(VillagerProfession.FLETCHER, levels(
                new ItemListing[]{new EmeraldForItems(Items.STICK, 32, 16, 2)},
                new ItemListing[]{new EmeraldForItems(Items.FEATHER, 24, 16, 10)}));
        WANDERING_TRADER_TRADES.putAll(levels(
                new ItemListing[]{new ItemsForEmeralds(Items.SUGAR, 1, 1, 8, 1), new ItemsForEmeralds(Items.POPPY, 1, 1, 12, 1)},
                new ItemListing[]{new ItemsForEmeralds(Items.GLASS_BOTTLE, 5, 1, 4, 1)}));
    }

    private static Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> vanillaTrades;
    private static Int2ObjectMap<ItemListing[]> vanillaWanderer;

    private static Int2ObjectMap<ItemListing[]> levels(ItemListing[]... perLevel) {
        Int2ObjectMap<ItemListing[]> m = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < perLevel.length; i++) m.put(i + 1, perLevel[i]);
        return m;
    }

    /**
     * NeoForge's trade loading (stand-in helper): starts from the vanilla tables, posts VillagerTradesEvent
     * per profession (levels 1-5 as mutable lists) and WandererTradesEvent, and stores the results here.
     */
    public static void postTradeEvents(RegistryAccess registries) {
        if (vanillaTrades == null) {
            vanillaTrades = new HashMap<>(TRADES);
            vanillaWanderer = new Int2ObjectOpenHashMap<>(WANDERING_TRADER_TRADES);
        }
        TRADES.clear();
        for (VillagerProfession prof : BuiltInRegistries.VILLAGER_PROFESSION) {
            Int2ObjectMap<ItemListing[]> vanilla = vanillaTrades.getOrDefault(prof, new Int2ObjectOpenHashMap<>());
            Int2ObjectMap<List<ItemListing>> mutable = new Int2ObjectOpenHashMap<>();
            for (int lvl = 1; lvl <= 5; lvl++) mutable.put(lvl, new ArrayList<>(List.of(vanilla.getOrDefault(lvl, new ItemListing[0]))));
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(mutable, prof, registries));
            Int2ObjectMap<ItemListing[]> result = new Int2ObjectOpenHashMap<>();
            mutable.forEach((lvl, list) -> result.put((int) lvl, list.toArray(new ItemListing[0])));
            TRADES.put(prof, result);
        }
        List<ItemListing> generic = new ArrayList<>(List.of(vanillaWanderer.getOrDefault(1, new ItemListing[0])));
        List<ItemListing> rare = new ArrayList<>(List.of(vanillaWanderer.getOrDefault(2, new ItemListing[0])));
        NeoForge.EVENT_BUS.post(new WandererTradesEvent(generic, rare, registries));
        WANDERING_TRADER_TRADES.clear();
        WANDERING_TRADER_TRADES.put(1, generic.toArray(new ItemListing[0]));
        WANDERING_TRADER_TRADES.put(2, rare.toArray(new ItemListing[0]));
    }

    /** One possible trade; produces an offer for a trader. */
    public interface ItemListing {
        @Nullable
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** The trader buys {@code cost} of an item for one emerald. */
    public static class EmeraldForItems implements ItemListing {
        private final Item item;
        private final int cost;
        private final int maxUses;
        private final int villagerXp;

        public EmeraldForItems(ItemLike item, int cost, int maxUses, int villagerXp) {
            this.item = item.asItem();
            this.cost = cost;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(item, cost), new ItemStack(Items.EMERALD), maxUses, villagerXp, 0.05f);
        }
    }

    /** The trader sells {@code count} of an item for {@code emeraldCost} emeralds. */
    public static class ItemsForEmeralds implements ItemListing {
        private final ItemStack itemStack;
        private final int emeraldCost;
        private final int maxUses;
        private final int villagerXp;

        /**
         * Only this one constructor shape exists here, whereas the game's ItemsForEmeralds also
         * has overloads taking a Block or an ItemStack, an optional price multiplier and an
         * enchantment provider.
         */
        public ItemsForEmeralds(Item item, int emeraldCost, int count, int maxUses, int villagerXp) {
            this.itemStack = new ItemStack(item, count);
            this.emeraldCost = emeraldCost;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(Items.EMERALD, emeraldCost), itemStack.copy(), maxUses, villagerXp, 0.05f);
        }
    }
}
