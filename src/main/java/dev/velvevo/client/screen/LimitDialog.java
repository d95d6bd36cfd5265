/*
 * Edits a craft limit as two digit-only text fields, times and reset hours, seeded from the
 * existing limit or from 1 and 0. The field responders keep the count and hours strings current,
 * so the buttons drawn in renderContent always read the latest typed text. Save parses both
 * strings, refuses a count of zero or less with an error, and otherwise passes the pair on.
 * Remove, shown only when a limit already exists, passes 0 and 0. Both go through finish, which
 * returns to the parent screen before calling onDone.
 */
package dev.velvevo.client.screen;

import dev.velvevo.recipe.RecipeLimits;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Configures a craft limit for a recipe: how many times it can be crafted,
 * optionally resetting every N hours. Removing passes count 0 and 0 hours.
 */
public class LimitDialog extends PanelScreen {

	@Nullable private final RecipeLimits.Limit current;
	private final BiConsumer<Integer, Integer> onDone;

	/**
	 * Held as strings so that init can rebuild the fields with whatever was typed before.
	 */
	private String count;
	private String hours;

	public LimitDialog(Screen parent, Component title, @Nullable RecipeLimits.Limit current,
			BiConsumer<Integer, Integer> onDone) {
		super(title, parent, 360, 230);
		this.current = current;
		this.onDone = onDone;
		this.count = current == null ? "1" : String.valueOf(current.count());
		this.hours = current == null ? "0" : String.valueOf(current.resetHours());
	}

	@Override
	protected void init() {
		super.init();

		Fields.Text c = new Fields.Text(font, px + 12, py + 88, 90, 20, count, 7);
		// The filter also accepts an empty string, so a cleared field reaches parse as "" and
		// becomes 0.
		c.setFilter(s -> s.matches("[0-9]*"));
		c.setResponder(s -> count = s);
		addRenderableWidget(c);

		Fields.Text h = new Fields.Text(font, px + 12, py + 138, 90, 20, hours, 5);
		h.setFilter(s -> s.matches("[0-9]*"));
		h.setResponder(s -> hours = s);
		addRenderableWidget(h);

		setFocused(c);
	}

	@Override
	protected void renderContent(GuiGraphics g, int mx, int my) {
		int x = px + 12;
		int w = pw - 24;

		int y = py + 30;
		for (FormattedCharSequence line : font.split(Component.translatable("velvevo.recipes.limit_help"), w)) {
			g.drawString(font, line, x, y, Ui.TEXT_DIM, false);
			y += 10;
		}

		label(g, Component.translatable("velvevo.recipes.limit_times"), x, py + 76);
		g.drawString(font, Component.translatable("velvevo.recipes.limit_per_player"),
				x + 98, py + 94, Ui.TEXT_MUTED, false);

		label(g, Component.translatable("velvevo.recipes.limit_reset"), x, py + 126);
		g.drawString(font, Component.translatable("velvevo.recipes.limit_hours"),
				x + 98, py + 144, Ui.TEXT_MUTED, false);

		int hy = py + 162;
		for (FormattedCharSequence line : font.split(Component.translatable("velvevo.recipes.limit_reset_help"), w)) {
			g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
			hy += 10;
		}

		int by = py + ph - 24;
		Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
		if (current != null) {
			iconButton(g, x, by, 110, 16, Icon.CROSS,
					Component.translatable("velvevo.recipes.limit_remove"), mx, my,
					Ui.Style.DANGER, Ui.RED, () -> finish(0, 0));
		}
		button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"),
				mx, my, Ui.Style.SUCCESS, () -> {
					// A cleared count field gives "", which parses to 0 and triggers the
					// invalid-limit error.
					int n = parse(count);
					int hrs = parse(hours);
					// Only the count is checked; any hours value, including 0, is accepted.
					if (n <= 0) {
						error(Component.translatable("velvevo.recipes.limit_invalid"));
						return;
					}
					finish(n, hrs);
				});
		button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"),
				mx, my, Ui.Style.NEUTRAL, this::onClose);
	}

	/**
	 * Text that Integer.parseInt rejects, such as an empty string or a number past the int range,
	 * yields 0.
	 */
	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void finish(int n, int hrs) {
		// The parent screen is restored first, so onDone runs with the parent already showing.
		minecraft.setScreen(parent);
		onDone.accept(n, hrs);
	}
}
