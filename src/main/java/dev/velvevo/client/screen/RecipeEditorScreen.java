/*
 * Drives the client side of a recipe editor container: a side toolbar, a card with the 3×3 grid,
 * the output slot, text fields for id, lock, XP and cook time, and a searchable item browser to
 * the right. Clicking a browser item picks up a client-only "ghost" stack. Clicking a grid or
 * output slot with it sends SetGhostSlot to the server. Nothing is moved between real inventories.
 * renderBg rebuilds the clickable regions in `hits` every frame and mouseClicked tests against
 * that list, so buttons only respond after a frame has drawn them. Per-slot tag choices live in
 * menu.slotTags and are mirrored to the server. Toolbar buttons send one RecipeEditorAction
 * carrying all field values.
 */
package dev.velvevo.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.menu.RecipeEditorMenu;
import dev.velvevo.network.Payloads;
import dev.velvevo.recipe.RecipeEditing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Recipe editor with an item browser beside it; click a browser item to carry it as a ghost, Shift+click sets the output. */
public class RecipeEditorScreen extends AbstractContainerScreen<RecipeEditorMenu> {
    /**
     * Width of the toolbar strip left of the card; init reserves it in the layout and
     * hasClickedOutside treats it as inside.
     */
    private static final int TOOLBAR = 26;
    /**
     * Static, so it is filled by Pickers.allItems() on the first init only and shared by every
     * later editor screen.
     */
    private static List<ItemStack> itemCache;

    private Fields.Text idBox, lockBox, xpBox, cookBox;
    /**
     * Regions registered during renderBg. The first match in list order wins in mouseClicked.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<ItemStack> browserItems = new ArrayList<>();
    private String query = "";
    /**
     * browserScroll counts rows, not items. bx/by/bw/bh is the browser card and bCols/bRows its
     * visible grid.
     */
    private int browserScroll, bx, by, bw, bh, bCols, bRows;

    /**
     * Cursor stack that lives only on this screen; slots receive copies of it through
     * SetGhostSlot, never the stack itself.
     */
    private ItemStack ghost = ItemStack.EMPTY;
    @Nullable
    private Component tooltip;
    /**
     * While true, the mode picker is modal: render draws it last, and mouseClicked and Escape only
     * act on it.
     */
    private boolean typePicker;

    /**
     * Screen-space rectangle with half-open bounds (x ≤ mx < x+w) and the action a left click
     * runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    public RecipeEditorScreen(RecipeEditorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = RecipeEditorMenu.WIDTH;
        this.imageHeight = RecipeEditorMenu.HEIGHT;
        this.inventoryLabelX = 10;
        this.inventoryLabelY = 155;
    }

    @Override
    protected void init() {
        super.init();
        // Space left for the browser. For example, free 200 gives (200-22)/18 = 9 columns; free
        // 100 gives 4, the clamp's lower bound.
        int free = width - imageWidth - TOOLBAR - 8;
        bCols = Mth.clamp((free - 22) / 18, 4, 9);
        // 9 columns give a 182 px card: the cells plus room for the inset border and the
        // scrollbar.
        bw = bCols * 18 + 20;
        int total = TOOLBAR + imageWidth + 4 + bw;
        // Replaces the leftPos from super.init so that toolbar, card, a 4 px gap and browser are
        // centred as one block. The shift by TOOLBAR puts the card to the right of the toolbar,
        // and the max keeps the toolbar on screen when the window is narrow.
        leftPos = Math.max(TOOLBAR + 2, (width - total) / 2 + TOOLBAR);
        bx = leftPos + imageWidth + 4;
        by = topPos;
        bh = imageHeight;
        // 46 px go to the header, search box and hint line; for instance a 226 px tall card leaves
        // 10 rows.
        bRows = (bh - 46) / 18;

        int x = leftPos, y = topPos;
        // Field values start from the menu's copy of the recipe data. Positions are relative to
        // the card.
        idBox = box(x + 7, y + 102, 196, 16, menu.recipeId, 256, null);
        lockBox = box(x + 7, y + 134, 196, 16, menu.lock, 256,
                Component.translatable("velvevo.editor.lock_hint"));
        xpBox = box(x + 150, y + 44, 53, 14, String.valueOf(menu.xp), 8, null);
        cookBox = box(x + 150, y + 62, 53, 14, String.valueOf(menu.cookTime), 6, null);

        // Starts from `query` so the filter survives a re-init. The responder jumps back to row 0
        // because the list length changes.
        Fields.Text search = box(bx + 6, by + 18, bw - 12, 16, query, 64,
                Component.translatable("velvevo.picker.search_short"));
        search.setResponder(s -> {
            query = s;
            browserScroll = 0;
            refilter();
        });

        if (itemCache == null) itemCache = Pickers.allItems();
        // Fills browserItems before the first frame; renderBrowser and browserItemAt only read it.
        refilter();
        updateVisibility();
    }

    @Override
    public void removed() {
        super.removed();
        // The flag is consumed here so the return to the Manager happens once per editor opening.
        if (RecipeManagerScreen.returnAfterEditor) {
            RecipeManagerScreen.returnAfterEditor = false;
            // Back to the Manager once the editor has closed.
            minecraft.tell(() -> {
                if (minecraft.player != null && ClientQuestData.editMode)
                    minecraft.setScreen(new RecipeManagerScreen(null));
            });
        }
    }

    private Fields.Text box(int x, int y, int w, int h, String value, int max, @Nullable Component hint) {
        Fields.Text b = new Fields.Text(font, x, y, w, h, value, max);
        if (hint != null) b.hint(hint);
        addRenderableWidget(b);
        return b;
    }

    private void refilter() {
        browserItems.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (ItemStack s : itemCache) {
            if (q.isEmpty()) {
                browserItems.add(s);
                continue;
            }
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
            if (q.startsWith("@") ? id.startsWith(q.substring(1))
                    : s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(q) || id.contains(q))
                browserItems.add(s);
        }
    }

    /** XP/time only mean something for cooking modes. */
    private void updateVisibility() {
        // Called every tick as well as from init, because the mode can change through the server
        // after the picker sends a button click.
        boolean cooking = RecipeEditing.isCooking(menu.mode());
        xpBox.visible = cooking;
        cookBox.visible = cooking;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateVisibility();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared before super.render, which draws the background through renderBg, where hover
        // checks may set it again.
        tooltip = null;
        super.render(g, mx, my, pt);
        // Raised in z so the tag frames and "#" marks sit above the slot items that super.render
        // drew.
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        for (int i = 0; i < 9; i++) {
            Slot s = menu.slots.get(i);
            if (!s.isActive() || menu.slotTags[i].isEmpty()) continue;
            int sx = leftPos + s.x, sy = topPos + s.y;
            Ui.fill(g, sx - 1, sy - 1, 18, 1, Ui.PURPLE);
            Ui.fill(g, sx - 1, sy + 16, 18, 1, Ui.PURPLE);
            Ui.fill(g, sx - 1, sy - 1, 1, 18, Ui.PURPLE);
            Ui.fill(g, sx + 16, sy - 1, 1, 18, Ui.PURPLE);
            g.drawString(font, "#", sx + 11, sy - 1, 0xFFD9C8FF, true);
        }
        g.pose().popPose();
        // Drawn after super.render, so the card would cover the search box; renderBrowser redraws
        // that box on top.
        renderBrowser(g, mx, my);

        // The picker overlay replaces every tooltip and the ghost while it is open.
        if (typePicker) {
            renderTypePicker(g, mx, my);
            return;
        }

        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        // Precedence: carried ghost, then toolbar or mode tooltip, then smithing role, then grid
        // item with tag info, then the vanilla tooltip.
        if (!ghost.isEmpty()) g.renderItem(ghost, mx - 8, my - 8);
        else if (tooltip != null) g.renderTooltip(font, tooltip, mx, my);
        else if (hoveredSlot != null && hoveredSlot.index < 9 && menu.mode() == 7) {
            // Smithing: name the three roles instead of the generic hint.
            String role = switch (hoveredSlot.index) {
                case 3 -> "velvevo.editor.smith.template";
                case 4 -> "velvevo.editor.smith.base";
                default -> "velvevo.editor.smith.addition";
            };
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable(role).withStyle(s -> s.withColor(Ui.ACCENT)));
            if (hoveredSlot.hasItem()) lines.add(hoveredSlot.getItem().getHoverName());
            g.renderComponentTooltip(font, lines, mx, my);
        } else if (hoveredSlot != null && hoveredSlot.index < 9 && hoveredSlot.hasItem()) {
            List<Component> lines = new ArrayList<>();
            lines.add(hoveredSlot.getItem().getHoverName());
            // Shows the active tag, if any, and always the hint for cycling tags.
            String tag = menu.slotTags[hoveredSlot.index];
            if (!tag.isEmpty())
                lines.add(Component.translatable("velvevo.editor.tag_active",
                        ClientText.tagName("item", tag)).withStyle(s -> s.withColor(Ui.PURPLE)));
            lines.add(Component.translatable("velvevo.editor.tag_hint")
                    .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
            g.renderComponentTooltip(font, lines, mx, my);
        } else renderTooltip(g, mx, my);
        g.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // A translucent black fill dims the starfield so the card and browser stand out.
        Starfield.render(g, 0, 0, width, height, 0, 0, 1);
        g.fill(0, 0, width, height, 0x60000000);
        renderBg(g, pt, mx, my);
    }


    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Rebuilt every frame; any region not re-added here stops being clickable.
        hits.clear();
        int x = leftPos, y = topPos;

        // Side toolbar left of the card.
        int tx = x - TOOLBAR + 2, ty = y + 4;
        Ui.inset(g, tx - 2, ty - 2, TOOLBAR - 2, 96, Ui.DEEP);
        // side() returns y + 22, so the buttons stack 22 px apart; close gets 4 px extra spacing.
        ty = side(g, tx, ty, Icon.CHECK, Ui.GREEN, mx, my, "velvevo.editor.side.save", () -> action(Payloads.RecipeEditorAction.SAVE));
        ty = side(g, tx, ty, Icon.DISABLED, Ui.RED, mx, my, "velvevo.editor.side.disable", () -> action(Payloads.RecipeEditorAction.DISABLE));
        ty = side(g, tx, ty, Icon.BACK, Ui.ACCENT, mx, my, "velvevo.editor.side.reset", () -> action(Payloads.RecipeEditorAction.RESET));
        side(g, tx, ty + 4, Icon.CROSS, Ui.TEXT_DIM, mx, my, "velvevo.editor.side.close", this::onClose);

        Ui.card(g, x, y, imageWidth, imageHeight);

        // One console surface: grid + arrow + output belong together.
        Ui.inset(g, x + 7, y + 19, 196, 68);
        // Bottom panel behind the player inventory.
        Ui.inset(g, x + 7, y + RecipeEditorMenu.INV_Y - 5, 196, 84);

        for (Slot slot : menu.slots) {
            if (!slot.isActive() || slot.index == RecipeEditing.OUTPUT_SLOT) continue; // 9 = output rendered on the console plate
            Ui.slot(g, x + slot.x - 1, y + slot.y - 1);
            // While carrying a ghost, the hovered grid or output slot (index < 10) is tinted as
            // the drop target.
            if (slot.index < 10 && !ghost.isEmpty()
                    && isHovering(slot.x, slot.y, 16, 16, mx, my))
                Ui.fill(g, x + slot.x, y + slot.y, 16, 16, 0x504FD2FF);
        }
        // Output as a recessed plate the arrow points at.
        Icon.ARROW_RIGHT.draw(g, x + 78, y + RecipeEditorMenu.OUTPUT_Y + 5, 1, Ui.TEXT_DIM);
        int ox = x + RecipeEditorMenu.OUTPUT_X - 5, oy = y + RecipeEditorMenu.OUTPUT_Y - 5;
        Ui.glow(g, ox, oy, 26, 26, Ui.GOLD, 0.6f);
        Ui.inset(g, ox, oy, 26, 26, Ui.SLOT);
        if (!ghost.isEmpty()) {
            if (isHovering(RecipeEditorMenu.OUTPUT_X, RecipeEditorMenu.OUTPUT_Y, 16, 16, mx, my))
                Ui.fill(g, ox + 5, oy + 5, 16, 16, 0x50FFC857);
        }

        // Mode button; type picker on click.
        int mode = menu.mode();
        int mbx = x + 136, mby = y + 24;
        Ui.button(g, font, mbx, mby, 67, 15, Component.translatable("velvevo.editor.mode." + mode), mx, my, Ui.Style.PRIMARY);
        // Opening the picker also drops text focus so keys stop going to a field.
        hits.add(new Hit(mbx, mby, 67, 15, () -> {
            typePicker = true;
            setFocused(null);
        }));
        if (mx >= mbx && mx < mbx + 67 && my >= mby && my < mby + 15) tooltip = Component.translatable("velvevo.editor.mode_tip");

        // Hidden for cooking modes because the icon at (169, 64) would overlap the cook-time box
        // at the same spot.
        if (!RecipeEditing.isCooking(mode)) Ui.item(g, stationIcon(mode), x + 169, y + 64, 24f);
    }

    private int side(GuiGraphics g, int x, int y, Icon icon, int accent, int mx, int my, String tip, Runnable action) {
        // sideButton reports hover, which turns on this button's tooltip.
        if (Ui.sideButton(g, x, y, icon, false, mx, my, accent)) tooltip = Component.translatable(tip);
        hits.add(new Hit(x, y, 20, 20, action));
        return y + 22;
    }

    private void renderBrowser(GuiGraphics g, int mx, int my) {
        Ui.card(g, bx, by, bw, bh);
        Ui.header(g, font, Component.translatable("velvevo.editor.browser"), bx + 7, by + 6, Ui.ACCENT);
        // Only edit boxes at or right of bx, meaning the search box, are redrawn over the card.
        for (GuiEventListener child : children())
            if (child instanceof EditBox e && e.getX() >= bx) e.render(g, mx, my, 0);

        int gx = bx + 6, gy = by + 38;
        Ui.inset(g, gx, gy, bCols * 18 + 2, bRows * 18 + 2);
        ItemStack hovered = null;
        for (int r = 0; r < bRows; r++)
            for (int c = 0; c < bCols; c++) {
                // Row offset by scroll, times columns, plus column: scroll 2, 9 columns, row 0,
                // column 3 gives item 21.
                int idx = (r + browserScroll) * bCols + c;
                // Past the last item the row stops; later rows are past it too.
                if (idx >= browserItems.size()) break;
                ItemStack s = browserItems.get(idx);
                int sx = gx + 1 + c * 18, sy = gy + 1 + r * 18;
                boolean hover = mx >= sx && mx < sx + 18 && my >= sy && my < sy + 18;
                if (hover) {
                    Ui.fill(g, sx, sy, 18, 18, 0x40FFFFFF);
                    hovered = s;
                }
                g.renderItem(s, sx + 1, sy + 1);
            }
        // Rows rounded up: 100 items in 9 columns make 12 rows, so with 10 visible the maximum
        // scroll is 2.
        int total = (browserItems.size() + bCols - 1) / bCols;
        bar.render(g, gx + bCols * 18 + 4, gy, bRows * 18 + 2, browserScroll,
                Math.max(0, total - bRows), bRows, total, mx, my);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.editor.browser_hint").getString(), bw - 12),
                bx + 7, by + bh - 11, Ui.TEXT_MUTED, false);

        // Item tooltips are skipped while carrying a ghost so the carried item stays readable.
        if (hovered != null && ghost.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.renderTooltip(font, hovered, mx, my);
            g.pose().popPose();
        }
    }

    // 0 = save, 1 = disable, 2 = reset.
    private void action(int action) {
        // Sends all field values with every action, so the server receives the current id, lock
        // and numbers even if they were never saved separately.
        PacketDistributor.sendToServer(new Payloads.RecipeEditorAction(idBox.getValue(), action,
                lockBox.getValue(), parseFloat(xpBox.getValue()), parseInt(cookBox.getValue())));
    }

    private static float parseFloat(String s) {
        try {
            // Accepts a comma as decimal point ("1,5" → 1.5) and raises negatives to 0; unparsable
            // text gives 0.1.
            return Math.max(0f, Float.parseFloat(s.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            return 0.1f;
        }
    }

    private static int parseInt(String s) {
        try {
            // "0" or negatives become 1; unparsable text gives 200.
            return Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 200;
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        Ui.header(g, font, title, 8, 6, Ui.ACCENT);
        g.drawString(font, Component.translatable("velvevo.editor.id"), 8, 92, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.editor.lock"), 8, 124, Ui.TEXT_DIM, false);
        // Same condition as updateVisibility, so the labels appear exactly when their fields do.
        if (RecipeEditing.isCooking(menu.mode())) {
            g.drawString(font, "XP", 136, 47, Ui.TEXT_DIM, false);
            g.drawString(font, "\u23f1", 137, 65, Ui.TEXT_DIM, false); // ⏱
        }
        Ui.header(g, font, playerInventoryTitle, 8, inventoryLabelY, Ui.ACCENT);
    }

    private static ItemStack stationIcon(int mode) {
        // Modes 2–7 map to their station. Every other value, including 0 and 1, shows a crafting
        // table.
        Item item = switch (mode) {
            case 2 -> Items.FURNACE;
            case 3 -> Items.BLAST_FURNACE;
            case 4 -> Items.SMOKER;
            case 5 -> Items.CAMPFIRE;
            case 6 -> Items.STONECUTTER;
            case 7 -> Items.SMITHING_TABLE;
            default -> Items.CRAFTING_TABLE;
        };
        return new ItemStack(item);
    }

    private final List<Hit> typeHits = new ArrayList<>();

    private void renderTypePicker(GuiGraphics g, int mx, int my) {
        typeHits.clear();
        // Cards 0–7 are modes, 8 opens the JSON editor. This gives 5 rows, w = 2·150+4+16 = 320
        // and h = 5·38+30 = 220.
        int cols = 2, cardW = 150, cardH = 34, gap = 4, count = 9; // 8 modes + the JSON card
        int rows = (count + cols - 1) / cols;
        int w = cols * cardW + (cols - 1) * gap + 16, h = rows * (cardH + gap) + 30;
        int x0 = leftPos + imageWidth / 2 - w / 2 + TOOLBAR + 14;
        int y0 = topPos + 14;
        // Keeps the overlay at least 4 px inside the screen horizontally.
        x0 = Math.max(4, Math.min(x0, width - w - 4));

        g.pose().pushPose();
        // z 500 puts the overlay above the browser tooltip and ghost, which use 400.
        g.pose().translate(0, 0, 500);
        g.fill(0, 0, width, height, 0x90000000);
        Ui.card(g, x0, y0, w, h);
        Ui.header(g, font, Component.translatable("velvevo.editor.type_title"), x0 + 8, y0 + 8, Ui.ACCENT);
        for (int i = 0; i < count; i++) {
            int cx = x0 + 8 + (i % cols) * (cardW + gap);
            int cy = y0 + 24 + (i / cols) * (cardH + gap);
            boolean json = i == 8;
            boolean current = !json && i == menu.mode();
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            Ui.inset(g, cx, cy, cardW, cardH, current ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.DEEP);
            if (current || hover) Ui.fill(g, cx + 1, cy + cardH - 2, cardW - 2, 1,
                    json ? Ui.PURPLE : Ui.ACCENT);
            Ui.slot(g, cx + 6, cy + 8);
            g.renderItem(json ? new ItemStack(Items.KNOWLEDGE_BOOK) : stationIcon(i), cx + 7, cy + 9);
            String key = json ? "velvevo.editor.type.json" : "velvevo.editor.mode." + i;
            String desc = json ? "velvevo.editor.type.json_desc" : "velvevo.editor.type_desc." + i;
            g.drawString(font, Component.translatable(key), cx + 30, cy + 7,
                    json ? 0xFFD9C8FF : Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font, Component.translatable(desc).getString(),
                    cardW - 36), cx + 30, cy + 19, Ui.TEXT_MUTED, false);
            final int mode = i;
            // The mode index is sent as a container button click. The new mode shows up through
            // menu.mode() on later frames and ticks.
            typeHits.add(new Hit(cx, cy, cardW, cardH, () -> {
                typePicker = false;
                if (json) openJsonEditor();
                else minecraft.gameMode.handleInventoryButtonClick(menu.containerId, mode);
            }));
        }
        g.pose().popPose();
    }

    /** Switches to the JSON recipe editor (ModRecipeTypeScreen) for the current id. */
    private void openJsonEditor() {
        String id = idBox.getValue().trim();
        String type = lockBox.getValue();
        // Clear the flag so removed() doesn't reopen the Manager over the JSON editor.
        RecipeManagerScreen.returnAfterEditor = false;
        // Close the menu properly so the server ends this editor session.
        minecraft.player.closeContainer();
        // The JSON editor gets a fresh Manager screen as its parent to return to.
        minecraft.setScreen(new ModRecipeTypeScreen(new RecipeManagerScreen(null), id));
    }

    /** Sets a ghost slot on the server; grid slots also lose their tag. */
    private void setGhost(int slot, ItemStack stack) {
        // Only grid slots (0–8) have a slotTags entry; the output slot 9 does not.
        if (slot < 9) menu.slotTags[slot] = "";
        PacketDistributor.sendToServer(new Payloads.SetGhostSlot(slot, stack));
    }

    /** Middle-click or T on a grid slot: cycle through the item's tags, then back to none. */
    private boolean cycleTag(Slot slot) {
        // Output, inactive and empty slots give false, which the callers return as "not handled".
        if (slot == null || slot.index >= 9 || !slot.isActive() || !slot.hasItem()) return false;
        // Sorted by id so the cycle order is the same each time.
        List<String> tags = slot.getItem().getItemHolder().tags()
                .map(t -> t.location().toString()).sorted().toList();
        if (tags.isEmpty()) {
            minecraft.player.displayClientMessage(Component.translatable("velvevo.editor.no_tags"), true);
            return true;
        }
        String cur = menu.slotTags[slot.index];
        // indexOf is -1 when no tag or an unknown tag is set, so the cycle starts at the first
        // tag. With tags [a, b] it goes "" → a → b → "".
        int idx = tags.indexOf(cur);
        String next = idx + 1 < tags.size() ? tags.get(idx + 1) : "";
        // Updated locally first so the frame shows the change before the server answers.
        menu.slotTags[slot.index] = next;
        PacketDistributor.sendToServer(new Payloads.SetSlotTag(slot.index, next));
        minecraft.getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.4f));
        return true;
    }

    @Nullable
    private ItemStack browserItemAt(double mx, double my) {
        // Same origin as the first cell in renderBrowser (gx+1, gy+1). The negative check must
        // come first because the int cast truncates toward zero, which would map -0.5 to column 0.
        int gx = bx + 7, gy = by + 39;
        if (mx < gx || my < gy) return null;
        int c = (int) ((mx - gx) / 18), r = (int) ((my - gy) / 18);
        if (c >= bCols || r >= bRows) return null;
        int idx = (r + browserScroll) * bCols + c;
        return idx < browserItems.size() ? browserItems.get(idx) : null;
    }

    private boolean inBrowser(double mx, double my) {
        // Covers the whole browser card, including search box, scrollbar and hint line.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    private final Scrollbar bar = new Scrollbar();

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Dragging continues even when the pointer leaves the bar, until release.
        if (bar.isDragging()) { browserScroll = bar.drag(my); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (bar.isDragging()) { bar.release(); return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Any click is consumed while the picker is open.
        if (typePicker) {
            for (Hit h : typeHits)
                if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                    minecraft.getSoundManager().play(
                            net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f));
                    h.action.run();
                    return true;
                }
            typePicker = false; // click outside closes without changing the mode
            return true;
        }
        // The scrollbar jumps to the click position at once and then tracks drags.
        if (button == 0 && ghost.isEmpty() && bar.mouseClicked(mx, my, browserScroll)) {
            browserScroll = bar.drag(my);
            return true;
        }
        // Toolbar and mode button respond only to a left click and only when no ghost is carried.
        if (button == 0 && ghost.isEmpty()) {
            for (Hit h : hits)
                if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                    minecraft.getSoundManager().play(
                            net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f));
                    h.action.run();
                    return true;
                }
        }
        // Clicking anything but an edit box drops text focus, so typed keys go back to the screen.
        if (!(getChildAt(mx, my).orElse(null) instanceof EditBox)) setFocused(null);

        if (button == 2 && ghost.isEmpty() && hoveredSlot != null && hoveredSlot.index < 9)
            return cycleTag(hoveredSlot);

        ItemStack fromBrowser = browserItemAt(mx, my);
        if (fromBrowser != null) {
            // Shift+left puts the item straight into the output slot without carrying it. Other
            // buttons on a browser item are consumed but do nothing.
            if (button == 0 && hasShiftDown()) setGhost(9, fromBrowser.copyWithCount(1));
            else if (button == 0) ghost = fromBrowser.copyWithCount(1); // cursor stack: the browser never drains
            return true;
        }

        // The ghost is kept after placing, so one pick can fill several slots; a right click drops
        // it.
        if (!ghost.isEmpty()) {
            if (button == 1) {
                ghost = ItemStack.EMPTY;
                return true;
            }
            if (hoveredSlot != null && hoveredSlot.index < 10 && hoveredSlot.isActive()) {
                setGhost(hoveredSlot.index, ghost.copy());
                return true;
            }
            // Clicks in the browser away from items, such as the search box, go to the normal
            // handling and keep the ghost.
            if (inBrowser(mx, my)) return super.mouseClicked(mx, my, button);
            ghost = ItemStack.EMPTY; // click outside the grid aborts
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        // The browser and the side toolbar belong to this screen - vanilla would judge them as outside.
        if (inBrowser(mx, my)
                || mx >= leftPos - TOOLBAR && mx < leftPos && my >= topPos && my < topPos + imageHeight)
            return false;
        return super.hasClickedOutside(mx, my, left, top, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Two rows per wheel notch, against the scroll direction, kept within 0..total-bRows.
        if (inBrowser(mx, my)) {
            int total = (browserItems.size() + bCols - 1) / bCols;
            browserScroll = Mth.clamp(browserScroll - (int) Math.signum(sy) * 2, 0, Math.max(0, total - bRows));
            return true;
        }
        if (hoveredSlot != null && hoveredSlot.index == RecipeEditing.OUTPUT_SLOT && hoveredSlot.hasItem() && sy != 0) {
            // Output slot: scroll adjusts the output count within 1..max stack size.
            ItemStack out = hoveredSlot.getItem();
            // At 64 of 64 scrolling up stays 64, and at 1 scrolling down stays 1. The slot shows
            // the new count once the server syncs it back.
            int count = Mth.clamp(out.getCount() + (sy > 0 ? 1 : -1), 1, out.getMaxStackSize());
            PacketDistributor.sendToServer(new Payloads.SetGhostSlot(RecipeEditing.OUTPUT_SLOT, out.copyWithCount(count)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is GLFW's Escape. It closes the picker first, then drops the ghost, and only then
        // reaches super, which closes the screen.
        if (key == 256 && typePicker) {
            typePicker = false;
            return true;
        }
        if (key == 256 && !ghost.isEmpty()) {
            ghost = ItemStack.EMPTY;
            return true;
        }
        // Focused text fields get every key except Escape.
        if (key != 256 && getFocused() instanceof EditBox box && box.isFocused())
            return box.keyPressed(key, scan, mods) || box.canConsumeInput() || super.keyPressed(key, scan, mods);
        // T only cycles tags when no text field has focus, since that case returned above.
        if (key == InputConstants.KEY_T && hoveredSlot != null && hoveredSlot.index < 9)
            return cycleTag(hoveredSlot);
        return super.keyPressed(key, scan, mods);
    }
}
