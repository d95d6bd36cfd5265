// Stand-in for Minecraft's net.minecraft.network.chat.Component: a text tree (own contents + style + siblings);
// getString() resolves translations through net.minecraft.locale.Language.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override default String getString() {
        StringBuilder sb = new StringBuilder();
        visitParts(Style.EMPTY, (text, style) -> sb.append(text));
        return sb.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** Walks this node and its siblings depth-first with the effective (inherited) style of each part. */
    default void visitParts(Style parent, BiConsumer<String, Style> out) {
        Style own = getStyle().applyTo(parent);
        String text = getContents().resolve();
        if (!text.isEmpty()) out.accept(text, own);
        for (Component c : getSiblings()) c.visitParts(own, out);
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /**
     * This stub emits each part in forward order and does not ask Language for a visual order, so
     * no right-to-left reordering takes place as it can in Minecraft's client.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visitParts(Style.EMPTY, (text, style) -> parts.add(FormattedCharSequence.forward(text, style)));
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** JSON text form (Minecraft's shape: text/translate/with/extra plus style keys). */
    final class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored in this stub, while Minecraft encodes through its
         * component codec with a serialization context built from those registries.
         */
        public static String toJson(Component c, HolderLookup.Provider registries) { return serialize(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null) return null;
            return deserialize(JsonParser.parseString(json));
        }

        public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) {
            return json == null ? null : deserialize(json);
        }

        public static JsonElement serialize(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.getContents();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) with.add(serialize(ac));
                        else if (a instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (a instanceof Boolean b) with.add(new JsonPrimitive(b));
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) {
                o.addProperty("keybind", k.name());
            } else {
                o.addProperty("text", contents.resolve());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.font() != null) o.addProperty("font", s.font().toString());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            if (s.getHoverEvent() != null && s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT) != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", serialize(s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT)));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(serialize(sib));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent root = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = deserialize(e);
                    if (root == null) root = part;
                    else root.append(part);
                }
                return root != null ? root : empty();
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = TranslatableContents.NO_ARGS;
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args[i] = a.getAsNumber();
                        else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args[i] = a.getAsBoolean();
                        else if (a.isJsonPrimitive()) args[i] = a.getAsString();
                        else args[i] = deserialize(a);
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
            } else if (o.has("keybind")) {
                c = keybind(o.get("keybind").getAsString());
            } else {
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            // An unparsable color leaves the color unset in this stub, whereas Minecraft's
            // TextColor codec turns it into an error that fails decoding of the whole component.
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("font")) s = s.withFont(ResourceLocation.parse(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                String action = e.get("action").getAsString();
                for (ClickEvent.Action a : ClickEvent.Action.values())
                    if (a.getSerializedName().equals(action)) s = s.withClickEvent(new ClickEvent(a, e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                if ("show_text".equals(e.get("action").getAsString()) && e.has("contents"))
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, deserialize(e.get("contents"))));
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(deserialize(e));
            return c;
        }
    }
}
