/*
 * Collects every recipe from the client's recipe manager whose type id is outside the minecraft
 * namespace, groups them by type and sorts the groups by mod display name, then by readable name.
 * Each frame, renderContent filters that list by the search text, clamps the shared scroll offset
 * and registers one click region per visible row. A click encodes that type's first recipe to JSON
 * and opens the form screen. The search responder, scrollbar and mouse wheel all write the same
 * scroll field. Without a connection the list stays empty and the "none" message is drawn.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.ClientText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * "By mod" source: the non-vanilla recipe types, sorted by the mod that owns the type id, each with an
 * icon (the item sharing the type's id, else the first non-empty recipe result, else a knowledge book)
 * and a recipe count. Each entry opens the form pre-filled with one of that type's recipes as JSON.
 */
public class ModRecipeTypeScreen extends PanelScreen {

    /**
     * Row pitch in pixels; row backgrounds and hit regions use ROW - 1, which leaves a one-pixel
     * gap between rows.
     */
    private static final int ROW = 22;

    /**
     * count is the number of recipes of this type, and example is the first of them in the order
     * the recipe manager listed them.
     */
    private record Type(ResourceLocation id, String name, String mod, ItemStack icon, int count,
                        RecipeHolder<?> example) {}

    private final String suggestedId;
    private final List<Type> types = new ArrayList<>();
    private String query = "";
    /**
     * Index of the first visible row in the filtered list; renderContent clamps it before drawing.
     */
    private int scroll;

    private final Scrollbar bar = new Scrollbar();

    public ModRecipeTypeScreen(@Nullable Screen parent, String suggestedId) {
        // The 2000 height is only a preference: PanelScreen.init caps it at the window height
        // minus 16, so the panel fills the screen vertically.
        super(Component.translatable("velvevo.modtypes.title"), parent, 460, 2000);
        this.suggestedId = suggestedId;
        ClientPacketListener conn = minecraftConn();
        if (conn == null) return;

        // Insertion order keeps each type's recipes in listing order, so getFirst below is the
        // first recipe seen.
        Map<ResourceLocation, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();
        for (RecipeHolder<?> h : conn.getRecipeManager().getRecipes()) {
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(h.value().getType());
            // Types with no registry key, and those in the minecraft namespace, are skipped.
            if (type != null && !type.getNamespace().equals("minecraft")) {
                byType.computeIfAbsent(type, k -> new ArrayList<>()).add(h);
            }
        }
        byType.forEach((type, list) -> {
            // Icon fallback order: an item registered under the type's own id, then the first
            // non-empty recipe result, then a knowledge book.
            ItemStack icon = BuiltInRegistries.ITEM.getOptional(type).map(ItemStack::new)
                    .orElse(ItemStack.EMPTY);
            if (icon.isEmpty()) {
                for (RecipeHolder<?> h : list) {
                    ItemStack out = ClientRecipeStatus.result(h);
                    if (!out.isEmpty()) {
                        // Count forced to 1 so the icon shows the item, not the recipe's output
                        // amount.
                        icon = out.copyWithCount(1);
                        break;
                    }
                }
            }
            if (icon.isEmpty()) icon = new ItemStack(Items.KNOWLEDGE_BOOK);
            // A namespace that matches no loaded mod shows the raw namespace instead of a display
            // name.
            String mod = ModList.get().getModContainerById(type.getNamespace())
                    .map(c -> c.getModInfo().getDisplayName())
                    .orElse(type.getNamespace());
            // list is never empty here, because each map entry is created by the add that first
            // fills it.
            types.add(new Type(type, ClientText.pretty(type).getString(), mod, icon, list.size(),
                    list.getFirst()));
        });
        // Plain String compareTo is used, so ordering is case-sensitive.
        types.sort((a, b) -> a.mod().equals(b.mod()) ? a.name().compareTo(b.name())
                : a.mod().compareTo(b.mod()));
    }

    @Nullable
    private static ClientPacketListener minecraftConn() {
        return Minecraft.getInstance().getConnection();
    }

    private List<Type> filtered() {
        // An empty or blank query returns the full sorted list itself.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return types;
        return types.stream()
                .filter(t -> (t.name() + " " + t.mod() + " " + t.id()).toLowerCase(Locale.ROOT)
                        .contains(q))
                .toList();
    }

    private int listY() {
        return py + 52;
    }

    private int visibleRows() {
        // Rows that fit between the list top and 34 pixels above the panel bottom, never fewer
        // than one; for example ph = 300 gives (300 - 34 - 52) / 22 = 9 rows.
        return Math.max(1, (py + ph - 34 - listY()) / ROW);
    }

    @Override
    protected void init() {
        super.init();
        // The width leaves 130 pixels on the right for the 124-wide blank button.
        Fields.Text search = new Fields.Text(font, px + 12, py + 28, pw - 24 - 130, 18, query, 64)
                .hint(Component.translatable("velvevo.recipes.search"));
        search.setResponder(s -> {
            query = s;
            // Resetting to the top keeps the old offset from pointing past the end of a shorter
            // filtered list.
            scroll = 0;
        });
        addRenderableWidget(search);
        setInitialFocus(search);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        iconButton(g, x + w - 124, py + 28, 124, 18, Icon.BOOK,
                Component.translatable("velvevo.modtypes.blank"), mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                () -> minecraft.setScreen(new RecipeJsonScreen(parent, suggestedId, "")));

        List<Type> list = filtered();
        int vis = visibleRows();
        int ly = listY();
        // Upper bound is list size minus visible rows; for example 12 matches with 9 rows give a
        // maximum of 3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, list.size() - vis));

        Ui.inset(g, x, ly, w, vis * ROW + 2);
        for (int i = 0; i < vis && i + scroll < list.size(); i++) {
            Type t = list.get(i + scroll);
            int ry = ly + 1 + i * ROW;
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
            if (hover) Ui.fill(g, x + 1, ry, 2, ROW - 1, Ui.PURPLE);
            Ui.slot(g, x + 4, ry + 1);
            g.renderItem(t.icon(), x + 5, ry + 2);
            // w - 150 reserves room for the right-aligned count text.
            g.drawString(font, Ui.ellipsize(font, t.name(), w - 150), x + 28, ry + 3, Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font, t.mod() + " · " + t.id(), w - 150), x + 28, ry + 12,
                    Ui.TEXT_MUTED, false);
            String count = Component.translatable("velvevo.recipes.cat.count", t.count()).getString();
            g.drawString(font, count, x + w - 8 - font.width(count), ry + 7, Ui.TEXT_DIM, false);
            // Hits are cleared in PanelScreen.render, so each row is registered again every frame
            // and captures its own entry.
            hit(x + 1, ry, w - 2, ROW - 1, () -> open(t));
        }
        if (list.isEmpty()) {
            // Tells an empty catalogue apart from a query that matches nothing.
            g.drawString(font, Component.translatable(
                    types.isEmpty() ? "velvevo.modtypes.none" : "velvevo.picker.nothing"),
                    x + 6, ly + 7, Ui.TEXT_MUTED, false);
        }
        if (list.size() > vis) {
            bar.render(g, x + w + 2, ly, vis * ROW + 2, scroll, list.size() - vis, vis,
                    list.size(), mx, my);
        }

        int by = py + ph - 24;
        g.drawString(font, Component.translatable("velvevo.modtypes.hint"), x, by + 4,
                Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.back"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** Open the form pre-filled with {@code t}'s example recipe encoded as JSON ("{}" if it can't be). */
    private void open(Type t) {
        String json = "{}";
        ClientPacketListener conn = minecraftConn();
        if (conn != null) {
            RegistryOps<JsonElement> ops = conn.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // If encoding fails, result() is empty and the form gets "{}".
            json = Recipe.CODEC.encodeStart(ops, t.example().value()).result()
                    .map(Object::toString).orElse("{}");
        }
        // The form receives this screen's parent, so closing it goes back past this list.
        minecraft.setScreen(new RecipeFormScreen(parent, suggestedId, "", json));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Left clicks on the scrollbar take priority over row and button hits.
        if (button == 0 && bar.mouseClicked(mx, my, scroll)) {
            scroll = bar.drag(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.isDragging()) {
            scroll = bar.drag(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves two rows; only the lower bound is applied here, and the next
        // renderContent clamps the upper one.
        scroll = Math.max(0, scroll - (int) Math.signum(sy) * 2);
        return true;
    }
}
