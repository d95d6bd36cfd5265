// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: how an advancement is shown (icon, title, frame, flags).
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's DisplayInfo, this stub has no x/y layout position and no setLocation, so
 * every field is fixed at construction.
 */
public class DisplayInfo {
    /** A text component given as a JSON string, object or array. */
    static final Codec<Component> TEXT_CODEC = Codec.PASSTHROUGH.comapFlatMap(d -> {
        try {
            JsonElement json = d.convert(JsonOps.INSTANCE).getValue();
            return DataResult.success((Component) Component.Serializer.deserialize(json));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a text component: " + d + " (" + e.getMessage() + ")");
        }
    }, c -> new Dynamic<>(JsonOps.INSTANCE, Component.Serializer.serialize(c)));

    public static final Codec<DisplayInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("icon").forGetter(DisplayInfo::getIcon),
            TEXT_CODEC.fieldOf("title").forGetter(DisplayInfo::getTitle),
            TEXT_CODEC.fieldOf("description").forGetter(DisplayInfo::getDescription),
            ResourceLocation.CODEC.optionalFieldOf("background").forGetter(DisplayInfo::getBackground),
            AdvancementType.CODEC.optionalFieldOf("frame", AdvancementType.TASK).forGetter(DisplayInfo::getType),
            Codec.BOOL.optionalFieldOf("show_toast", true).forGetter(DisplayInfo::shouldShowToast),
            Codec.BOOL.optionalFieldOf("announce_to_chat", true).forGetter(DisplayInfo::shouldAnnounceChat),
            Codec.BOOL.optionalFieldOf("hidden", false).forGetter(DisplayInfo::isHidden)
    ).apply(i, DisplayInfo::new));

    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final Optional<ResourceLocation> background;
    private final AdvancementType type;
    private final boolean showToast;
    private final boolean announceChat;
    private final boolean hidden;

    public DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                       AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.background = background;
        this.type = type;
        this.showToast = showToast;
        this.announceChat = announceChat;
        this.hidden = hidden;
    }

    public ItemStack getIcon() { return icon; }

    public Component getTitle() { return title; }

    public Component getDescription() { return description; }

    public Optional<ResourceLocation> getBackground() { return background; }

    public AdvancementType getType() { return type; }

    public boolean shouldShowToast() { return showToast; }

    public boolean shouldAnnounceChat() { return announceChat; }

    public boolean isHidden() { return hidden; }
}
