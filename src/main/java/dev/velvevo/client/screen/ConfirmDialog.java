/*
 * Shows a message, at most four wrapped lines, with Yes and No buttons, and reports the player's
 * choice through the callback. Both buttons and closing go through answer, whose done flag lets
 * only the first choice reach the callback. The dialog is built with a null parent screen.
 */
package dev.velvevo.client.screen;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Yes/No confirmation dialog. The callback receives true when the player
 * confirms, false on No or on Escape.
 */
public class ConfirmDialog extends PanelScreen {

	private final BooleanConsumer callback;
	private final Component message;
	private boolean done;

	public ConfirmDialog(BooleanConsumer callback, Component title, Component message) {
		super(title, null, 380, 130);
		this.callback = callback;
		this.message = message;
	}

	private void answer(boolean yes) {
		if (done) return;
		done = true;
		callback.accept(yes);
	}

	@Override
	protected void renderContent(GuiGraphics g, int mx, int my) {
		int x = px + 14;
		int w = pw - 28;
		List<FormattedCharSequence> lines = font.split(message, w);
		int y = py + 34;
		for (int i = 0; i < Math.min(4, lines.size()); i++) {
			// A one-line message is drawn in the main text colour; when it wraps, every line is
			// drawn dimmed.
			g.drawString(font, lines.get(i), x, y, i == 0 && lines.size() == 1
					? Ui.TEXT : Ui.TEXT_DIM, false);
			y += 11;
		}

		int by = py + ph - 24;
		Ui.fill(g, px + 12, by - 6, pw - 24, 1, Ui.FRAME_LO);
		button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.yes"),
				mx, my, Ui.Style.WARNING, () -> answer(true));
		button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.no"),
				mx, my, Ui.Style.NEUTRAL, () -> answer(false));
	}

	@Override
	public void onClose() {
		// The superclass close is not called, so leaving this screen happens only if the callback
		// does it; Escape counts as No.
		answer(false);
	}
}
