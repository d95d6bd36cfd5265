/*
 * Sells shop offers for a per-player token balance and periodically clears the per-period purchase
 * counts. buy looks up the offer, checks its limit through boughtCount and the balance, then
 * deducts tokens, increments both purchase counters and grants the rewards. tick compares the
 * current time with ProgressData.lastShopReset and calls reset once resetHours have passed. reset
 * clears period counts, stamps a new period start and pushes the next reset time to online players
 * through sendInfo. In lastShopReset, 0 means no period has started.
 */
package dev.velvevo.quest;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.progress.ProgressData;
import dev.velvevo.quest.reward.ItemReward;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of the shop: buying and the bookkeeping behind limits/resets. */
public final class ShopEngine {

    private ShopEngine() {}

    public static Shop shop(ServerPlayer player) {
        return QuestEngine.bookFor(player).shop;
    }

    public static Component tokenName(Shop shop, long amount) {
        return Component.literal(amount + " " + shop.tokenName()).withStyle(s -> s.withColor(shop.tokenColor()));
    }

    /** How often the offer was bought within its current limit window (1 = per reset period, 2 = in total). */
    public static int boughtCount(PlayerProgress pr, Shop.Offer o) {
        return switch (o.limitMode()) {
            case Shop.PER_RESET -> pr.boughtPeriod.getOrDefault(o.id(), 0);
            case Shop.TOTAL -> pr.bought.getOrDefault(o.id(), 0);
            // Any other limit mode reads as zero purchases.
            default -> 0;
        };
    }

    /** Adds (or, if negative, removes) tokens; the balance never drops below zero. */
    public static void addTokens(ServerPlayer player, long amount) {
        PlayerProgress pr = QuestEngine.progress(player);
        // A removal larger than the balance clamps to zero, e.g. balance 5 and amount -8 give 0.
        pr.tokens = Math.max(0, pr.tokens + amount);
        QuestEngine.markDirty(player);
    }

    public static void buy(ServerPlayer player, String offerId) {
        Shop shop = shop(player);
        Shop.Offer o = shop.offer(offerId);
        // Unknown offers and offers without rewards are ignored silently, with no message and no
        // charge.
        if (o == null || o.rewards().isEmpty()) return;

        PlayerProgress pr = QuestEngine.progress(player);

        // Example: limit 3 with 3 purchases in the current window is sold out, 2 purchases may buy
        // once more.
        if (o.limited() && boughtCount(pr, o) >= o.limit()) {
            player.displayClientMessage(Component.translatable("velvevo.shop.sold_out").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (pr.tokens < o.price()) {
            player.displayClientMessage(Component.translatable("velvevo.shop.not_enough",
                    Component.literal(shop.tokenName())).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Both counters grow on every purchase, whatever the limit mode, so boughtCount finds an
        // up-to-date value for either mode.
        pr.tokens -= o.price();
        pr.bought.merge(o.id(), 1, Integer::sum);
        pr.boughtPeriod.merge(o.id(), 1, Integer::sum);
        QuestEngine.giveRewards(player, o.rewards());

        player.level().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.9f, 1.4f);
        player.displayClientMessage(
                Component.translatable("velvevo.shop.bought", offerTitle(o)).withStyle(ChatFormatting.GREEN), true);
    }

    public static String offerTitle(Shop.Offer o) {
        if (!o.title().isBlank()) return o.title();
        if (!o.rewards().isEmpty() && o.rewards().get(0) instanceof ItemReward ir) {
            // Only the first reward is used, giving e.g. "16× " followed by the item name.
            return ir.item().getCount() + "× " + ir.item().getHoverName().getString();
        }
        return "?";
    }

    // ---- reset ----

    /** Clears the per-period purchase counts of all known players and starts a new period. */
    public static void reset(MinecraftServer server) {
        ProgressData data = ProgressData.get(server);
        for (UUID u : data.knownPlayers()) {
            PlayerProgress pr = QuestEngine.progress(server, u);
            boolean changed = false;
            // Only players who bought something this period are marked dirty.
            if (!pr.boughtPeriod.isEmpty()) {
                pr.boughtPeriod.clear();
                changed = true;
            }
            // Total purchase counts stay untouched.
            if (changed) QuestEngine.markDirty(server, u);
        }
        data.lastShopReset = System.currentTimeMillis();
        data.setDirty();

        // Only online players are notified; offline players' counts are still cleared above.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.displayClientMessage(Component.translatable("velvevo.shop.reset_done").withStyle(ChatFormatting.AQUA), false);
            sendInfo(p);
        }
    }

    /** Resets the shop once the configured number of hours has passed since the last reset. */
    public static void tick(MinecraftServer server) {
        int hours = QuestEngine.book().shop.resetHours();
        if (hours <= 0) return;
        ProgressData data = ProgressData.get(server);
        // When resets are enabled, the first tick with no recorded period only records the start
        // time and performs no reset.
        if (data.lastShopReset == 0) { // no reset recorded yet: start the period now
            data.lastShopReset = System.currentTimeMillis();
            data.setDirty();
            return;
        }
        // The long literal keeps the multiplication in long arithmetic, e.g. 24 hours gives
        // 86,400,000 ms.
        if (System.currentTimeMillis() - data.lastShopReset >= hours * 3_600_000L) reset(server);
    }

    public static long nextReset(MinecraftServer server, Shop shop) {
        if (shop.resetHours() <= 0) return 0;
        long last = ProgressData.get(server).lastShopReset;
        // Without a recorded period the estimate is now plus one period.
        return (last == 0 ? System.currentTimeMillis() : last) + shop.resetHours() * 3_600_000L;
    }

    public static void sendInfo(ServerPlayer player) {
        // The client receives 0 when resets are disabled.
        PacketDistributor.sendToPlayer(player, new Payloads.ShopInfo(nextReset(player.server, shop(player))));
    }
}
