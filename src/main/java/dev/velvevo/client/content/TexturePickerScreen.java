/*
 * Builds a searchable, filterable, scrolling grid of texture ids and hands the chosen one to the
 * caller through the onPick callback. collect gathers item and block textures from the resource
 * manager, plus the custom names in ClientContent.textures, into the master list all. refilter
 * then derives shown from all using the static query and filter, which persist between instances.
 * Each renderContent pass lays out the grid from shown and the scroll offset, records the hovered
 * id and registers the click regions; mouseClicked reads that hovered id for right-click deletion.
 * Dropped PNG files are uploaded to the server and also added to all and ClientContent.textures
 * locally, so they appear without a reload.
 */
package dev.velvevo.client.content;

import com.mojang.blaze3d.platform.NativeImage;

import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.CustomContent;
import dev.velvevo.network.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The texture picker: one grid of every texture. Filters narrow it to items / blocks / custom.
 * Custom textures can be imported from the OS file manager by drag-and-drop.
 */
public class TexturePickerScreen extends PanelScreen {

    /**
     * Tile edge in pixels: a 16-pixel sprite plus a 2-pixel margin on each side.
     */
    private static final int TILE = 20;
    /**
     * Filter keys. The static filter field indexes this array, refilter switches on the entry, and
     * each key also forms a translation key suffix. Index 3 ("custom") is selected directly after
     * an import.
     */
    private static final String[] FILTERS = {"all", "item", "block", "custom"};

    /**
     * Called by chosen after the parent screen has been restored.
     */
    private final Consumer<String> onPick;
    /** In-memory search/filter, remembered across open/close within the session. */
    private static String query = "";
    /**
     * Index into FILTERS; 0 ("all") by default.
     */
    private static int filter;

    /**
     * Every known id, customs first; shown is the filtered subset that the grid actually indexes.
     */
    private final List<String> all = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private int scroll;
    @Nullable private Component importMsg;
    private int importColor;
    /**
     * Time of the last import or delete message; the footer shows importMsg for 5000 ms after it.
     */
    private long importAt;
    /** The texture under the cursor — where a secondary click deletes custom ones. */
    @Nullable private String hoveredTexture;

    public TexturePickerScreen(Screen parent, Consumer<String> onPick) {
        super(Component.translatable("velvevo.content.texture.title"), parent, 520, 2000);
        this.onPick = onPick;
        collect();
    }

    // ---- data ----

    /** All base textures from the resource pack (item + block), then the custom uploads. */
    private void collect() {
        // The TreeSet drops duplicates and keeps the ids alphabetical before they are copied into
        // all.
        TreeSet<String> ids = new TreeSet<>();
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        for (String folder : List.of("textures/item", "textures/block")) {
            for (ResourceLocation file : rm.listResources(folder, p -> p.getPath().endsWith(".png")).keySet()) {
                // Strips the "textures/" prefix and the 4-character ".png" suffix, so
                // minecraft:textures/item/apple.png becomes minecraft:item/apple, the form draw
                // passes to the block atlas.
                String path = file.getPath().substring("textures/".length(), file.getPath().length() - 4);
                ids.add(file.getNamespace() + ":" + path);
            }
        }
        for (String t : ClientContent.textures) ids.add("velvevo:custom/" + t);
        all.addAll(ids);
        // custom first, then vanilla, each alphabetical
        all.sort((a, b) -> Boolean.compare(!a.startsWith("velvevo:custom/"), !b.startsWith("velvevo:custom/")));
        refilter();
    }

    private void refilter() {
        shown.clear();
        // An empty or whitespace-only query keeps every id that passes the filter. Otherwise it is
        // a plain substring match on the full id, namespace included, so "minecraft" matches every
        // vanilla texture.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String id : all) {
            boolean custom = id.startsWith("velvevo:custom/");
            boolean ok = switch (FILTERS[filter]) {
                case "item" -> id.contains(":item/");
                case "block" -> id.contains(":block/");
                case "custom" -> custom;
                default -> true;
            };
            if (!ok) continue;
            if (q.isEmpty() || id.contains(q)) shown.add(id);
        }
        // Reset to the top because the old offset may point past the end of the new, shorter list.
        scroll = 0;
    }

    private int gridX() { return px + 12; }
    private int gridY() { return py + 74; }
    /**
     * Example: pw 520 gives (520 - 32) / 20 = 24 columns; the 8 pixels beyond the side margins
     * leave room for the scrollbar right of the grid. At least one column, so the scroll math
     * never divides by zero.
     */
    private int cols() { return Math.max(1, (pw - 24 - 8) / TILE); }
    /**
     * Rows fill from the grid top down to 34 pixels above the panel bottom, leaving room for the
     * footer; there is always at least one row.
     */
    private int rows() { return Math.max(1, ((py + ph - 34) - gridY()) / TILE); }

    // ---- layout ----

    @Override
    protected void init() {
        super.init();
        Fields.Text search = new Fields.Text(font, px + 12, py + 26, pw - 24, 18, query, 64)
                .hint(Component.translatable("velvevo.content.texture.search"));
        // Each keystroke stores the text in the static query, so it survives reopening, and
        // refilters at once.
        search.setResponder(s -> { query = s; refilter(); });
        addRenderableWidget(search);
        setInitialFocus(search);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;

        // Filters + paint button on one row.
        int fx = x;
        // Each button is its label width plus 14 pixels, laid left to right with 3-pixel gaps; the
        // selected filter is drawn in the primary style.
        for (int i = 0; i < FILTERS.length; i++) {
            Component label = Component.translatable("velvevo.content.texture.filter." + FILTERS[i]);
            int bw = font.width(label) + 14;
            // Copy of i for the lambda, which can only capture effectively final locals.
            int idx = i;
            button(g, fx, py + 50, bw, 16, label, mx, my, i == filter ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                    () -> { filter = idx; refilter(); });
            fx += bw + 3;
        }
        // Paint new: opens the pixel editor on a blank texture; its result is picked.
        Component paint = Component.translatable("velvevo.content.texture.paint");
        int paintW = font.width(paint) + 24;
        iconButton(g, x + w - paintW, py + 50, paintW, 16, Icon.PENCIL, paint, mx, my,
                Ui.Style.SUCCESS, Ui.GREEN, () -> minecraft.setScreen(new PixelEditorScreen(this, null, "", this::chosen)));

        // Grid.
        int cols = cols(), rows = rows();
        int gx = gridX(), gy = gridY();
        // Rows of content beyond the visible rows: ceil(shown / cols) - rows. Example: 100 ids in
        // 24 columns need 5 rows; with 3 visible rows the offset ranges over 0..2.
        int maxScroll = Math.max(0, (shown.size() + cols - 1) / cols - rows);
        // This clamp is the only upper bound on the offset, since mouseScrolled limits it only
        // from below.
        scroll = Mth.clamp(scroll, 0, maxScroll);

        Ui.inset(g, gx - 1, gy - 1, cols * TILE + 2, rows * TILE + 2, Ui.DEEP);
        String hovered = null;
        // Cleared every frame, so a right click only acts on what the cursor is over in the latest
        // frame.
        hoveredTexture = null;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // scroll counts whole rows, so the first visible tile is entry scroll * cols of
                // shown.
                int i = (r + scroll) * cols + c;
                if (i >= shown.size()) break;
                String id = shown.get(i);
                int tx = gx + c * TILE, ty = gy + r * TILE;
                boolean hover = mx >= tx && mx < tx + TILE && my >= ty && my < ty + TILE;
                if (hover) { Ui.fill(g, tx, ty, TILE, TILE, Ui.ROW_HOVER); hovered = id; hoveredTexture = id; }
                // Custom textures get a one-pixel purple underline.
                if (id.startsWith("velvevo:custom/")) Ui.fill(g, tx, ty + TILE - 1, TILE, 1, Ui.PURPLE);
                draw(g, id, tx + 2, ty + 2, 16);
                hit(tx, ty, TILE, TILE, () -> {
                    if (hasShiftDown()) { // shift opens the editor — a new copy (base) or an edit (custom)
                        // The editor gets the custom name without its prefix, or an empty name for
                        // base textures.
                        String name = id.startsWith("velvevo:custom/")
                                ? id.substring("velvevo:custom/".length()) : "";
                        minecraft.setScreen(new PixelEditorScreen(this, id, name, this::chosen));
                    } else chosen(id);
                });
            }
        }
        if (maxScroll > 0) {
            // The last two arguments are the visible and total row counts.
            Ui.scrollbar(g, gx + cols * TILE + 3, gy - 1, rows * TILE + 2, scroll, maxScroll, rows, rows + maxScroll);
        }
        if (shown.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.content.texture.none"), gx + 6, gy + 6, Ui.TEXT_MUTED, false);
        }

        // Footer: hovered id / import feedback / hint, and the back button.
        int by = py + ph - 24;
        // Import or delete feedback takes priority for 5 seconds. After that the footer falls back
        // to the hovered id, or else the import hint with the count of shown ids.
        boolean showImport = importMsg != null && System.currentTimeMillis() - importAt < 5000;
        Component foot = showImport ? importMsg
                : hovered != null
                        ? (hovered.startsWith("velvevo:custom/")
                                ? Component.translatable("velvevo.content.texture.hover_custom", hovered)
                                : Component.literal(hovered))
                        : Component.translatable("velvevo.content.texture.hint_import", shown.size());
        // The width limit w - 90 keeps the text clear of the 80-pixel back button.
        g.drawString(font, Ui.ellipsize(font, foot.getString(), w - 90), x, by + 4,
                showImport ? importColor : hovered != null ? Ui.TEXT : Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.back"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    // ---- importing ----

    /**
     * Receives OS file drag-and-drop ({@code Screen#onFilesDrop}). Readable .png files up to 256 KiB
     * and 256×256 are uploaded as custom textures; everything else is rejected and counted.
     */
    @Override
    public void onFilesDrop(List<Path> files) {
        // Every dropped path ends up counted in exactly one of ok or bad.
        int ok = 0, bad = 0;
        String last = null;
        for (Path file : files) {
            String fn = file.getFileName().toString();
            // The extension check ignores case, so photo.PNG is accepted.
            if (!fn.toLowerCase(Locale.ROOT).endsWith(".png")) { bad++; continue; }
            try {
                byte[] png = Files.readAllBytes(file);
                // The 262,144-byte limit is checked before decoding.
                if (png.length > 256 * 1024) { bad++; continue; }
                // Decoding also validates the file: a decode failure throws and the catch below
                // counts it as bad. The try-with-resources closes the native image even when
                // continue leaves early.
                try (NativeImage img = NativeImage.read(png)) {
                    if (img.getWidth() > 256 || img.getHeight() > 256) { bad++; continue; }
                }
                // The name is the file name minus its 4-character extension, passed through
                // ContentDefs.idFrom. Re-uploading an existing name does not duplicate the list
                // entries below.
                String name = ContentDefs.idFrom(fn.substring(0, fn.length() - 4));
                PacketDistributor.sendToServer(new Payloads.UploadTexture(name, png));
                String id = "velvevo:custom/" + name;
                // New ids go to the front of all, so they sit with the other customs at the top.
                if (!all.contains(id)) all.add(0, id);
                if (!ClientContent.textures.contains(name)) {
                    // ClientContent.textures is replaced with a new list rather than mutated in
                    // place.
                    var copy = new ArrayList<>(ClientContent.textures);
                    copy.add(name);
                    ClientContent.textures = copy;
                }
                last = id;
                ok++;
            } catch (Exception e) { bad++; }
        }
        // Switches to the custom filter so the imported textures are visible; refilter also resets
        // the scroll.
        filter = 3;
        refilter();
        // With no failures the message names the last imported id, or an empty string if nothing
        // was imported. Otherwise it reports the ok and bad counts and is shown in gold.
        importMsg = bad == 0
                ? Component.translatable("velvevo.content.texture.imported", ok, last == null ? "" : last)
                : Component.translatable("velvevo.content.texture.imported_bad", ok, bad);
        importColor = bad == 0 ? Ui.GREEN : Ui.GOLD;
        importAt = System.currentTimeMillis();
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Button 1 is the secondary (right) button. It acts on hoveredTexture from the latest
        // render and is ignored while a dropdown is open or over base textures.
        if (button == 1 && !dropdownOpen() && hoveredTexture != null
                && hoveredTexture.startsWith("velvevo:custom/")) {
            String id = hoveredTexture;
            String name = id.substring("velvevo:custom/".length());
            // Content that uses the texture is listed in the confirmation so the user sees what
            // refers to it.
            java.util.List<String> users = CustomContent.textureUsers(name);
            Component detail = users.isEmpty() ? Component.literal(id)
                    : Component.translatable("velvevo.content.texture.delete_used", id, String.join(", ", users));
            // The confirmation replaces this screen and both answers return here through
            // setScreen(this). Only "yes" sends the delete and updates all, ClientContent.textures
            // and the grid locally.
            minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                if (yes) {
                    PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.DELETE_TEXTURE, name, ""));
                    all.remove(id);
                    var copy = new ArrayList<>(ClientContent.textures);
                    copy.remove(name);
                    ClientContent.textures = copy;
                    refilter();
                    importMsg = Component.translatable("velvevo.content.texture.deleted", id);
                    importColor = Ui.GOLD;
                    importAt = System.currentTimeMillis();
                }
                minecraft.setScreen(this);
            }, Component.translatable("velvevo.content.texture.delete_confirm"), detail));
            // Consumed, so the right click does not also reach widgets underneath.
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Pick handler: return to the parent screen and hand it the texture. */
    private void chosen(String texture) {
        // The parent becomes current first, so the callback runs with the parent shown and may
        // replace it.
        minecraft.setScreen(parent);
        onPick.accept(texture);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves two rows, using only the sign of sy; the upper bound is applied
        // on the next render.
        scroll = Math.max(0, scroll - (int) Math.signum(sy) * 2);
        return true;
    }

    /** Draw a stored texture id at the given size (items/blocks/custom alike). */
    public static void draw(GuiGraphics g, String texture, int x, int y, int size) {
        // tryParse returns null for a malformed id, and then nothing is drawn.
        ResourceLocation rl = ResourceLocation.tryParse(texture);
        if (rl == null) return;
        // Every texture, custom ones included, is looked up as a sprite in the block atlas and
        // drawn scaled to size by size.
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(rl);
        g.blit(x, y, 0, size, size, sprite);
    }
}
