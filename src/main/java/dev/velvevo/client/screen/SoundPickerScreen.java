/*
 * Lets the player browse every registered sound event, preview one, and hand the chosen id (or an
 * empty string for none) back through a callback. The constructor indexes the sound registry by
 * namespace once. The left column picks a group (suggestions, all, or one namespace), chips narrow
 * that group to a category, and a non-empty search overrides both by matching across every sound.
 * Group, category and query are static so they survive reopening, and any change to them must be
 * followed by refilter(), which rebuilds the list the render pass pages through. Picking returns
 * to the parent screen and then runs the callback.
 */
package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Every sound id in the registry, grouped by mod then category, previewable,
 * with suggested sounds pinned.
 */
public class SoundPickerScreen extends PanelScreen {

    /**
     * Pixel height of one list row in both columns; visible row counts are the free height divided
     * by this.
     */
    private static final int ROW = 18;
    /**
     * Pixel width of the group column; the search field, sound column and the scroll-wheel split
     * point are all placed relative to it.
     */
    private static final int LEFT_W = 150;

    /**
     * Sentinel group keys; the leading '#' is not allowed in a resource namespace, so they can
     * never clash with a real mod group.
     */
    private static final String SUGGESTED = "#suggested";
    private static final String ALL = "#all";

    private final List<String> suggestions;
    private final String current;
    private final Consumer<String> onPick;

    /**
     * Namespace to its sorted full ids; a TreeMap so the "All" listing concatenates namespaces
     * alphabetically.
     */
    private final Map<String, List<String>> byMod = new TreeMap<>();

    /** Persist across openings so reopening lands where you were. */
    private static String group = SUGGESTED;
    /**
     * Empty means no category filter, which is also the key of the "All" chip.
     */
    private static String category = "";
    private static String query = "";

    /**
     * Index of the first visible sound row; the scroll handler only floors it at zero and the
     * render pass clamps the top end.
     */
    private int scroll;
    private int groupScroll;
    /**
     * Filtered ids in display order, rebuilt only by refilter().
     */
    private final List<String> shown = new ArrayList<>();

    public SoundPickerScreen(Screen parent, String current, List<String> suggestions, Consumer<String> onPick) {
        super(Component.translatable("velvevo.sound.title"), parent, 620, 360);
        this.current = current;
        // Blank entries are dropped so they never appear as empty rows or count toward the
        // Suggested total.
        this.suggestions = suggestions.stream().filter(s -> !s.isBlank()).toList();
        this.onPick = onPick;
        for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet())
            byMod.computeIfAbsent(id.getNamespace(), k -> new ArrayList<>()).add(id.toString());
        byMod.values().forEach(l -> l.sort(String::compareTo));
        // The Suggested row is not drawn without suggestions, so a remembered Suggested group
        // would show an unreachable empty list; fall back to All.
        if (this.suggestions.isEmpty() && SUGGESTED.equals(group))
            group = ALL;

        // if reopened on a specific sound, jump to its home
        if (!current.isBlank() && !this.suggestions.contains(current)) {
            // tryParse gives null for a malformed id, in which case the remembered group is kept.
            ResourceLocation rl = ResourceLocation.tryParse(current);
            if (rl != null && byMod.containsKey(rl.getNamespace())) {
                group = rl.getNamespace();
                category = "";
            }
        }
        // Builds the list now so the first frame already has rows.
        refilter();
    }

    @Override
    protected void init() {
        super.init();
        Fields.Text search = new Fields.Text(font, px + 12 + LEFT_W + 10, py + 26, pw - 24 - LEFT_W - 10, 16,
                query, 64).hint(Component.translatable("velvevo.sound.search"));
        search.setResponder(s -> {
            query = s;
            // The result set changes, so start again from the top.
            scroll = 0;
            refilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);
    }

    /** First dot-segment of the path: "music", "item", "block", … */
    private static String categoryOf(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return "";
        // For "minecraft:block.note_block.bell" the path is "block.note_block.bell", giving
        // "block"; a path with no dot is returned whole.
        int dot = rl.getPath().indexOf('.');
        return dot < 0 ? rl.getPath() : rl.getPath().substring(0, dot);
    }

    private List<String> groupSounds() {
        // Returns the suggestions list itself rather than a copy.
        if (SUGGESTED.equals(group)) return suggestions;
        if (ALL.equals(group)) { List<String> all = new ArrayList<>(); byMod.values().forEach(all::addAll); return all; }
        return byMod.getOrDefault(group, List.of());
    }

    private Map<String, Integer> categories() {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Suggestions get no chips; an empty map hides the chip row.
        if (SUGGESTED.equals(group)) return out;
        TreeMap<String, Integer> sorted = new TreeMap<>();
        // Counts sounds per category, keyed alphabetically by the TreeMap; the LinkedHashMap keeps
        // that order.
        for (String s : groupSounds()) sorted.merge(categoryOf(s), 1, Integer::sum);
        out.putAll(sorted);
        return out;
    }

    private void refilter() {
        shown.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        // A non-empty query searches every namespace and ignores both group and category.
        List<String> source = q.isEmpty() ? groupSounds() : allSounds();
        for (String s : source) {
            if (q.isEmpty()) {
                if (!category.isEmpty() && !categoryOf(s).equals(category)) continue;
            } else if (!s.contains(q) && !pretty(s).toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(s);
        }
    }

    private List<String> allSounds() { List<String> all = new ArrayList<>(); byMod.values().forEach(all::addAll); return all; }

    /** "music_disc.13" → "13". Drops the leading category and joins the rest, capitalized, with a middle dot. */
    public static String pretty(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return id;
        String[] parts = rl.getPath().split("\\.");
        List<String> out = new ArrayList<>();
        // A single-segment path keeps it; otherwise the category is skipped, e.g.
        // "block.note_block.bell" yields "Note block · Bell".
        for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
            String p = parts[i].replace('_', ' ');
            // Empty segments, from consecutive or trailing dots, are skipped.
            if (!p.isEmpty()) out.add(Character.toUpperCase(p.charAt(0)) + p.substring(1));
        }
        return String.join(" · ", out);
    }

    private static String modName(String ns) {
        // Display name of the loaded mod with this id, or the raw namespace when no mod matches,
        // as for resource-pack-only sounds.
        return ModList.get().getModContainerById(ns).map(c -> c.getModInfo().getDisplayName()).orElse(ns);
    }

    /** {@code velvevo.sound.category.<name>} if we have one, else the name itself. */
    private static Component categoryName(String cat) {
        String key = "velvevo.sound.category." + cat;
        // Without a translation, "music_disc" becomes "Music disc", and an empty category shows as
        // "?".
        return I18n.exists(key) ? Component.translatable(key)
                : Component.literal(cat.isEmpty() ? "?" : Character.toUpperCase(cat.charAt(0)) + cat.substring(1).replace('_', ' '));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // top and bottom bound both columns; the bottom 30 pixels are left for the footer buttons.
        int x = px + 12, top = py + 26, bottom = py + ph - 30;

        // ---------------------------------------------------------------- groups
        List<String[]> groups = new ArrayList<>();
        if (!suggestions.isEmpty())
            groups.add(new String[] { SUGGESTED, Component.translatable("velvevo.sound.suggested").getString(), String.valueOf(suggestions.size()) });
        int total = 0;
        for (List<String> l : byMod.values()) total += l.size();
        groups.add(new String[] { ALL, Component.translatable("velvevo.sound.all").getString(), String.valueOf(total) });
        List<String> mods = new ArrayList<>(byMod.keySet());
        // "minecraft" always sorts first; the rest order by display name, ignoring case.
        mods.sort((a, b) -> a.equals("minecraft") ? -1 : b.equals("minecraft") ? 1 : modName(a).compareToIgnoreCase(modName(b)));
        for (String ns : mods)
            groups.add(new String[] { ns, modName(ns), String.valueOf(byMod.get(ns).size()) });

        // E.g. 270 pixels of height gives 15 rows; at least one row is kept even on a tiny panel.
        int gRows = Math.max(1, (bottom - top) / ROW);
        // Keeps the last page full and also undoes overscroll from the wheel handler, which has no
        // upper limit.
        groupScroll = Mth.clamp(groupScroll, 0, Math.max(0, groups.size() - gRows));
        Ui.inset(g, x, top, LEFT_W, gRows * ROW + 2, Ui.DEEP);
        for (int i = 0; i < gRows && i + groupScroll < groups.size(); i++) {
            String[] gr = groups.get(i + groupScroll);
            int ry = top + 1 + i * ROW;
            // No group is highlighted while searching, since a search ignores the group.
            boolean sel = gr[0].equals(group) && query.isBlank();
            boolean hover = mx >= x && mx < x + LEFT_W && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, LEFT_W - 2, ROW - 1, sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            if (sel) Ui.fill(g, x + 1, ry, 2, ROW - 1, Ui.ACCENT);

            int c = SUGGESTED.equals(gr[0]) ? Ui.GOLD : Ui.TEXT;
            g.drawString(font, Ui.ellipsize(font, gr[1], LEFT_W - 40), x + 7, ry + 5, c, false);
            g.drawString(font, gr[2], x + LEFT_W - 6 - font.width(gr[2]), ry + 5, Ui.TEXT_MUTED, false);
            // Selecting a group clears the category and scroll, then rebuilds the list.
            hit(x + 1, ry, LEFT_W - 2, ROW - 1, () -> { group = gr[0]; category = ""; scroll = 0; refilter(); });
        }
        if (groups.size() > gRows)
            Ui.scrollbar(g, x + LEFT_W + 2, top, gRows * ROW + 2, groupScroll, groups.size() - gRows, gRows, groups.size());

        // --------------------------------------------------------------- sounds
        int rx = x + LEFT_W + 10, rw = pw - 24 - LEFT_W - 10;
        // Starts 22 pixels below top so the chips or result count sit beneath the 16-pixel search
        // field.
        int cy = top + 22;

        // category chips (only when not searching)
        if (query.isBlank()) {
            Map<String, Integer> cats = categories();
            if (!cats.isEmpty()) {
                int cx = rx, maxRows = 2, row = 0;
                // "All" first
                List<Map.Entry<String, Integer>> entries = new ArrayList<>(cats.entrySet());
                // Pseudo-entry with an empty key that clears the category; its count is the whole
                // group's size.
                entries.addFirst(java.util.Map.entry("", groupSounds().size()));
                for (Map.Entry<String, Integer> e : entries) {
                    String label = (e.getKey().isEmpty() ? Component.translatable("velvevo.sound.all").getString()
                            : categoryName(e.getKey()).getString()) + " " + e.getValue();
                    int bw = font.width(label) + 10;
                    // A chip that overflows moves to a new row unless it is already first on its
                    // row; once a third row would be needed, the remaining chips are not drawn.
                    if (cx > rx && cx + bw > rx + rw) { cx = rx; if (++row >= maxRows) break; }
                    final String key = e.getKey();
                    button(g, cx, cy + row * 16, bw, 14, Component.literal(label), mx, my,
                            key.equals(category) ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                            () -> { category = key; scroll = 0; refilter(); });
                    cx += bw + 3;
                }
                // Pushes the list below the chips, e.g. one chip row adds 20 pixels and two add
                // 36.
                cy += (row + 1) * 16 + 4;
            }
        } else {
            g.drawString(font, Component.translatable("velvevo.sound.results", shown.size()), rx, cy + 3, Ui.TEXT_MUTED, false);
            cy += 16;
        }

        int rows = Math.max(1, (bottom - cy) / ROW);
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - rows));
        Ui.inset(g, rx, cy, rw, rows * ROW + 2, Ui.DEEP);
        if (shown.isEmpty())
            g.drawString(font, Component.translatable("velvevo.picker.nothing"), rx + 6, cy + 6, Ui.TEXT_MUTED, false);

        for (int i = 0; i < rows && i + scroll < shown.size(); i++) {
            String id = shown.get(i + scroll);
            int ry = cy + 1 + i * ROW;
            // Highlights the id the screen was opened with, not a pick made during this visit.
            boolean sel = id.equals(current);
            boolean hover = mx >= rx && mx < rx + rw && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, rx + 1, ry, rw - 2, ROW - 1, sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            if (sel) Ui.fill(g, rx + 1, ry, 2, ROW - 1, Ui.ACCENT);

            // preview button; the row's pick region starts to its right
            iconButton(g, rx + 3, ry + 1, 16, ROW - 3, Icon.PLAY, Component.empty(), mx, my,
                    Ui.Style.SUCCESS, Ui.GREEN, () -> play(id));

            String name = pretty(id);
            String cat = categoryName(categoryOf(id)).getString();
            g.drawString(font, Ui.ellipsize(font, name, rw / 2), rx + 24, ry + 5, Ui.TEXT, false);

            // mod + category, right-aligned, dim
            ResourceLocation rowId = ResourceLocation.tryParse(id);
            // The mod name is shown only when the rows can span several namespaces; inside one
            // mod's group the category alone is enough.
            String right = (ALL.equals(group) || !query.isBlank() || SUGGESTED.equals(group)
                    ? (rowId == null ? "" : modName(rowId.getNamespace()) + " · ") : "") + cat;
            g.drawString(font, Ui.ellipsize(font, right, rw / 2 - 30),
                    rx + rw - 8 - Math.min(rw / 2 - 30, font.width(right)), ry + 5, Ui.TEXT_MUTED, false);

            // No tooltip over the play button, whose area ends about 20 pixels in.
            if (hover && mx > rx + 20) tooltip(Component.literal(id));
            // The pick region starts right of the play button so previewing never picks.
            hit(rx + 21, ry, rw - 22, ROW - 1, () -> choose(id));
        }
        if (shown.size() > rows)
            Ui.scrollbar(g, rx + rw + 2, cy, rows * ROW + 2, scroll, shown.size() - rows, rows, shown.size());

        // ----------------------------------------------------------------- foot
        int by = py + ph - 22;
        // "None" picks the empty string.
        iconButton(g, x, by, 110, 16, Icon.CROSS, Component.translatable("velvevo.sound.none"),
                mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> choose(""));
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.back"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    private static void play(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        SoundEvent sound = rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
        if (sound != null) {
            // Stops every playing sound first so repeated previews don't overlap.
            Minecraft.getInstance().getSoundManager().stop();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, 0.8F));
        }
    }

    private void choose(String id) {
        // The parent is shown before the callback, so a screen change made inside the callback is
        // not overwritten.
        minecraft.setScreen(parent);
        onPick.accept(id);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open dropdown takes the wheel instead of the lists.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // Two rows per notch; a positive sy (wheel up) lowers the offset.
        int d = (int) Math.signum(sy) * 2;
        // The split sits just right of the group column, so the cursor position decides which list
        // scrolls.
        if (mx < px + 12 + LEFT_W + 6) groupScroll = Math.max(0, groupScroll - d);
        else scroll = Math.max(0, scroll - d);
        return true;
    }

    /** Friendly plain-text label naming a sound. */
    public static Component label(@Nullable String id) {
        if (id == null || id.isBlank()) return Component.translatable("velvevo.sound.none");
        // E.g. "minecraft:block.bell.use" becomes "Block · Bell · Use" unless a translation for
        // the category exists.
        return Component.literal(categoryName(categoryOf(id)).getString() + " · " + pretty(id));
    }

    /** Default suggested sounds. */
    public static final List<String> DEFAULT_SUGGESTIONS = List.of(
            "minecraft:block.note_block.bell",
            "minecraft:block.note_block.chime",
            "minecraft:block.amethyst_block.chime",
            "minecraft:entity.experience_orb.pickup",
            "minecraft:entity.player.levelup",
            "minecraft:ui.toast.in",
            "minecraft:ui.toast.out",
            "minecraft:ui.toast.challenge_complete",
            "minecraft:block.beacon.activate",
            "minecraft:block.beacon.deactivate",
            "minecraft:block.bell.use",
            "minecraft:event.raid.horn",
            "minecraft:block.portal.trigger",
            "minecraft:entity.enderman.teleport",
            "minecraft:entity.lightning_bolt.thunder",
            "minecraft:entity.wither.spawn",
            "minecraft:entity.ender_dragon.growl",
            "minecraft:block.end_portal.spawn",
            "minecraft:entity.firework_rocket.launch",
            "minecraft:entity.generic.explode");
}
