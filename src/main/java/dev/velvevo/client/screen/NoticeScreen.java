package dev.velvevo.client.screen;

import dev.velvevo.client.ClientNotices;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The notice inbox: lists the notices collected by ClientNotices — team
 * invites, waypoint shares, territory events — with accept/decline and
 * remove actions.
 */
public class NoticeScreen extends PanelScreen {

	private static final int ROW_H = 36;

	private int scroll;

	public NoticeScreen(@Nullable Screen parent) {
		super(Component.translatable("velvevo.notice.title"), parent, 460, 320);
	}

	@Override
	protected void init() {
		super.init();
		// Runs on every init, so resizing the window also marks all notices read.
		ClientNotices.markAllRead();
	}

	public static int color(String type) {
		return switch (type) {
			case "invite" -> Ui.ACCENT;
			case "waypoint" -> Ui.PURPLE;
			case "territory" -> Ui.GOLD;
			case "event" -> Ui.GREEN;
			default -> Ui.TEXT_DIM;
		};
	}

	public static Icon icon(String type) {
		return switch (type) {
			case "invite" -> Icon.FLAG;
			case "waypoint" -> Icon.PIN;
			case "territory" -> Icon.CUBE;
			case "event" -> Icon.EVENT;
			default -> Icon.STAR;
		};
	}

	/**
	 * A negative age from clock skew shows as 0s. Units are truncated and never go past hours,
	 * e.g. 7260 s gives "2h".
	 */
	private static String ago(long time) {
		long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		if (s < 60) return s + "s";
		if (s < 3600) return (s / 60) + "m";
		return (s / 3600) + "h";
	}

	@Override
	protected void renderContent(GuiGraphics g, int mx, int my) {
		int x = px + 12;
		int w = pw - 24;
		// Loops over a copy, so remove or clear changing ClientNotices cannot disturb the rows
		// being drawn.
		List<ClientNotices.Notice> list = new ArrayList<>(ClientNotices.list());

		int top = py + 30;
		int bottom = py + ph - 40;
		Ui.inset(g, x, top, w, bottom - top, Ui.DEEP);

		// Each row takes ROW_H plus 4 px of padding, e.g. 5 notices give 184 px.
		int total = list.size() * ROW_H + 4;
		// Keeps scroll between 0 and the overflow. mouseScrolled only bounds it below, and
		// removing notices pulls it back here.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
		g.enableScissor(x + 1, top + 1, x + w - 1, bottom - 1);
		clipHits(top, bottom);

		if (list.isEmpty()) {
			Icon.STAR.draw(g, px + pw / 2 - 3, top + 30, 1, Ui.TEXT_MUTED);
			g.drawCenteredString(font, Component.translatable("velvevo.notice.empty"),
					px + pw / 2, top + 46, Ui.TEXT_MUTED);
		}

		int y = top + 2 - scroll;
		for (ClientNotices.Notice n : list) {
			// Also requires the cursor inside the viewport, so a clipped part of a row never shows
			// hover.
			boolean hover = mx >= x && mx < x + w && my >= y && my < y + ROW_H - 2
					&& my >= top && my < bottom;
			Ui.fill(g, x + 3, y, w - 12, ROW_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
			Ui.fill(g, x + 3, y, 3, ROW_H - 2, color(n.type));

			icon(n.type).draw(g, x + 12, y + 6, 1, color(n.type));
			int right = x + w - 12;
			// Leaves 30 px for the icon. Actionable rows reserve 150 px for up to three buttons,
			// other rows 40 px for the remove button.
			int textW = w - 12 - 30 - (n.actionable() ? 150 : 40);
			g.drawString(font, Ui.ellipsize(font, n.title.getString(), textW),
					x + 26, y + 5, Ui.TEXT, false);
			if (!n.text.getString().isBlank()) {
				g.drawString(font, Ui.ellipsize(font, n.text.getString(), textW),
						x + 26, y + 18, Ui.TEXT_DIM, false);
			}
			g.drawString(font, ago(n.time), x + 26 + Math.min(textW, font.width(n.title.getString())) + 8,
					y + 5, Ui.TEXT_MUTED, false);

			// Buttons are laid right to left, each step moving 64 px (60 wide plus a 4 px gap).
			// Accept ends up leftmost.
			int bx = right - 22;
			iconButton(g, bx, y + 9, 22, 16, Icon.CROSS, Component.empty(), mx, my,
					Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> ClientNotices.remove(n));
			if (n.actionable()) {
				if (!n.decline.isBlank()) {
					bx -= 64;
					button(g, bx, y + 9, 60, 16, Component.translatable("velvevo.notice.decline"),
							mx, my, Ui.Style.DANGER, () -> ClientNotices.run(n, false));
				}
				if (!n.accept.isBlank()) {
					bx -= 64;
					button(g, bx, y + 9, 60, 16, Component.translatable("velvevo.notice.accept"),
							mx, my, Ui.Style.SUCCESS, () -> ClientNotices.run(n, true));
				}
			}
			y += ROW_H;
		}

		g.disableScissor();
		clearClip();
		if (total > (bottom - top)) {
			Ui.scrollbar(g, x + w - 6, top + 2, bottom - top - 4, scroll,
					total - (bottom - top), bottom - top, total);
		}

		int by = py + ph - 24;
		Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
		iconButton(g, x, by, 100, 16, Icon.TRASH, Component.translatable("velvevo.notice.clear"),
				mx, my, list.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.DANGER,
				list.isEmpty() ? Ui.TEXT_MUTED : 0xFFFFB3BA, ClientNotices::clear);
		button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.waypoint.close"),
				mx, my, Ui.Style.NEUTRAL, this::onClose);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// While a dropdown is open, the wheel goes to it instead of the list.
		if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
		// 24 px per wheel notch.
		scroll = Math.max(0, scroll - (int) (sy * 24));
		return true;
	}
}
