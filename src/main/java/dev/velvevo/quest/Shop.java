/*
 * Describes the token shop as immutable values: the currency's name, icon, colour and reset
 * interval, and its list of offers. The compact constructors of Shop and Offer clamp and copy
 * every value, so an instance built by the codecs, by create or by the with-methods always holds
 * normalised data. Edits go through withOffer, withoutOffer and withToken, which each return a new
 * Shop instead of changing this one. CODEC reads and writes the JSON form, and STREAM_CODEC sends
 * the same form to clients with registry access.
 */
package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.reward.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Token-Shop: Name, Symbol und Farbe der Währung, Reset-Intervall in Stunden
 * und die Liste der Angebote.
 */
public record Shop(String tokenName, String tokenIcon, int tokenColor,
                   int resetHours, List<Shop.Offer> offers) {

    /** Standard-Shop ohne Angebote. */
    public static final Shop EMPTY = new Shop("Velvevo Token", "velvevo:velvevo_token", 0xFFC857, 0, List.of());

    // ------------------------------------------------------------------
    // Ein Angebot
    // ------------------------------------------------------------------

    /** Begrenzungsarten eines Angebots. */
    public static final int UNLIMITED = 0;
    /**
     * Values of Offer.limitMode. The Offer constructor clamps any other number into this range, so
     * 5 becomes TOTAL and -1 becomes UNLIMITED.
     */
    public static final int PER_RESET = 1;
    public static final int TOTAL = 2;

    public record Offer(String id, String title, ItemStack icon,
                        List<Reward> rewards, int price, int limitMode, int limit) {

        /**
         * A missing id is replaced with Ids.random when read, and is always written back on
         * encode. Missing numbers default to price 10, limit_mode UNLIMITED and limit 1, the same
         * values create uses.
         */
        public static final Codec<Offer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("id").forGetter(o -> Optional.of(o.id)),
                Codec.STRING.optionalFieldOf("title", "").forGetter(Offer::title),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("icon", ItemStack.EMPTY).forGetter(Offer::icon),
                LenientCodecs.list(Reward.CODEC).optionalFieldOf("rewards", List.of()).forGetter(Offer::rewards),
                Codec.INT.optionalFieldOf("price", 10).forGetter(Offer::price),
                Codec.INT.optionalFieldOf("limit_mode", UNLIMITED).forGetter(Offer::limitMode),
                Codec.INT.optionalFieldOf("limit", 1).forGetter(Offer::limit)
        ).apply(i, (optId, title, icon, rewards, price, mode, limit) ->
                new Offer(optId.orElseGet(Ids::random), title, icon, rewards, price, mode, limit)));

        public Offer {
            rewards = List.copyOf(rewards);
            // A negative price becomes 0, and a limit below 1 becomes 1, so a limited offer always
            // allows at least one purchase.
            price = Math.max(0, price);
            limitMode = Math.max(UNLIMITED, Math.min(TOTAL, limitMode));
            limit = Math.max(1, limit);
        }

        /** Neues, leeres Angebot. */
        public static Offer create() {
            return new Offer(Ids.random(), "", ItemStack.EMPTY, List.of(), 10, UNLIMITED, 1);
        }

        /**
         * True for both PER_RESET and TOTAL; the limit value only matters then.
         */
        public boolean limited() { return limitMode != UNLIMITED; }
    }

    // ------------------------------------------------------------------
    // Serialisierung
    // ------------------------------------------------------------------

    public static final Codec<Shop> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("token_name", EMPTY.tokenName).forGetter(Shop::tokenName),
            Codec.STRING.optionalFieldOf("token_icon", EMPTY.tokenIcon).forGetter(Shop::tokenIcon),
            Codec.INT.optionalFieldOf("token_color", EMPTY.tokenColor).forGetter(Shop::tokenColor),
            Codec.INT.optionalFieldOf("reset_hours", 0).forGetter(Shop::resetHours),
            LenientCodecs.list(Offer.CODEC).optionalFieldOf("offers", List.of()).forGetter(Shop::offers)
    ).apply(i, Shop::new));

    /**
     * Built from CODEC with registry access, so item stack icons and rewards are encoded the same
     * way as in shop.json.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Shop> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public Shop {
        // The name is trimmed and cut to 24 characters; a null or blank name falls back to the
        // default. For example, "  Gold  " becomes "Gold".
        tokenName = tokenName == null || tokenName.isBlank() ? EMPTY.tokenName
                : tokenName.trim().length() > 24 ? tokenName.trim().substring(0, 24) : tokenName.trim();
        tokenIcon = tokenIcon == null || tokenIcon.isBlank() ? EMPTY.tokenIcon : tokenIcon;
        // Only the low 24 RGB bits are kept, so 0xFF112233 becomes 0x112233.
        tokenColor &= 0xFFFFFF;
        // Clamped to 0 through 8760 hours, which is one 365-day year.
        resetHours = Math.max(0, Math.min(24 * 365, resetHours));
        offers = List.copyOf(offers);
    }

    /**
     * Linear search by id; returns null when no offer has that id.
     */
    public Offer offer(String id) {
        for (Offer o : offers) if (o.id().equals(id)) return o;
        return null;
    }

    /**
     * An offer with the same id is replaced in place, keeping its position in the list; otherwise
     * the new offer is appended at the end.
     */
    public Shop withOffer(Offer offer) {
        var list = new ArrayList<>(offers);
        for (int k = 0; k < list.size(); k++) {
            if (list.get(k).id().equals(offer.id())) { list.set(k, offer); return new Shop(tokenName, tokenIcon, tokenColor, resetHours, list); }
        }
        list.add(offer);
        return new Shop(tokenName, tokenIcon, tokenColor, resetHours, list);
    }

    public Shop withoutOffer(String id) {
        // Removes every offer with that id; an unknown id returns an equal shop.
        return new Shop(tokenName, tokenIcon, tokenColor, resetHours,
                offers.stream().filter(o -> !o.id().equals(id)).toList());
    }

    public Shop withToken(String name, String icon, int color, int resetHours) {
        // Goes through the constructor, so the name, colour and reset hours are normalised just as
        // they are on load.
        return new Shop(name, icon, color, resetHours, offers);
    }
}
