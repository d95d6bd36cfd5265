/*
 * Describes one visual map element as an immutable record, decoded from data by CODEC and sent
 * over the network by STREAM_CODEC, which wraps CODEC with registry access so both paths share the
 * same field names and defaults. A missing id is filled with a fresh one from Ids.random, so every
 * decoded decoration has an id to match on. Moving a decoration means building a replacement with
 * withPosition, not changing it in place.
 */
package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * A purely visual element placed on a chapter's map area — text, image, item
 * or mob.
 */
public record Decoration(
        String id,
        String type,          // TEXT | IMAGE | ITEM | MOB
        double x,
        double y,
        String text,
        int color,
        float scale,
        String image,         // IMAGE
        int width,
        int height,
        ItemStack item        // ITEM
) {

    /**
     * Values for the type field; CODEC uses TEXT when type is absent, but it does not reject other
     * strings.
     */
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String ITEM = "item";
    public static final String MOB = "mob";

    /** Behaviour modes of a {@code MOB} decoration. */
    public static final String MOB_SPIN = "spin";
    public static final String MOB_SWAY = "sway";
    public static final String MOB_LOOK = "look";
    public static final String MOB_STILL = "still";

    /**
     * Every field except id is optional, so an empty object decodes as text at (0, 0) with color
     * 0xFFFFFF, scale 1, a 64×64 size and no item.
     */
    public static final Codec<Decoration> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(d -> Optional.of(d.id())),
            Codec.STRING.optionalFieldOf("type", TEXT).forGetter(Decoration::type),
            Codec.DOUBLE.optionalFieldOf("x", 0.0).forGetter(Decoration::x),
            Codec.DOUBLE.optionalFieldOf("y", 0.0).forGetter(Decoration::y),
            Codec.STRING.optionalFieldOf("text", "").forGetter(Decoration::text),
            Codec.INT.optionalFieldOf("color", 0xFFFFFF).forGetter(Decoration::color),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(Decoration::scale),
            Codec.STRING.optionalFieldOf("image", "").forGetter(Decoration::image),
            Codec.INT.optionalFieldOf("width", 64).forGetter(Decoration::width),
            Codec.INT.optionalFieldOf("height", 64).forGetter(Decoration::height),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("item", ItemStack.EMPTY).forGetter(Decoration::item)
    ).apply(i, (id, type, x, y, text, color, scale, image, width, height, item) ->
            new Decoration(id.orElseGet(Ids::random), type, x, y, text, color, scale, image, width, height, item)));

    public static final StreamCodec<RegistryFriendlyByteBuf, Decoration> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /** A copy at a new position, keeping every other field. */
    public Decoration withPosition(double newX, double newY) {
        // The id is kept, so passing the result to Chapter.upsertDecoration replaces the old entry
        // instead of adding a second one.
        return new Decoration(id, type, newX, newY, text, color, scale, image, width, height, item);
    }
}
