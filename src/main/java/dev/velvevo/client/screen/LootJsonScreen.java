/*
 * Shows an editor for one loot table's id and JSON source, then sends the edited source to the
 * server. The static current field links the open screen to the static onData and onResult
 * handlers: init sets it and removed clears it. onData fills an empty source the screen was
 * created without. The text widgets write into tableId and json on each edit, so widgets rebuilt
 * by a later init start from the latest text. Save checks the id locally, then sends it trimmed
 * with the source.
 */
package dev.velvevo.client.screen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import dev.velvevo.network.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Raw editor for a loot table: table id + JSON source. The source is
 *  filled in when a {@code LootTableData} payload for the id arrives;
 *  saving sends a {@code LootAdmin} write. */
public class LootJsonScreen extends PanelScreen {
    private static final int LIMIT = 200_000;
    public static final String TEMPLATE = """
            {
              "type": "minecraft:chest",
              "pools": [
                {
                  "rolls": {"min": 1, "max": 3},
                  "entries": [
                    {"type": "minecraft:item", "name": "minecraft:diamond", "weight": 1},
                    {"type": "minecraft:item", "name": "minecraft:iron_ingot", "weight": 5,
                     "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 4}}]}
                  ]
                }
              ]
            }""";

    @Nullable
    private static LootJsonScreen current;

    private String tableId;
    private String json;
    private final boolean waiting;
    private Fields.Area area;

    public LootJsonScreen(@Nullable Screen parent, String tableId, @Nullable String json) {
        super(Component.translatable("velvevo.loot.json.title"), parent, 420, 300);
        this.tableId = tableId;
        // Only a null source marks the screen as waiting for a LootTableData payload; an empty
        // string counts as already loaded.
        this.waiting = json == null;
        // With an empty id the template is shown at once and the source is not empty, so onData
        // never replaces it; a named table starts empty until its data arrives.
        this.json = json == null || json.isEmpty()
                ? (tableId.isEmpty() ? TEMPLATE : "")
                : pretty(json);
    }

    private static String pretty(String raw) {
        // Parses and re-serializes the source with indentation, leaving characters such as < and =
        // unescaped; on any parse failure the raw text comes back unchanged, so formatting never
        // loses input.
        try {
            return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(JsonParser.parseString(raw));
        } catch (Exception e) {
            return raw;
        }
    }

    /** Fills the open editor once the data of the table it is waiting
     *  for arrives; ignored if the source was already filled. */
    public static void onData(Payloads.LootTableData data) {
        LootJsonScreen s = current;
        // A payload for another id, or one arriving after the source was filled or typed into, is
        // dropped so it cannot overwrite the user's edits.
        if (s == null || !s.waiting || !data.id().equals(s.tableId) || !s.json.isEmpty()) return;
        // An empty payload means the table has no source yet, so the template is offered as a
        // starting point.
        s.json = data.json().isEmpty() ? TEMPLATE : pretty(data.json());
        if (s.area != null) s.area.setValue(s.json);
    }

    public static void onResult(Payloads.RecipeJsonResult result) {
        LootJsonScreen s = current;
        if (s == null) return;
        if (result.ok()) s.info(Component.translatable("velvevo.loot.json.saved", result.message()));
        else s.error(Component.literal(Ui.ellipsize(Minecraft.getInstance().font, result.message(), s.pw - 24)));
    }

    @Override
    protected void init() {
        super.init();
        current = this;
        int x = px + 12;
        int w = pw - 24;
        Fields.Text id = new Fields.Text(font, x, py + 40, w, 18, tableId, 256)
                .hint(Component.translatable("velvevo.loot.json.id_hint"));
        id.setResponder(s -> tableId = s);
        addRenderableWidget(id);

        area = new Fields.Area(font, x, py + 72, w, ph - 72 - 40, Component.translatable("velvevo.json.hint"), json);
        area.setCharacterLimit(LIMIT);
        area.setValueListener(s -> json = s);
        addRenderableWidget(area);
    }

    @Override
    public void removed() {
        super.removed();
        // Cleared only if no other editor has already replaced it as current.
        if (current == this) current = null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        label(g, Component.translatable("velvevo.loot.json.id"), x, py + 30);
        label(g, Component.translatable("velvevo.loot.json.label"), x, py + 62);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my, Ui.Style.SUCCESS, () -> {
            // An empty or malformed id is rejected client-side with a status message.
            if (tableId.isBlank() || ResourceLocation.tryParse(tableId.trim()) == null) {
                error(Component.translatable("velvevo.loot.json.bad_id"));
                return;
            }
            // The id is sent trimmed and the source is sent as typed; the format button is the
            // only step that rewrites it.
            PacketDistributor.sendToServer(new Payloads.LootAdmin(Payloads.LootAdmin.SAVE_JSON, tableId.trim(), json));
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        iconButton(g, px + 12, by, 90, 16, Icon.PENCIL, Component.translatable("velvevo.json.format"), mx, my, Ui.Style.NEBULA, Ui.PURPLE, () -> {
            json = pretty(json);
            area.setValue(json);
        });
    }
}
