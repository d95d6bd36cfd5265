/*
 * Edits a working copy of one event definition across five tabs and sends the rebuilt definition
 * to the server on save. The constructor unpacks the EventDef into mutable fields and freshly
 * copied lists. Each frame, the tab renderers draw controls whose click callbacks change those
 * fields. build() packs the fields back into a new EventDef, and that result feeds both the save
 * packet and live previews such as the stage name and the schedule summary. Only the general and
 * announce tabs use real text-field widgets, which init places from the current scroll offset, so
 * switching tabs or scrolling must rebuild them. The public static helpers format days, tick
 * spans, schedule summaries, condition phrases and status lines.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.EventAnnounceHud;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.DayTimeTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Event editor, split into tabs: general and schedule, conditions, world,
 * rules and announcement.
 */
public class EventEditorScreen extends PanelScreen {

	/**
	 * Tab indices; they also index TAB_KEYS and TAB_ICONS, so all three must keep the same order.
	 */
	private static final int GENERAL = 0, CONDITIONS = 1, WORLD = 2, RULES = 3, ANNOUNCE = 4;
	private static final String[] TAB_KEYS = {
			"general", "conditions", "world", "rules", "announce"};
	private static final Icon[] TAB_ICONS =
			{Icon.EVENT, Icon.LINK, Icon.CLOCK, Icon.LOCK, Icon.BOOK};

	/**
	 * The list order sets the order of the segmented buttons, and indexOf(type) picks the
	 * highlighted one. A type not in the list gives -1, so no button is highlighted until one is
	 * clicked.
	 */
	private static final List<String> SCHEDULES = List.of("interval", "chance", "when", "manual");
	/**
	 * The empty string means leave the weather as it is; it is shown with the "unchanged" key and
	 * sits at index 0.
	 */
	private static final List<String> WEATHERS = List.of("", "clear", "rain", "thunder");
	/**
	 * Same scheme as WEATHERS: an empty string leaves the time of day untouched.
	 */
	private static final List<String> TIMES = List.of("", "day", "night");

	/** Steps a duration walks through, in days. */
	private static final double[] DURATIONS = {
			0.05, 0.1, 0.25, 0.5, 0.75, 1, 1.5, 2, 3, 4, 5, 6, 7, 10, 14, 20, 30};

	/**
	 * Pixel height of one condition row; rows are filled 2 pixels shorter, which leaves a gap
	 * between them.
	 */
	private static final int COND_ROW = 22;

	// ---- target ----
	private final String id;
	// ---- general ----
	private String name, icon, stage;
	private boolean enabled;
	private String type;
	/**
	 * every is stepped within 1..1000 and shown as days, offset within 0..10000 and shown as a day
	 * number, and chance within 0..100 percent.
	 */
	private int every, offset, chance;
	/**
	 * Days. The stepper only ever sets it to a value from DURATIONS, but a loaded definition may
	 * hold any value.
	 */
	private double duration;
	// ---- conditions ----
	private boolean condAll;
	/**
	 * Working list edited in place by the condition rows and the add menu; build copies it, so a
	 * saved definition never shares it.
	 */
	private final List<EventDef.Condition> conditions;
	/**
	 * Whether the row of condition-type buttons is shown; it is cleared on a tab switch and after
	 * a condition is added.
	 */
	private boolean addMenu;
	// ---- world ----
	private String weather, time;
	/**
	 * Effect specs, each either "id" or "id*level"; see effectId and effectLevel.
	 */
	private final List<String> effects;
	// ---- rules ----
	private final List<String> mobsOnly, mobsBlocked, craftOnly, craftBlocked, npcs;
	// ---- announce ----
	private boolean title;
	private String startMessage, endMessage, startCommand, endCommand;
	private String position, sound;
	/**
	 * RGB values without alpha; the swatch ORs in full opacity before drawing.
	 */
	private int color, endColor, seconds;
	private float scale;
	private boolean chat;

	private int tab = GENERAL;
	/**
	 * tabScroll is the current tab's pixel scroll. tabContentH is the height the last render
	 * reported, plus 8. mouseScrolled bounds the scroll with it, so the scroll limit follows
	 * content changes one frame late.
	 */
	private int tabScroll, tabContentH;

	@Nullable
	private Component message;
	private int messageColor;
	/**
	 * When the message was set; the footer shows it instead of the status for 4000 ms from this
	 * moment.
	 */
	private long messageAt;

	/**
	 * Stores a footer message with its colour and timestamp.
	 */
	private void message(Component text, int color) {
		message = text;
		messageColor = color;
		messageAt = System.currentTimeMillis();
	}

	public EventEditorScreen(Screen parent, EventDef def) {
		super(Component.translatable("velvevo.event.editor.title"), parent, 600, 330);
		this.id = def.id();
		this.name = def.name();
		this.icon = def.icon();
		this.stage = def.stage();
		this.enabled = def.enabled();

		EventDef.Schedule s = def.schedule();
		this.type = s.type();
		this.every = s.every();
		this.duration = s.duration();
		this.offset = s.offset();
		this.chance = s.chance();

		this.condAll = def.conditions().all();
		// Each list is copied into an ArrayList so that edits here leave the passed definition's
		// lists untouched until a save sends a new one.
		this.conditions = new ArrayList<>(def.conditions().list());

		this.weather = def.world().weather();
		this.time = def.world().time();
		this.effects = new ArrayList<>(def.world().effects());

		EventDef.Rules r = def.rules();
		this.mobsOnly = new ArrayList<>(r.mobsOnly());
		this.mobsBlocked = new ArrayList<>(r.mobsBlocked());
		this.craftOnly = new ArrayList<>(r.craftOnly());
		this.craftBlocked = new ArrayList<>(r.craftBlocked());
		this.npcs = new ArrayList<>(r.npcs());

		EventDef.Announce a = def.announce();
		this.title = a.title();
		this.startMessage = a.startMessage();
		this.endMessage = a.endMessage();
		this.startCommand = a.startCommand();
		this.endCommand = a.endCommand();
		EventDef.Display d = a.display();
		this.position = d.position();
		this.color = d.color();
		this.endColor = d.endColor();
		this.scale = d.scale();
		this.seconds = d.seconds();
		this.chat = d.chat();
		this.sound = d.sound();
	}

	/**
	 * Rebuilds the definition from the fields. A blank name becomes "Event". The stage is trimmed
	 * and its spaces become underscores, so " night hunt " becomes "night_hunt". Messages and
	 * commands are trimmed. Lists go through List.copyOf, which gives immutable snapshots and
	 * throws on null elements. The render code calls this several times per frame for previews, so
	 * it must stay free of side effects.
	 */
	private EventDef build() {
		return new EventDef(id,
				name.isBlank() ? "Event" : name.trim(),
				icon, enabled, stage.trim().replace(' ', '_'),
				new EventDef.Schedule(type, every, duration, offset, chance),
				new EventDef.Gate(condAll, List.copyOf(conditions)),
				new EventDef.World(weather, time, List.copyOf(effects)),
				new EventDef.Rules(List.copyOf(mobsOnly), List.copyOf(mobsBlocked),
						List.copyOf(craftOnly), List.copyOf(craftBlocked), List.copyOf(npcs)),
				new EventDef.Announce(title, startMessage.trim(), endMessage.trim(),
						startCommand.trim(), endCommand.trim(),
						new EventDef.Display(position, color, endColor, scale, seconds, chat, sound)));
	}

	// ---- geometry ----

	private int contentTop() {
		// Content starts 52 px below the panel top, under the title and the tab bar, whose buttons
		// sit at py + 26 with their underline at py + 45.
		return py + 52;
	}

	private int contentBottom() {
		// Leaves 30 px at the bottom for the footer row at ph - 22 and its separator 6 px above
		// it.
		return py + ph - 30;
	}

	private int contentW() {
		// Panel width minus a 12 px margin on each side, minus 10 px kept for the scrollbar at x +
		// w + 4.
		return pw - 24 - 10;
	}

	private int base() {
		// Top of the scrolled tab content. Both init's text fields and the renderers start from
		// it, so widgets and drawn labels move together.
		return contentTop() + 4 - tabScroll;
	}

	private boolean twoCols() {
		// Two columns need a content width of at least 420; with the margins and scrollbar
		// subtracted, that means a panel at least 454 wide.
		return contentW() >= 420;
	}

	/** Column width. One column when the panel is narrow. */
	private int colW() {
		// Two columns are separated by 16 px; with the 600-wide panel, contentW is 566, so each
		// column is (566 - 16) / 2 = 275.
		return twoCols() ? (contentW() - 16) / 2 : contentW();
	}

	// ---- build ----

	@Override
	protected void init() {
		super.init();
		int x = px + 12;
		// Field positions include the scroll via base, and their offsets must match the labels
		// drawn by the renderers. On the general tab the name label is at y0 and its field at y0 +
		// 11; the stage label is at y0 + 94 and its field at y0 + 105.
		int y0 = base();

		if (tab == GENERAL) {
			int fw = Math.min(colW(), 240);
			addField(x, y0 + 11, fw, 18, name, 48,
					Component.translatable("velvevo.event.editor.name"), v -> name = v);
			// The hint shows the stage name resolved when the widget was built, so it only
			// refreshes when the widgets are rebuilt.
			addField(x, y0 + 105, fw, 16, stage, 64,
					Component.literal(build().stageName()), v -> stage = v);
		} else if (tab == ANNOUNCE) {
			int fw = contentW();
			// The announce fields sit 11 px under their labels in renderAnnounce (y0 + 22, 54, 246
			// and 278) and span the full content width.
			addField(x, y0 + 33, fw, 16, startMessage, 256,
					Component.translatable("velvevo.event.editor.start_message_hint"), v -> startMessage = v);
			addField(x, y0 + 65, fw, 16, endMessage, 256,
					Component.translatable("velvevo.event.editor.end_message_hint"), v -> endMessage = v);
			addField(x, y0 + 257, fw, 16, startCommand, 1000,
					Component.translatable("velvevo.event.editor.command_hint"), v -> startCommand = v);
			addField(x, y0 + 289, fw, 16, endCommand, 1000,
					Component.translatable("velvevo.event.editor.command_hint"), v -> endCommand = v);
		}
		// the other tabs draw and handle their controls in render instead of as widgets.
	}

	/** Adds a text field only if it lies fully inside the content area. */
	private void addField(int x, int y, int w, int h, String value, int max,
			Component hint, java.util.function.Consumer<String> set) {
		// A field that would stick out of the content area is left out entirely rather than
		// clipped, because widgets are not drawn under the content scissor. A field scrolled
		// halfway out vanishes until it fits again.
		if (y < contentTop() || y + h > contentBottom()) {
			return;
		}
		Fields.Text t = new Fields.Text(font, x, y, w, h, value, max).hint(hint);
		// The responder writes each edit straight back to the matching field, so build always sees
		// the current text.
		t.setResponder(set::accept);
		addRenderableWidget(t);
	}

	/** Switches tabs, resetting the scroll and the add menu. */
	private void switchTab(int t) {
		// Clicking the tab that is already active does nothing, which keeps its scroll position.
		if (t == tab) {
			return;
		}
		tab = t;
		tabScroll = 0;
		addMenu = false;
		// Rebuilding reruns init, which creates only the new tab's text fields at scroll 0.
		rebuildWidgets();
	}

	// ---- render ----

	@Override
	protected void renderContent(GuiGraphics g, int mx, int my) {
		// Any tab index not listed falls back to the general renderer.
		Section renderer = switch (tab) {
			case CONDITIONS -> this::renderConditions;
			case WORLD -> this::renderWorld;
			case RULES -> this::renderRules;
			case ANNOUNCE -> this::renderAnnounce;
			default -> this::renderGeneral;
		};
		renderScrolling(g, mx, my, renderer);

		// ---- tab bar ----
		int x = px + 12;
		int w = pw - 24;
		int tabs = TAB_KEYS.length;
		// Tab width is an equal share of the row with 4 px gaps, capped at 130. With w = 576 that
		// is (576 - 16) / 5 = 112.
		int tw = Math.min(130, (w - (tabs - 1) * 4) / tabs);
		for (int i = 0; i < tabs; i++) {
			int tx = x + i * (tw + 4);
			int idx = i;
			boolean active = idx == tab;
			Component label = Component.translatable("velvevo.event.editor.tab." + TAB_KEYS[idx]);
			if (idx == CONDITIONS && !conditions.isEmpty()) {
				// The conditions tab label carries the current count, for example " (3)".
				label = label.copy().append(" (" + conditions.size() + ")");
			}
			// The label is shortened to the tab width minus 20 px, leaving room for the icon.
			iconButton(g, tx, py + 26, tw, 18, TAB_ICONS[idx], Component.literal(Ui.ellipsize(font, label.getString(), tw - 20)), mx, my,
					active ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
					active ? Ui.ACCENT : Ui.TEXT_DIM,
					() -> switchTab(idx));
			if (active) {
				Ui.fill(g, tx + 2, py + 45, tw - 4, 1, Ui.ACCENT);
			}
		}

		// ---- footer ----
		int by = py + ph - 22;
		Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);

		// Save is 80 px wide against the right margin; Back sits 86 px further left, which leaves
		// a 6 px gap.
		int saveX = px + pw - 12 - 80;
		int backX = saveX - 86;
		button(g, saveX, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
				Ui.Style.SUCCESS, this::save);
		button(g, backX, by, 80, 16, Component.translatable("gui.back"), mx, my,
				Ui.Style.NEUTRAL, this::onClose);

		// start and stop the event right away
		iconButton(g, x, by, 20, 16, Icon.PLAY, Component.empty(), mx, my, Ui.Style.SUCCESS, Ui.GREEN, () ->
				PacketDistributor.sendToServer(new Payloads.EventAdmin(Payloads.EventAdmin.START, id)));
		// The tooltip test repeats the start button's 20×16 box.
		if (mx >= x && mx < x + 20 && my >= by && my < by + 16) {
			tooltip(Component.translatable("velvevo.event.start_now_tip"));
		}
		iconButton(g, x + 22, by, 20, 16, Icon.STOP, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () ->
				PacketDistributor.sendToServer(new Payloads.EventAdmin(Payloads.EventAdmin.STOP, id)));
		if (mx >= x + 22 && mx < x + 42 && my >= by && my < by + 16) {
			tooltip(Component.translatable("velvevo.event.stop_now_tip"));
		}

		// A fresh message takes priority over the status line for 4 seconds, then the status
		// returns.
		boolean showMessage = message != null && System.currentTimeMillis() - messageAt < 4000;
		boolean running = ClientQuestData.eventActive(id);
		// The status is computed from the last saved-to-field values of enabled and type, so an
		// unsaved change of schedule type already shows here.
		Component foot = showMessage ? message : status(id, enabled, type);
		int fx = x + 48;
		// The footer text starts 6 px after the two admin buttons (which end at x + 42) and is cut
		// to end 6 px before Back.
		g.drawString(font, Ui.ellipsize(font, foot.getString(), backX - 6 - fx), fx, by + 4,
				showMessage ? messageColor : (running ? Ui.GREEN : Ui.TEXT_MUTED), false);
	}

	/** Runs the section renderer under a scissor clip, with the mouse position and
	 * hit-tests clipped to the content area too, then draws the scrollbar. */
	private void renderScrolling(GuiGraphics g, int mx, int my, Section section) {
		int top = contentTop();
		int bottom = contentBottom();
		int x = px + 12;
		int w = contentW();
		int view = bottom - top;

		// The scissor is 10 px wider than the content, covering the column kept for the scrollbar.
		g.enableScissor(x, top, x + w + 10, bottom);
		// Hit areas registered by the section are limited to top..bottom, so controls scrolled
		// under the tab bar or footer cannot be clicked.
		clipHits(top, bottom);
		// Outside the content strip, the mouse is passed as -1,-1, so no hover or tooltip fires
		// for content hidden behind the tab bar or footer.
		boolean inside = my >= top && my < bottom;
		// Each section returns the height it used; 8 px of bottom padding is added so the last
		// control is not flush with the edge when fully scrolled.
		tabContentH = section.render(g, x, base(), w, inside ? mx : -1, inside ? my : -1) + 8;
		clearClip();
		g.disableScissor();

		// The scrollbar only appears when the content is taller than the visible strip.
		if (tabContentH > view) {
			Ui.scrollbar(g, x + w + 4, top, view, tabScroll, tabContentH - view, view, tabContentH);
		}
	}

	// ---- general ----------------------------------------------------------------

	private int renderGeneral(GuiGraphics g, int x, int y0, int w, int mx, int my) {
		// Layout is a left column (name, icon, enabled, stage) and a schedule block, placed side
		// by side or stacked; the return value is the taller of the two ends.
		int cw = colW();
		int fw = Math.min(cw, 240);

		label(g, Component.translatable("velvevo.event.editor.name"), x, y0);
		label(g, Component.translatable("velvevo.event.editor.icon"), x, y0 + 34);
		ItemStack iconStack = new ItemStack(BuiltInRegistries.ITEM.get(build().iconId()));
		selectBox(g, x, y0 + 45, fw, iconStack, iconStack.getHoverName(), mx, my,
				() -> Pickers.items(this, s -> icon = BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
		toggle(g, x, y0 + 74, enabled, Component.translatable("velvevo.event.editor.enabled"), mx, my,
				() -> enabled = !enabled);

		label(g, Component.translatable("velvevo.event.editor.stage"), x, y0 + 94);
		// leftEnd is the bottom of the stage hint, the lowest point of the left column.
		int leftEnd = y0 + 126 + hint(g,
				Component.translatable("velvevo.event.editor.stage_hint", build().stageName()),
				x, y0 + 126, cw);

		// ---- schedule: right column on wide panels, below otherwise ----
		int rx = twoCols() ? x + cw + 16 : x;
		// On wide panels the schedule starts at the top of the right column; otherwise it starts
		// 10 px below the left column.
		int y = twoCols() ? y0 : leftEnd + 10;
		Ui.header(g, font, Component.translatable("velvevo.event.editor.schedule"), rx, y, Ui.GOLD);
		y += 13;

		// interval/chance/when/manual is a fixed set, not an open one - a button row.
		segmented(g, rx, y, cw,
				SCHEDULES.stream().map(s -> (Component) Component.translatable("velvevo.event.schedule." + s)).toList(),
				SCHEDULES.indexOf(type), mx, my,
				i -> type = SCHEDULES.get(i));
		y += 22;

		// Two half-width controls side by side with an 8 px gap.
		int half = (cw - 8) / 2;
		switch (type) {
			case "interval" -> {
				label(g, Component.translatable("velvevo.event.editor.every"), rx, y);
				label(g, Component.translatable("velvevo.event.editor.duration"), rx + half + 8, y);
				y += 11;
				stepper(g, rx, y, half, days(every), mx, my,
						d -> every = Mth.clamp(every + d * (shift() ? 10 : 1), 1, 1000));
				durationStepper(g, rx + half + 8, y, half, mx, my);
				y += 22;
				// offset, shown as a day number
				label(g, Component.translatable("velvevo.event.editor.offset"), rx, y);
				y += 11;
				stepper(g, rx, y, half, Component.translatable("velvevo.event.editor.day_n", offset), mx, my,
						d -> offset = Mth.clamp(offset + d * (shift() ? 10 : 1), 0, 10000));
				y += 22;
			}
			case "chance" -> {
				label(g, Component.translatable("velvevo.event.editor.chance"), rx, y);
				label(g, Component.translatable("velvevo.event.editor.duration"), rx + half + 8, y);
				y += 11;
				stepper(g, rx, y, half, Component.literal(chance + "%"), mx, my,
						d -> chance = Mth.clamp(chance + d * (shift() ? 1 : 5), 0, 100));
				durationStepper(g, rx + half + 8, y, half, mx, my);
				y += 22;
			}
			// A "when" schedule has no numbers of its own; the button jumps to the conditions tab
			// and shows a warning style while there are no conditions.
			case "when" -> {
				// the conditions are the schedule, so this leads to their tab
				iconButton(g, rx, y, Math.min(cw, 220), 16, Icon.LINK,
						Component.translatable("velvevo.event.editor.edit_conditions", conditions.size()), mx, my,
						conditions.isEmpty() ? Ui.Style.WARNING : Ui.Style.PRIMARY, Ui.ACCENT,
						() -> switchTab(CONDITIONS));
				y += 22;
			}
			// Covers "manual" and any unrecognised type, which only edit the duration.
			default -> {
				label(g, Component.translatable("velvevo.event.editor.duration"), rx, y);
				y += 11;
				durationStepper(g, rx, y, half, mx, my);
				y += 22;
			}
		}

		// what the schedule will do, in words
		EventDef preview = build();
		y += hint(g, summary(preview).copy().withStyle(s -> s.withColor(Ui.TEXT_DIM)), rx, y, cw);
		// the conditions are listed for the other schedules too
		if (!conditions.isEmpty() && !"when".equals(type)) {
			y += hint(g, Component.translatable("velvevo.event.editor.only_if", conditionsText(preview))
					.withStyle(s -> s.withColor(Ui.ACCENT)), rx, y, cw);
		}
		y += 2;
		y += hint(g, Component.translatable("when".equals(type)
						? "velvevo.event.editor.when_hint"
						: "velvevo.event.editor.time_hint"),
				rx, y, cw);

		// Height relative to y0, taking whichever column reaches further down.
		return Math.max(leftEnd, y) - y0;
	}

	/**
	 * Tolerance when matching a stored duration against the steps, so a value like 0.25 that was
	 * stored with rounding noise still lands on its own step.
	 */
	private static final double EPSILON = 1e-6;

	/**
	 * Finds the first step not below the current duration, then moves d steps, clamped to the
	 * array. For 1.2 days the search stops at 1.5 (index 6), so minus gives 1 and plus gives 2. A
	 * value above 30 stops at the last index, so plus sets it to 30.
	 */
	private void durationStepper(GuiGraphics g, int x, int y, int w, int mx, int my) {
		stepper(g, x, y, w, days(duration), mx, my, d -> {
			int i = 0;
			while (i < DURATIONS.length - 1 && DURATIONS[i] < duration - EPSILON) {
				i++;
			}
			duration = DURATIONS[Mth.clamp(i + d, 0, DURATIONS.length - 1)];
		});
	}

	// ---- conditions --------------------------------------------------------------

	private int renderConditions(GuiGraphics g, int x, int y0, int w, int mx, int my) {
		int y = y0;
		// The hint's height plus 6 px of spacing is consumed before the all/any switch.
		y += hint(g, Component.translatable("velvevo.event.editor.conditions_hint"), x, y, w) + 6;

		int cw = Math.min(w, 460);
		segmented(g, x, y, Math.min(cw, 300),
				List.of(Component.translatable("velvevo.event.editor.cond_all"),
						Component.translatable("velvevo.event.editor.cond_any")),
				condAll ? 0 : 1, mx, my,
				i -> condAll = i == 0);
		y += 24;

		if (conditions.isEmpty()) {
			g.drawString(font, Component.translatable("velvevo.event.editor.no_conditions"), x + 2, y + 2, Ui.TEXT_MUTED, false);
			y += 16;
		}

		for (int i = 0; i < conditions.size(); i++) {
			if (i > 0) {
				g.drawString(font,
						Component.translatable(condAll ? "velvevo.event.editor.and" : "velvevo.event.editor.or"),
						x + 6, y - 1, Ui.TEXT_MUTED, false);
				y += 9;
			}
			conditionRow(g, i, x, y, cw, mx, my);
			y += COND_ROW;
		}

		y += 4;
		iconButton(g, x, y, 150, 16, addMenu ? Icon.CROSS : Icon.PLUS,
				Component.translatable(addMenu ? "gui.cancel" : "velvevo.event.editor.add_condition"), mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
				() -> addMenu = !addMenu);
		y += 20;

		if (addMenu) {
			int bw = 104;
			int cx = x;
			// Type buttons flow left to right and wrap when the next one would pass cw. The first
			// button on a line is always placed, even if cw is narrower than bw.
			for (String type : EventDef.Condition.TYPES) {
				if (cx > x && cx + bw > x + cw) {
					cx = x;
					y += 18;
				}
				button(g, cx, y, bw, 16,
						Component.literal(Ui.ellipsize(font, Component.translatable("velvevo.event.cond." + type).getString(), bw - 6)),
						mx, my, Ui.Style.PRIMARY, () -> {
							// A new condition comes from EventDef.Condition.create with that
							// type's defaults, and the menu closes.
							conditions.add(EventDef.Condition.create(type));
							addMenu = false;
						});
				cx += bw + 4;
			}
			y += 20;
		}
		return y - y0;
	}

	/**
	 * Each callback captures the row index i and the condition c as drawn. It replaces entry i
	 * with a changed copy via withValues, passing the other three values through unchanged.
	 */
	private void conditionRow(GuiGraphics g, int i, int x, int y, int w, int mx, int my) {
		EventDef.Condition c = conditions.get(i);
		Ui.fill(g, x, y, w, COND_ROW - 2, Ui.ROW);
		// A red stripe marks a negated condition; otherwise the stripe is the accent colour.
		Ui.fill(g, x, y, 2, COND_ROW - 2, c.not() ? Ui.RED : Ui.ACCENT);

		// toggles the negation of the condition
		button(g, x + 4, y + 2, 44, 16,
				Component.translatable(c.not() ? "velvevo.event.editor.if_not" : "velvevo.event.editor.if"),
				mx, my, c.not() ? Ui.Style.DANGER : Ui.Style.NEUTRAL,
				() -> conditions.set(i, c.withValues(c.a(), c.b(), c.text(), !c.not())));
		g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.event.cond." + c.type()).getString(), 110), x + 54, y + 6, Ui.TEXT, false);

		// right marks where the 20 px delete button begins, 26 px in from the row's end; the
		// type-specific controls are laid out leftwards from it.
		int right = x + w - 26;
		iconButton(g, right + 2, y + 2, 20, 16, Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> conditions.remove(i));

		switch (c.type()) {
			case "time" -> {
				// The two clock steppers share the space between x + 170 and right, each at most
				// 90 px wide.
				int sw = Math.min(90, (right - (x + 170)) / 2 - 4);
				stepper(g, right - 2 * sw - 18, y + 2, sw,
						Component.literal(DayTimeTask.clock(c.a())), mx, my,
						d -> conditions.set(i, c.withValues(Math.floorMod(c.a() + d * (shift() ? 250 : 1000), 24000), c.b(), c.text(), c.not())));
				g.drawString(font, "\u2013", right - sw - 12, y + 6, Ui.TEXT_DIM, false);
				stepper(g, right - sw - 2, y + 2, sw,
						Component.literal(DayTimeTask.clock(c.b())), mx, my,
						d -> conditions.set(i, c.withValues(c.a(), Math.floorMod(c.b() + d * (shift() ? 250 : 1000), 24000), c.text(), c.not())));
			}
			case "min_day" -> stepper(g, right - 112, y + 2, 110,
					Component.translatable("velvevo.event.editor.day_n", c.a()), mx, my,
					d -> conditions.set(i, c.withValues(Mth.clamp(c.a() + d * (shift() ? 10 : 1), 1, 100000), c.b(), c.text(), c.not())));
			case "players" -> stepper(g, right - 112, y + 2, 110,
					Component.translatable("velvevo.event.cond.players_n", c.a()), mx, my,
					d -> conditions.set(i, c.withValues(Mth.clamp(c.a() + d, 1, 1000), c.b(), c.text(), c.not())));
			case "stage" -> {
				// A blank stage shows the "pick" prompt instead of an empty label.
				Component label = c.text().isBlank() ? Component.translatable("velvevo.event.editor.pick") : Component.literal(c.text());
				iconButton(g, right - 142, y + 2, 140, 16, Icon.STAR,
						Component.literal(Ui.ellipsize(font, label.getString(), 116)), mx, my, Ui.Style.NEUTRAL, Ui.GOLD,
						() -> Pickers.stages(this, s -> conditions.set(i, c.withValues(c.a(), c.b(), s, c.not()))));
			}
			case "event" -> {
				// The stored text is an event id looked up in the client's book; an id with no
				// matching event shows the "pick" prompt.
				EventDef e = ClientQuestData.book.event(c.text());
				Component label = e == null ? Component.translatable("velvevo.event.editor.pick") : Component.literal(e.name());
				iconButton(g, right - 142, y + 2, 140, 16, Icon.EVENT,
						Component.literal(Ui.ellipsize(font, label.getString(), 116)), mx, my, Ui.Style.NEUTRAL, Ui.GOLD,
						() -> pickEvent(e2 -> conditions.set(i, c.withValues(c.a(), c.b(), e2.id(), c.not()))));
			}
			default -> {
				// nothing else to edit for the other types
			}
		}
	}

	/** Event picker, given the id of the event being edited. */
	private void pickEvent(java.util.function.Consumer<EventDef> onPick) {
		Pickers.events(this, id, onPick);
	}

	// ---- world -------------------------------------------------------------------

	private int renderWorld(GuiGraphics g, int x, int y0, int w, int mx, int my) {
		int y = y0;
		y += hint(g, Component.translatable("velvevo.event.editor.world_hint"), x, y, w) + 6;

		// World controls are capped at 360 px so the segmented buttons stay compact on wide
		// panels.
		int cw = Math.min(w, 360);

		Ui.header(g, font, Component.translatable("velvevo.event.editor.weather"), x, y, Ui.ACCENT);
		y += 13;
		segmented(g, x, y, cw,
				WEATHERS.stream().map(s -> (Component) Component.translatable("velvevo.event.weather." + (s.isEmpty() ? "unchanged" : s))).toList(),
				WEATHERS.indexOf(weather), mx, my,
				i -> weather = WEATHERS.get(i));
		y += 26;

		Ui.header(g, font, Component.translatable("velvevo.event.editor.time"), x, y, Ui.GOLD);
		y += 13;
		segmented(g, x, y, cw,
				TIMES.stream().map(s -> (Component) Component.translatable("velvevo.event.time." + (s.isEmpty() ? "unchanged" : s))).toList(),
				TIMES.indexOf(time), mx, my,
				i -> time = TIMES.get(i));
		y += 20;

		// The hint's height plus 8 px is added before the effects header.
		y += hint(g, Component.translatable("velvevo.event.editor.time_lock_hint"), x, y, w) + 8;

		Ui.header(g, font, Component.translatable("velvevo.event.editor.effects"), x, y, Ui.PURPLE);
		Component add = Component.translatable("velvevo.npc.editor.add");
		int aw = font.width(add) + 22;
		// The add button sits right-aligned on the header line, 2 px above it.
		iconButton(g, x + cw - aw, y - 2, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
				() -> Pickers.effects(this, e -> {
					// Duplicates are compared by id only, so adding an effect already listed at
					// any level does nothing.
					if (effects.stream().noneMatch(s -> effectId(s).equals(e.toString()))) {
						effects.add(e.toString());
					}
				}));
		y += 15;

		if (effects.isEmpty()) {
			g.drawString(font, Component.translatable("velvevo.event.editor.no_effects"), x + 2, y + 2, Ui.TEXT_MUTED, false);
			y += 14;
		}
		for (int i = 0; i < effects.size(); i++) {
			int idx = i;
			String spec = effects.get(i);
			// tryParse gives null for a malformed id. Then no icon is drawn and the row shows the
			// raw spec.
			ResourceLocation rl = ResourceLocation.tryParse(effectId(spec));
			int level = effectLevel(spec);

			Ui.fill(g, x, y, cw, 20, Ui.ROW);
			if (rl != null) {
				g.renderItem(Pickers.effectIcon(rl), x + 2, y + 2);
			}
			// falls back to the raw spec when the effect is not registered
			Component name = rl == null ? Component.literal(spec)
					: BuiltInRegistries.MOB_EFFECT.getOptional(rl)
					.map(net.minecraft.world.effect.MobEffect::getDisplayName)
					.orElse(Component.literal(spec));
			g.drawString(font, Ui.ellipsize(font, name.getString(), cw - 150), x + 22, y + 6, Ui.TEXT, false);

			// steps the level, stored as "id*level" when above 1
			stepper(g, x + cw - 122, y + 2, 92,
					Component.translatable("velvevo.event.editor.level", level), mx, my,
					d -> effects.set(idx, effectId(spec)
							+ (Mth.clamp(level + d, 1, 10) > 1 ? "*" + Mth.clamp(level + d, 1, 10) : "")));
			// Removal is by the index captured when the row was drawn.
			iconButton(g, x + cw - 24, y + 2, 20, 16, Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> effects.remove(idx));
			y += 22;
		}
		// The trailing hint is drawn 2 px lower and adds 2 px, so the returned height covers it.
		y += hint(g, Component.translatable("velvevo.event.editor.effects_hint"), x, y + 2, w) + 2;
		return y - y0;
	}

	/**
	 * Text before the first '*', trimmed, or the whole trimmed spec when there is none.
	 */
	private static String effectId(String spec) {
		int i = spec.indexOf('*');
		return (i < 0 ? spec : spec.substring(0, i)).trim();
	}

	/**
	 * The number after the first '*', at least 1. A spec without '*', with "*0" or with "*abc"
	 * gives 1.
	 */
	private static int effectLevel(String spec) {
		int i = spec.indexOf('*');
		if (i < 0) {
			return 1;
		}
		try {
			return Math.max(1, Integer.parseInt(spec.substring(i + 1).trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	// ---- rules -------------------------------------------------------------------

	private int renderRules(GuiGraphics g, int x, int y0, int w, int mx, int my) {
		int y = y0;
		// The hint is filled with the stage name that build resolves from the current stage text.
		y += hint(g, Component.translatable("velvevo.event.editor.rules_hint", build().stageName()), x, y, w) + 6;

		// two columns on a wide panel, one after the other on a compact one
		boolean two = w >= 440;
		int cw = two ? (w - 16) / 2 : w;
		int bx = two ? x + cw + 16 : x;

		// mobs
		Ui.header(g, font, Component.translatable("velvevo.event.editor.mobs"), x, y, Ui.RED);
		y += 13;
		java.util.function.Function<String, Component> mobName =
				s -> ClientText.entityName(ResourceLocation.parse(s));
		// Adapts the entity picker's ResourceLocation callback to the string callback that
		// chipList supplies.
		java.util.function.Consumer<java.util.function.Consumer<String>> mobPick =
				cb -> Pickers.entities(this, rl -> cb.accept(rl.toString()));
		int top = y;
		int a = chipList(g, x, y, cw, Component.translatable("velvevo.event.editor.only_during"),
				mobsOnly, mobName, mobPick, mx, my);
		// In two columns the blocked list starts level with the "only" list; otherwise it starts 6
		// px below it.
		int b = chipList(g, bx, two ? top : y + a + 6, cw, Component.translatable("velvevo.event.editor.blocked_during"),
				mobsBlocked, mobName, mobPick, mx, my);
		// The section advances by the taller column when side by side, or by both heights plus the
		// gap when stacked.
		y = two ? top + Math.max(a, b) : y + a + 6 + b;

		y += 10;

		// crafting
		Ui.header(g, font, Component.translatable("velvevo.event.editor.crafting"), x, y, Ui.GOLD);
		y += 13;
		// Unknown item ids fall back to the raw id text.
		java.util.function.Function<String, Component> itemName = s -> BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(s))
				.map(i -> new ItemStack(i).getHoverName()).orElse(Component.literal(s));
		java.util.function.Consumer<java.util.function.Consumer<String>> itemPick =
				cb -> Pickers.items(this, s -> cb.accept(BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
		top = y;
		a = chipList(g, x, y, cw, Component.translatable("velvevo.event.editor.only_during"),
				craftOnly, itemName, itemPick, mx, my);
		b = chipList(g, bx, two ? top : y + a + 6, cw, Component.translatable("velvevo.event.editor.blocked_during"),
				craftBlocked, itemName, itemPick, mx, my);
		y = two ? top + Math.max(a, b) : y + a + 6 + b;

		y += 10;

		// npcs
		Ui.header(g, font, Component.translatable("velvevo.event.editor.npcs"), x, y, Ui.ACCENT);
		y += 13;
		// The NPC list spans both column widths plus their gap, capped at the full width.
		y += chipList(g, x, y, Math.min(w, 2 * cw + 16), Component.translatable("velvevo.event.editor.npcs_present"),
				npcs, s -> {
					NpcDef def = ClientQuestData.book.npc(s);
					return Component.literal(def == null ? s : def.name());
				}, cb -> Pickers.npcs(this, n -> cb.accept(n.id())), mx, my) + 2;
		y += hint(g, Component.translatable("velvevo.event.editor.npcs_hint"), x, y, w);

		return y - y0;
	}

	/**
	 * A wrapping chip list with click-to-remove chips. Returns the height used.
	 */
	private int chipList(GuiGraphics g, int x, int y, int w, Component title,
						 List<String> list, java.util.function.Function<String, Component> label,
						 java.util.function.Consumer<java.util.function.Consumer<String>> pick,
						 int mx, int my) {
		// The title and add button share a 13 px line, and chips start 16 px below y.
		g.drawString(font, title, x, y + 3, Ui.TEXT_DIM, false);
		Component add = Component.translatable("velvevo.npc.editor.add");
		int aw = font.width(add) + 22;
		iconButton(g, x + w - aw, y, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
				() -> pick.accept(s -> {
					if (!list.contains(s)) {
						list.add(s);
					}
				}));
		int cy = y + 16;

		// An empty list returns a fixed 28 px: the 16 px title row plus the 12 px "none" line.
		if (list.isEmpty()) {
			g.drawString(font, Component.translatable("velvevo.event.editor.none"), x + 2, cy + 2, Ui.TEXT_MUTED, false);
			return 28;
		}

		int cx = x;
		for (int i = 0; i < list.size(); i++) {
			String entry = list.get(i);
			String text;
			try {
				// Any exception from the label function, such as a failed id parse, falls back to
				// the raw entry.
				text = label.apply(entry).getString();
			} catch (Exception e) {
				text = entry;
			}
			// never wider than the list, even if it is ONE long id
			text = Ui.ellipsize(font, text, w - 22);
			// 18 px of padding covers 4 px before the text and the remove cross at the right edge.
			int chipW = font.width(text) + 18;
			// A chip wraps to a new 14 px line when it would overflow, unless it is the first chip
			// on its line.
			if (cx > x && cx + chipW > x + w) {
				cx = x;
				cy += 14;
			}
			boolean hover = mx >= cx && mx < cx + chipW && my >= cy && my < cy + 12;
			Ui.fill(g, cx, cy, chipW, 12, hover ? Ui.withAlpha(Ui.RED, 64) : Ui.withAlpha(Ui.ACCENT, 38));
			Ui.fill(g, cx, cy, 1, 12, hover ? Ui.RED : Ui.ACCENT);
			g.drawString(font, text, cx + 4, cy + 2, Ui.TEXT, false);
			Icon.CROSS.draw(g, cx + chipW - 9, cy + 3, 1, hover ? Ui.RED : Ui.TEXT_MUTED);
			if (hover) {
				tooltip(Component.translatable("velvevo.npc.editor.chip_remove", entry));
			}
			int idx = i;
			// Clicking anywhere on a chip removes the entry at the index it had when drawn.
			hit(cx, cy, chipW, 12, () -> list.remove(idx));
			cx += chipW + 4;
		}
		// Height runs from y to the bottom of the last chip line.
		return cy + 12 - y;
	}

	// ---- announcement ------------------------------------------------------------

	private static final List<String> SOUNDS = List.of("",
			"minecraft:ui.toast.challenge_complete", "minecraft:block.bell.use",
			"minecraft:event.raid.horn", "minecraft:entity.lightning_bolt.thunder",
			"minecraft:entity.wither.spawn", "minecraft:entity.ender_dragon.growl",
			"minecraft:block.beacon.activate", "minecraft:entity.player.levelup",
			"minecraft:block.end_portal.spawn", "minecraft:entity.elder_guardian.curse");

	/**
	 * Banner scale steps, matched and stepped like DURATIONS but with a 0.0001 tolerance.
	 */
	private static final float[] SCALES = {0.5f, 0.75f, 1f, 1.5f, 2f, 2.5f, 3f, 4f, 5f, 6f};

	/**
	 * Vertical offsets are fixed and must agree with init's field positions: the message fields at
	 * y0 + 33 and 65, and the command fields at y0 + 257 and 289.
	 */
	private int renderAnnounce(GuiGraphics g, int x, int y0, int w, int mx, int my) {
		// ---- announcement config ----
		toggle(g, x, y0, title, Component.translatable("velvevo.event.editor.show_title"), mx, my,
				() -> title = !title);
		// The chat toggle starts at half the width, but at least 200 px in, so it never overlaps
		// the title toggle.
		toggle(g, x + Math.max(200, w / 2), y0, chat, Component.translatable("velvevo.event.editor.show_chat"), mx, my,
				() -> chat = !chat);

		label(g, Component.translatable("velvevo.event.editor.start_message"), x, y0 + 22);
		label(g, Component.translatable("velvevo.event.editor.end_message"), x, y0 + 54);

		// ---- appearance, with a live preview on wide panels ----
		boolean preview = w >= 520;
		int lw = preview ? w - 212 : w;

		Ui.header(g, font, Component.translatable("velvevo.event.editor.appearance"), x, y0 + 92, Ui.GOLD);
		segmented(g, x, y0 + 106, lw,
				EventDef.Display.POSITIONS.stream().map(p -> (Component) Component.translatable("velvevo.event.position." + p)).toList(),
				EventDef.Display.POSITIONS.indexOf(position), mx, my,
				i -> position = EventDef.Display.POSITIONS.get(i));

		int half = (lw - 8) / 2;
		label(g, Component.translatable("velvevo.event.editor.size"), x, y0 + 128);
		label(g, Component.translatable("velvevo.event.editor.show_for"), x + half + 8, y0 + 128);
		// Same snapping as the duration stepper: an off-grid scale first moves to the nearest step
		// not below it.
		stepper(g, x, y0 + 139, half, Component.literal("\u00D7" + trim(scale)), mx, my, d -> {
			int i = 0;
			while (i < SCALES.length - 1 && SCALES[i] < scale - 0.0001) {
				i++;
			}
			scale = SCALES[Mth.clamp(i + d, 0, SCALES.length - 1)];
		});
		// The display time stays within 1..60 seconds, and shift steps by 5.
		stepper(g, x + half + 8, y0 + 139, half, Component.translatable("velvevo.event.editor.seconds", seconds), mx, my,
				d -> seconds = Mth.clamp(seconds + d * (shift() ? 5 : 1), 1, 60));

		label(g, Component.translatable("velvevo.event.editor.color_start"), x, y0 + 162);
		label(g, Component.translatable("velvevo.event.editor.color_end"), x + half + 8, y0 + 162);
		swatch(g, x, y0 + 173, half, color, true, mx, my, c -> color = c);
		swatch(g, x + half + 8, y0 + 173, half, endColor, false, mx, my, c -> endColor = c);

		label(g, Component.translatable("velvevo.event.editor.sound"), x, y0 + 196);
		// The sound button is lw - 22 px wide and the play button starts 2 px after it, so the
		// pair ends exactly at lw.
		int sw = lw - 44;
		iconButton(g, x, y0 + 207, sw + 22, 16, Icon.SEARCH, Component.literal(Ui.ellipsize(font, SoundPickerScreen.label(sound).getString(), sw)), mx, my,
				Ui.Style.NEUTRAL, Ui.ACCENT,
				() -> minecraft.setScreen(new SoundPickerScreen(this, sound, SOUNDS.stream().filter(s -> !s.isBlank()).toList(), id -> sound = id)));
		iconButton(g, x + sw + 24, y0 + 207, 20, 16, Icon.PLAY, Component.empty(), mx, my, Ui.Style.SUCCESS, Ui.GREEN,
				() -> EventAnnounceHud.playSound(sound));
		if (mx >= x + sw + 24 && mx < x + sw + 44 && my >= y0 + 207 && my < y0 + 223) {
			tooltip(Component.translatable("velvevo.event.editor.sound_test"));
		}

		if (preview) {
			int bx = x + lw + 12;
			int by = y0 + 106;
			int bw = 200;
			int bh = 113;
			Ui.inset(g, bx, by, bw, bh, Ui.DEEPER);
			Starfield.render(g, bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0, 0, 1f);
			// a stand-in for the game behind the banner
			Ui.fill(g, bx + bw / 2 - 30, by + bh - 9, 60, 6, 0x60FFFFFF);
			// The banner is drawn at the ratio of the box width to the screen width. On a 400 px
			// screen that is 0.5, so it covers the box as it would the screen.
			float zoom = (float) bw / Math.max(1, width);
			// the preview text is clipped to its box
			g.enableScissor(bx + 1, by + 1, bx + bw - 1, by + bh - 1);
			// Same blank-name fallback as build, but untrimmed.
			String n = name.isBlank() ? "Event" : name;
			// A blank start message previews the default "started" subtitle.
			Component line = startMessage.isBlank() ? Component.translatable("velvevo.event.started_sub") : colored(startMessage);
			EventAnnounceHud.draw(g, font, bx, by, bw, bh, zoom, colored(n), line,
					color, scale, position, 1.0f);
			g.disableScissor();
			g.drawString(font, Component.translatable("velvevo.event.editor.preview"), bx + 3, by + bh + 3,
					Ui.TEXT_MUTED, false);
		}

		// ---- commands: their own block, with room for the string itself ----
		Ui.header(g, font, Component.translatable("velvevo.event.editor.commands"), x, y0 + 232, Ui.ACCENT);
		label(g, Component.translatable("velvevo.event.editor.start_command"), x, y0 + 246);
		label(g, Component.translatable("velvevo.event.editor.end_command"), x, y0 + 278);

		// The commands end at y0 + 305 (289 + 16), so the hint starts 7 px below the last field.
		int y = y0 + 312;
		y += hint(g, Component.translatable("velvevo.event.editor.announce_hint"), x, y, w);
		return y - y0;
	}

	/** A color swatch with its hex value; a click opens the color dialog. */
	private void swatch(GuiGraphics g, int x, int y, int w, int rgb, boolean start,
						int mx, int my, java.util.function.IntConsumer set) {
		// Hover tests the whole 16 px high swatch row, matching the click area registered below.
		boolean hover = mx >= x && mx < x + w && my >= y && my < y + 16;
		Ui.inset(g, x, y, w, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
		// Full alpha is forced so a stored RGB colour draws opaque.
		Ui.fill(g, x + 3, y + 3, 18, 10, 0xFF000000 | rgb);
		// Only the low 24 bits are printed, so 0x3FA9F5 shows as "#3FA9F5".
		g.drawString(font, String.format(java.util.Locale.ROOT, "#%06X", rgb & 0xFFFFFF), x + 26, y + 4,
				0xFF000000 | rgb, false);
		hit(x, y, w, 16, () -> {
			// the dialog previews the title with the matching start or end message
			String msg = start ? startMessage : endMessage;
			Component small = msg.isBlank()
					? Component.translatable(start ? "velvevo.event.started_sub" : "velvevo.event.ended_sub")
					: colored(msg);
			// The dialog calls set with the chosen colour, and it previews the event name with the
			// start or end subtitle.
			minecraft.setScreen(ColorDialog.forText(this, rgb,
					colored(name.isBlank() ? "Event" : name), small, set));
		});
	}

	private static Component colored(String text) {
		// Turns '&' colour and format codes into '§' codes, so "&6Gold" becomes "§6Gold". Only
		// 0-9, a-f, k-o and r in either case are converted; other '&' text is kept.
		return Component.literal(text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00A7$1"));
	}

	private static String prettySound(String id) {
		ResourceLocation rl = ResourceLocation.tryParse(id);
		if (rl == null) {
			return id;
		}
		String p = rl.getPath().replace('.', ' ').replace('_', ' ');
		return (rl.getNamespace().equals("minecraft") ? "" : rl.getNamespace() + ": ")
				+ Character.toUpperCase(p.charAt(0)) + p.substring(1);
	}

	// ---- shared widgets -----------------------------------------------------------

	private static boolean shift() {
		return Screen.hasShiftDown();
	}


	/**
	 * Wraps the text to at least 40 px and draws 10 px per line. It returns the height used plus
	 * 2, so three lines return 32.
	 */
	private int hint(GuiGraphics g, Component text, int x, int y, int w) {
		List<FormattedCharSequence> lines = font.split(text, Math.max(40, w));
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
		}
		return lines.size() * 10 + 2;
	}

	/** -/value/+ stepper. */
	private void stepper(GuiGraphics g, int x, int y, int w, Component value, int mx, int my, java.util.function.Consumer<Integer> step) {
		// The value box fills the space between the two 16 px buttons, and the text is shortened
		// and centred in it. The callback receives -1 or +1.
		button(g, x, y, 16, 16, Component.literal("-"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(-1));
		Ui.inset(g, x + 17, y, w - 34, 16, Ui.DEEPER);
		String v = Ui.ellipsize(font, value.getString(), w - 38);
		g.drawString(font, v, x + 17 + (w - 34 - font.width(v)) / 2, y + 4, Ui.TEXT, false);
		button(g, x + w - 16, y, 16, 16, Component.literal("+"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(1));
	}

	/** Segmented toggle for a small fixed set. */
	private void segmented(GuiGraphics g, int x, int y, int w, List<Component> options, int selected,
						   int mx, int my, java.util.function.Consumer<Integer> onPick) {
		// Options share the width equally with 2 px gaps, so 275 px over four options gives 67 px
		// each. A selected index of -1 highlights none.
		int n = options.size();
		int sw = (w - (n - 1) * 2) / n;
		for (int i = 0; i < n; i++) {
			int idx = i;
			button(g, x + i * (sw + 2), y, sw, 16,
					Component.literal(Ui.ellipsize(font, options.get(i).getString(), sw - 6)),
					mx, my, i == selected ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> onPick.accept(idx));
		}
	}

	/** "2 days"/"0.05 days" - integers without the trailing ".00", fractions trimmed. */
	public static Component days(double d) {
		// Whole numbers lose their decimals and others go through trim, so 2.0 shows "2" and 0.05
		// shows "0.05". Exactly 1.0 picks the singular key.
		String n = d == Math.floor(d) ? String.valueOf((long) d) : trim(d);
		return Component.translatable(d == 1.0 ? "velvevo.event.day" : "velvevo.event.days", n);
	}

	private static String trim(double d) {
		// Formats to two decimals, then strips trailing zeros and a bare dot. 1.50 becomes "1.5"
		// and 2.00 becomes "2". The first regex stops at the dot, so 10.00 becomes "10", not "1".
		return String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** A tick span in game time AND in the time people are used to counting. */
	public static Component span(long ticks) {
		// Game time is 24000 ticks per day and 1000 per hour. Real minutes are 1200 ticks each,
		// rounded up. So 100000 ticks gives "4d 4h" and 84 minutes, shown as "1h 24min"; 30000
		// ticks gives "1d 6h" and "25 min".
		long days = ticks / 24000L;
		long hours = (ticks % 24000L) / 1000L;
		long minutes = (ticks + 1199L) / 1200L;
		String game = days > 0 ? days + "d " + hours + "h" : hours + "h";
		String real = minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "min" : minutes + " min";
		return Component.translatable("velvevo.event.span", game, real);
	}

	/** A one-line plain-language account of a schedule. */
	public static Component summary(EventDef e) {
		EventDef.Schedule s = e.schedule();
		// Any type not listed, including "interval", gets the interval wording. A positive offset
		// adds the day number.
		return switch (s.type()) {
			case "chance" -> Component.translatable("velvevo.event.summary.chance", s.chance(), days(s.duration()));
			case "manual" -> Component.translatable("velvevo.event.summary.manual", days(s.duration()));
			case "when" -> e.conditions().list().isEmpty()
					? Component.translatable("velvevo.event.summary.when_empty")
					: Component.translatable("velvevo.event.summary.when", conditionsText(e));
			default -> s.offset() > 0
					? Component.translatable("velvevo.event.summary.interval_offset",
						days(s.every()), days(s.duration()), s.offset())
					: Component.translatable("velvevo.event.summary.interval",
						days(s.every()), days(s.duration()));
		};
	}

	/** The conditions as one readable phrase. */
	public static Component conditionsText(EventDef e) {
		// Joins the described conditions with a spaced "and" or "or", chosen by the all flag.
		MutableComponent out = Component.empty();
		List<EventDef.Condition> list = e.conditions().list();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				out.append(" ").append(Component.translatable(
						e.conditions().all() ? "velvevo.event.editor.and" : "velvevo.event.editor.or")).append(" ");
			}
			out.append(describe(list.get(i)));
		}
		return out;
	}

	public static Component describe(EventDef.Condition c) {
		MutableComponent base = switch (c.type()) {
			case "time" -> Component.translatable("velvevo.event.cond.time_range",
					DayTimeTask.clock(c.a()), DayTimeTask.clock(c.b()));
			case "min_day" -> Component.translatable("velvevo.event.cond.min_day_n", c.a());
			case "players" -> Component.translatable("velvevo.event.cond.players_n", c.a());
			case "stage" -> Component.translatable("velvevo.event.cond.stage_x", c.text());
			case "event" -> {
				EventDef ev = ClientQuestData.book.event(c.text());
				yield Component.translatable("velvevo.event.cond.event_x", ev == null ? c.text() : ev.name());
			}
			default -> Component.translatable("velvevo.event.cond." + c.type());
		};
		// A negated condition is wrapped in the "not" phrasing around its base description.
		return c.not() ? Component.translatable("velvevo.event.cond.not", base) : base;
	}

	/** Status line for an event, from the client's copy of the event timers. */
	public static Component status(String id, boolean enabled, String type) {
		Payloads.EventStatus ev = ClientQuestData.events;
		Long end = ev.ends().get(id);
		if (end != null) {
			return "when".equals(type)
					? Component.translatable("velvevo.event.status.running_when")
					: Component.translatable("velvevo.event.status.running",
						span(ClientQuestData.ticksUntil(end)));
		}
		if (!enabled) {
			return Component.translatable("velvevo.event.status.disabled");
		}
		if ("when".equals(type)) {
			return Component.translatable("velvevo.event.status.waiting_conditions");
		}
		Long next = ev.next().get(id);
		if (next != null) {
			return Component.translatable("velvevo.event.status.next", span(ClientQuestData.ticksUntil(next)));
		}
		return Component.translatable("velvevo.event.status.waiting");
	}

	// ---- save ---------------------------------------------------------------------

	private void save() {
		// A blank name is refused with a red message, and nothing is sent.
		if (name.isBlank()) {
			message(Component.translatable("velvevo.error.name_required"), Ui.RED);
			return;
		}
		// The packet goes out first. The warnings below only change the footer message and do not
		// block the save.
		PacketDistributor.sendToServer(new Payloads.EditEvent(build()));
		// warn about an interval event that is always on, or a "when" event without conditions
		if ("interval".equals(type) && duration >= every) {
			message(Component.translatable("velvevo.event.editor.always_on"), Ui.GOLD);
		} else if ("when".equals(type) && conditions.isEmpty()) {
			message(Component.translatable("velvevo.event.editor.when_empty"), Ui.GOLD);
		} else {
			message(Component.translatable("velvevo.event.editor.saved"), Ui.GREEN);
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// While a dropdown is open, the scroll goes to it instead of the tab content.
		if (dropdownOpen()) {
			return super.mouseScrolled(mx, my, sx, sy);
		}
		int view = contentBottom() - contentTop();
		// One notch moves 14 px, within 0..(content height - view). With a 330 px panel the view
		// is 248 px, so 400 px of content allows up to 152.
		int v = Mth.clamp(tabScroll - (int) Math.signum(sy) * 14, 0, Math.max(0, tabContentH - view));
		if (v != tabScroll) {
			tabScroll = v;
			// the tabs with text fields place them by the scroll offset, so they rebuild
			if (tab == GENERAL || tab == ANNOUNCE) {
				rebuildWidgets();
			}
		}
		// The scroll is always consumed, even when already at a limit.
		return true;
	}

	/**
	 * Renders one tab's content from y0 and returns the height it used; the mouse arrives as -1,-1
	 * when outside the content strip.
	 */
	@FunctionalInterface
	private interface Section {
		int render(GuiGraphics g, int x, int y0, int w, int mx, int my);
	}

	// ---- helpers --------------------------------------------------------------------

	/** A fresh event with defaults. */
	public static EventDef fresh() {
		return EventDef.create("New Event");
	}

	static ItemStack iconOf(EventDef e) {
		Item item = BuiltInRegistries.ITEM.get(e.iconId());
		// An icon id that resolves to air shows a clock instead, so an event icon is never empty.
		return item == net.minecraft.world.item.Items.AIR ? new ItemStack(net.minecraft.world.item.Items.CLOCK) : new ItemStack(item);
	}
}
