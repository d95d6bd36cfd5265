/*
 * Lets a user edit a datapack recipe as raw JSON, along with its id and a lock string, and sends
 * all three to the server in one SaveRecipeJson payload. The starting text is either the recipe
 * the client already knows, encoded back to JSON, or text given to the constructor. init builds
 * the three input widgets and stores the screen in the static current field, so the static
 * onResult can show the server's reply on the open editor; removed clears that field. The widget
 * responders copy every edit into recipeId, lock and json, and init and the save button read those
 * fields.
 */
package dev.velvevo.client.screen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.velvevo.network.Payloads;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * JSON editor for a datapack recipe (creation and editing).
 */
public class RecipeJsonScreen extends PanelScreen {

    /**
     * The open editor that receives server results; null when none is open.
     */
    @Nullable private static RecipeJsonScreen current;

    private String recipeId;
    private String json;
    private String lock;
    private Fields.Area area;

    /** Existing recipe: the JSON is assembled from the recipe currently known to the client. */
    public RecipeJsonScreen(@Nullable Screen parent, String recipeId, String lock) {
        super(Component.translatable("velvevo.json.title"), parent, 420, 300);
        this.recipeId = recipeId;
        this.lock = lock;
        this.json = initialJson(recipeId);
    }

    /** Initial content given directly; it is formatted. */
    public RecipeJsonScreen(@Nullable Screen parent, String recipeId, String lock, String json) {
        this(parent, recipeId, lock);
        // The lookup done by the other constructor still runs; its result is replaced here.
        this.json = pretty(json);
    }

    /**
     * Builds the start text from the recipe with this id in the client's recipe manager, encoded
     * with Recipe.CODEC and pretty printed. If any step fails (no connection, an id that does not
     * parse, an unknown recipe, or a failed encode), it falls through to a shapeless crafting
     * template.
     */
    private static String initialJson(String id) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (conn != null && rl != null) {
            Optional<RecipeHolder<?>> holder = conn.getRecipeManager().byKey(rl);
            if (holder.isPresent()) {
                // Registry-aware ops let registry references inside the recipe be encoded.
                RegistryOps<JsonElement> ops = conn.registryAccess().createSerializationContext(JsonOps.INSTANCE);
                Optional<JsonElement> encoded = Recipe.CODEC.encodeStart(ops, holder.get().value()).result();
                if (encoded.isPresent()) {
                    return pretty(encoded.get().toString());
                }
            }
        }
        // Fallback for an unknown/new recipe: recipe template.
        return """
                {
                  "type": "minecraft:crafting_shapeless",
                  "ingredients": [{"item": "minecraft:dirt"}],
                  "result": {"id": "minecraft:diamond", "count": 1}
                }""";
    }

    /**
     * Reparses the JSON and prints it with indentation and without HTML escaping, so characters
     * such as < or = stay literal. Text that does not parse comes back unchanged, so the format
     * button leaves broken JSON as typed.
     */
    private static String pretty(String raw) {
        try {
            return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(JsonParser.parseString(raw));
        } catch (Exception e) {
            return raw;
        }
    }

    /** Result of a save (ok or error) sent by the server. */
    public static void onResult(Payloads.RecipeJsonResult result) {
        RecipeJsonScreen s = current;
        // A reply that arrives after the editor has closed is dropped.
        if (s == null) return;
        if (result.ok()) {
            s.info(Component.translatable("velvevo.json.saved", result.message()));
        } else {
            // Error text is shortened to the panel's inner width so it fits on one line.
            s.error(Component.literal(Ui.ellipsize(Minecraft.getInstance().font, result.message(), s.pw - 24)));
        }
    }

    @Override
    protected void init() {
        super.init();
        // Set on every init, which also runs on resize. The widgets are rebuilt from the fields,
        // so typed text survives.
        current = this;
        int x = px + 12;
        int w = pw - 24;

        Fields.Text id = new Fields.Text(font, x, py + 40, w / 2 - 4, 18, recipeId, 256)
                .hint(Component.translatable("velvevo.json.id"));
        id.setResponder(s -> recipeId = s);
        addRenderableWidget(id);

        Fields.Text lk = new Fields.Text(font, x + w / 2 + 4, py + 40, w / 2 - 4, 18, lock, 256)
                .hint(Component.translatable("velvevo.editor.lock_hint"));
        lk.setResponder(s -> lock = s);
        addRenderableWidget(lk);

        area = new Fields.Area(font, x, py + 72, w, ph - 72 - 40,
                Component.translatable("velvevo.json.hint"), json);
        // Same limit that the save button checks before sending.
        area.setCharacterLimit(30000);
        area.setValueListener(s -> json = s);
        addRenderableWidget(area);
    }

    @Override
    public void removed() {
        super.removed();
        // The check keeps a newer editor registered if it replaced this one first.
        if (current == this) current = null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        label(g, Component.translatable("velvevo.json.id"), x, py + 30);
        label(g, Component.translatable("velvevo.editor.lock"), x + w / 2 + 4, py + 30);
        label(g, Component.translatable("velvevo.json.label"), x, py + 62);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> {
                    // Over-long text is rejected here, on the client, before any packet is sent.
                    if (json.length() > 30000) {
                        error(Component.translatable("velvevo.json.too_long"));
                        return;
                    }
                    // Only the id is trimmed; the outcome comes back through onResult.
                    PacketDistributor.sendToServer(new Payloads.SaveRecipeJson(recipeId.trim(), json, lock));
                });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        // Reformats the current text and pushes it back into the area, because changing json alone
        // does not update the widget.
        iconButton(g, px + 12, by, 90, 16, Icon.PENCIL, Component.translatable("velvevo.json.format"), mx, my,
                Ui.Style.NEBULA, Ui.PURPLE, () -> { json = pretty(json); area.setValue(json); });
    }
}
