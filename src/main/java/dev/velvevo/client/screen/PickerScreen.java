package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A searchable, scrollable picker: a search box, a match count and a grid or list of entries. In {@code ENTITY}
 * mode the cells render the entity itself, turning while hovered, instead of an item icon.
 *
 * <p>Search takes {@code @prefix} words to scope to ids starting with that prefix and plain words to match against
 * name and id. Return picks the first result.</p>
 */
public class PickerScreen<T> extends Screen {

	public enum Mode { GRID, LIST, ENTITY }

	/**
	 * One pickable thing. When {@code entity} is set, {@code ENTITY} mode renders that entity rather than the icon.
	 */
	public record Entry<T>(T value, ItemStack icon, Component name, String id, @Nullable ResourceLocation entity) {
		/** An entry without an entity; the icon is its whole representation. */
		public Entry(T value, ItemStack icon, Component name, String id) { this(value, icon, name, id, null); }
		String haystack() { return (name.getString() + " " + id).toLowerCase(Locale.ROOT); }
	}

	private final Screen parent;
	private final List<Entry<T>> all;
	private final Mode mode;
	private final Consumer<T> onPick;
	private final @Nullable Function<String, T> custom;

	private final List<Entry<T>> filtered = new ArrayList<>();
	private String query = "";
	private int scroll;

	private int x0, y0, w, h;
	private int listX, listY, listW, listH;
	private int cols, cellW, cellH, visibleRows;

	/** @param custom turns arbitrary search text into an entry of its own, offered first; null disables it. */
	public PickerScreen(Screen parent, Component title, List<Entry<T>> entries, Mode mode, Consumer<T> onPick, @Nullable Function<String, T> custom) {
		super(title);
		this.parent = parent; this.all = entries; this.mode = mode; this.onPick = onPick; this.custom = custom;
	}

	@Override protected void init() {
		w = Math.min(width - 24, mode == Mode.LIST ? 340 : 400);
		h = Math.min(height - 24, 320);
		x0 = (width - w) / 2;
		y0 = (height - h) / 2;

		var search = new Fields.Text(font, x0 + 8, y0 + 24, w - 16, 18, query, 128).hint(Component.translatable("velvevo.picker.search"));
		// Scrolling is reset because the old offset may lie past the end of the new, shorter
		// result list.
		search.setResponder(s -> { query = s; scroll = 0; refilter(); });
		addRenderableWidget(search);
		setInitialFocus(search);

		listX = x0 + 8;
		listY = y0 + 48;
		listW = w - 16 - 8; // leave the scrollbar gutter
		listH = y0 + h - 8 - listY;

		cellW = switch (mode) {
			case GRID -> 18;
			case ENTITY -> 62;
			case LIST -> listW;
		};
		cellH = switch (mode) {
			case GRID -> 18;
			case ENTITY -> 66;
			case LIST -> 20;
		};
		// The 2 pixels are the inset border. E.g. listW 376: ENTITY gives 374 / 62 = 6 columns,
		// GRID gives 374 / 18 = 20. At least one column keeps the index arithmetic valid on narrow
		// screens.
		cols = Math.max(1, (listW - 2) / cellW);
		// Entity tiles stretch to fill the panel - so the grid carries no dead strip at the edge.
		if (mode == Mode.ENTITY) cellW = (listW - 2) / cols;
		// At least one row, so the scroll maximum and paging never work from zero.
		visibleRows = Math.max(1, (listH - 2) / cellH);
		refilter();
	}

	private void refilter() {
		filtered.clear();
		String q = query.trim().toLowerCase(Locale.ROOT);
		// A word starting with @ scopes to an id prefix; the other words are matched together as one phrase.
		String mod = null;
		StringBuilder text = new StringBuilder();
		// Splitting an empty query yields one empty word, which is skipped. With several @ words
		// the last one wins. A lone "@" is matched as plain text.
		for (String part : q.split("\\s+")) {
			if (part.startsWith("@") && part.length() > 1) mod = part.substring(1);
			else if (!part.isEmpty()) text.append(part).append(' ');
		}
		String t = text.toString().trim();
		for (var e : all) {
			if (mod != null && !e.id().startsWith(mod)) continue;
			if (!t.isEmpty() && !e.haystack().contains(t)) continue;
			filtered.add(e);
		}
	}

	/** The entry made from the search text itself, if a custom function is set and accepts it. */
	private @Nullable Entry<T> customEntry() {
		// This runs on every shown() call, several times per frame, so custom is applied
		// repeatedly to the same text.
		if (custom == null || query.isBlank()) return null;
		T v = custom.apply(query.trim());
		// The empty icon marks this entry. Each mode draws a plus for it instead of an item.
		return v == null ? null
				: new Entry<>(v, ItemStack.EMPTY, Component.translatable("velvevo.picker.use", query.trim()), query.trim());
	}

	/** What the grid shows: the custom entry first when there is one, then the matches. */
	private List<Entry<T>> shown() {
		var c = customEntry();
		if (c == null) return filtered;
		var list = new ArrayList<Entry<T>>(filtered.size() + 1);
		list.add(c);
		list.addAll(filtered);
		return list;
	}

	/**
	 * Ceiling division over the shown list, custom entry included, e.g. 10 entries in 4 columns
	 * give 3 rows.
	 */
	private int rows() { return (shown().size() + cols - 1) / cols; }

	/**
	 * The default background is skipped; render paints the starfield and dim layer itself.
	 */
	@Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {}

	@Override
	public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
		Starfield.render(g, 0, 0, width, height, 0, 0, 1);
		g.fill(0, 0, width, height, 0x60000000);

		Ui.card(g, x0, y0, w, h);
		Ui.header(g, font, title, x0 + 8, y0 + 8, Ui.ACCENT);
		// Counts only the matches; the custom entry is not included.
		String count = filtered.size() + "";
		g.drawString(font, count, x0 + w - 8 - font.width(count), y0 + 8, Ui.TEXT_MUTED, false);

		super.render(g, mx, my, pt);

		Ui.inset(g, listX, listY, listW, listH);
		List<Entry<T>> list = shown();
		Entry<T> hovered = null;
		g.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
		// One row past visibleRows is drawn so a partly visible bottom row still appears; the
		// scissor clips it. The break only leaves the column loop, but every later row breaks at
		// once too.
		for (int r = 0; r < visibleRows + 1; r++) for (int c = 0; c < cols; c++) {
			int idx = (r + scroll) * cols + c;
			if (idx >= list.size()) break;
			var e = list.get(idx);
			int cx = listX + 1 + c * cellW, cy = listY + 1 + r * cellH;
			// The last check keeps the clipped part of the extra row, below the list, from taking
			// hover.
			boolean hover = mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH && my < listY + listH;
			if (hover) hovered = e;

			switch (mode) {
				case GRID -> {
					if (hover) Ui.fill(g, cx, cy, 18, 18, 0x50ffffff);
					if (e.icon().isEmpty()) Icon.PLUS.draw(g, cx + 7, cy + 7, 1, Ui.GREEN); // the "type anything" entry
					else g.renderItem(e.icon(), cx + 1, cy + 1);
				}
				case LIST -> {
					Ui.fill(g, cx + 1, cy + 1, cellW - 2, cellH - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
					if (hover) Ui.fill(g, cx + 1, cy + 1, 2, cellH - 2, Ui.ACCENT);
					if (e.icon().isEmpty()) Icon.PLUS.draw(g, cx + 8, cy + 7, 1, Ui.GREEN);
					else Ui.item(g, e.icon(), cx + 12, cy + 10, 14);
					g.drawString(font, Ui.ellipsize(font, e.name().getString(), cellW - 140), cx + 24, cy + 6, Ui.TEXT, false);
					String id = Ui.ellipsize(font, e.id(), 110);
					g.drawString(font, id, cx + cellW - 6 - font.width(id), cy + 6, Ui.TEXT_MUTED, false);
				}
				case ENTITY -> {
					float t = Ui.anim("pick" + e.id(), hover);
					Ui.inset(g, cx + 2, cy + 2, cellW - 4, cellH - 4, Ui.blend(Ui.DEEP, Ui.ROW_HOVER, t));
					if (t > 0.02f) Ui.fill(g, cx + 3, cy + cellH - 4, cellW - 6, 1, Ui.withAlpha(Ui.ACCENT, (int) (255 * t)));
					if (e.entity() != null) // the hovered entity turns with the system clock; the others stand still
						EntityIcon.render(g, e.entity(), cx + cellW / 2, cy + 27, 40, hover ? (System.currentTimeMillis() % 3600L) / 10f : 0);
					else if (!e.icon().isEmpty()) Ui.item(g, e.icon(), cx + cellW / 2f, cy + 26, 24);
					else Icon.PLUS.draw(g, cx + cellW / 2 - 2, cy + 24, 1, Ui.GREEN);
					// The name is drawn in front of the model.
					g.pose().pushPose();
					// The name is lifted in z so the entity model drawn in the cell cannot cover
					// it.
					g.pose().translate(0, 0, 200);
					String name = Ui.ellipsize(font, e.name().getString(), cellW - 8);
					g.drawString(font, name, cx + (cellW - font.width(name)) / 2, cy + cellH - 14, hover ? Ui.TEXT : Ui.TEXT_DIM, false);
					g.pose().popPose();
				}
			}
		}
		g.disableScissor();
		bar.render(g, listX + listW + 2, listY, listH, scroll, Math.max(0, rows() - visibleRows), visibleRows, rows(), mx, my);

		if (list.isEmpty()) g.drawCenteredString(font, Component.translatable("velvevo.picker.nothing"), listX + listW / 2, listY + 20, Ui.TEXT_MUTED);

		if (hovered != null) {
			g.pose().pushPose();
			g.pose().translate(0, 0, 400); // above the cells
			if (mode == Mode.GRID && !hovered.icon().isEmpty()) g.renderTooltip(font, hovered.icon(), mx, my);
			else if (mode == Mode.ENTITY)
				g.renderComponentTooltip(font, List.of(hovered.name(), Component.literal(hovered.id()).withStyle(s -> s.withColor(Ui.TEXT_MUTED))), mx, my);
			g.pose().popPose();
		}
	}

	private @Nullable Entry<T> entryAt(double mx, double my) {
		// Points on the 1-pixel border or right of the last column hit nothing. This also covers
		// the strip left when cols * cellW is narrower than the list.
		if (mx < listX + 1 || my < listY + 1 || my >= listY + listH - 1 || mx >= listX + 1 + cols * cellW) return null;
		int c = (int) ((mx - listX - 1) / cellW), r = (int) ((my - listY - 1) / cellH);
		int idx = (r + scroll) * cols + c;
		List<Entry<T>> list = shown();
		return idx >= 0 && idx < list.size() ? list.get(idx) : null;
	}

	/**
	 * The parent is restored before onPick runs, so a screen the callback opens is not replaced
	 * afterwards.
	 */
	private void pick(Entry<T> e) {
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
		minecraft.setScreen(parent);
		onPick.accept(e.value());
	}

	private final Scrollbar bar = new Scrollbar();

	@Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		if (bar.isDragging()) { scroll = bar.drag(my); return true; }
		return super.mouseDragged(mx, my, button, dx, dy);
	}

	@Override public boolean mouseReleased(double mx, double my, int button) {
		bar.release();
		return super.mouseReleased(mx, my, button);
	}

	@Override public boolean mouseClicked(double mx, double my, int button) {
		if (button == 0 && bar.mouseClicked(mx, my, scroll)) { scroll = bar.drag(my); return true; }
		Entry<T> e = entryAt(mx, my);
		if (e != null && button == 0) { pick(e); return true; }
		// A click outside the card closes the picker without picking.
		if (mx < x0 || mx > x0 + w || my < y0 || my > y0 + h) { onClose(); return true; }
		return super.mouseClicked(mx, my, button);
	}

	@Override public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
		// One notch moves 2 rows in GRID and 1 otherwise. The result is clamped to 0 to rows() -
		// visibleRows, which is 0 when everything fits.
		scroll = Mth.clamp(scroll - (int) Math.signum(deltaY) * (mode == Mode.GRID ? 2 : 1), 0, Math.max(0, rows() - visibleRows));
		return true;
	}

	@Override public boolean keyPressed(int key, int scan, int mods) {
		// These are the GLFW codes for Enter and keypad Enter. The first shown entry is picked, so
		// the custom entry wins over matches.
		if (key == 257 || key == 335) {
			List<Entry<T>> list = shown();
			if (!list.isEmpty()) { pick(list.get(0)); return true; }
		}
		return super.keyPressed(key, scan, mods);
	}

	@Override public void onClose() { minecraft.setScreen(parent); }
	@Override public boolean isPauseScreen() { return false; }
}
