/*
 * Draws the quest book as one full-screen card with a header bar, a collapsible chapter rail, a
 * pannable and zoomable canvas of quest nodes and decorations, and a detail column that slides in
 * for one quest. Each render pass clears and rebuilds the list of clickable rectangles and the
 * tooltip state, and mouseClicked tests that list from the end, so panels drawn later take clicks
 * before the canvas beneath them. The chapter index, tool, rail state, collapsed groups and
 * per-chapter views are static, so they persist when the screen is reopened. Dragged positions are
 * held in pendingPositions until a new book version arrives. Edits, claims and submissions are
 * sent to the server as payloads and are not applied to the local book.
 */
package dev.velvevo.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.VelvevoClient;
import dev.velvevo.client.QuestTracker;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Decoration;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.TimeContext;
import dev.velvevo.quest.Treasure;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Das spielerweite Questbuch: eine Leiste links listet die Kapitel, und in
 * jedem Kapitel liegen die Quests als Sternbild auf einem Blatt. Für
 * Operatoren ist dieses Sternbild zugleich der Editor: Quests greifen und
 * verschieben, mit Strg Abhängigkeiten spinnen, und per Rechtsklick öffnet
 * sich ein Menü zum Anlegen von Quests und Zierden an dieser Stelle.
 */
public class QuestBookScreen extends Screen {

    /**
     * Pixels per world unit of quest position at zoom 1.0. sx/sy multiply world coordinates by
     * GRID and by the view's zoom, so x = 2 at zoom 0.5 lies 30 px right of the canvas centre plus
     * the view offset.
     */
    private static final int GRID = 30;
    /**
     * Side of a quest node in pixels at zoom 1 and size 1. questAt uses it as the hit box, and
     * homeView uses twice this value as margin around the quest bounds.
     */
    private static final int NODE = 24;

    /**
     * Height kept free above the canvas for the header row. init places cy0 this far below the
     * card top.
     */
    private static final int HEADER = 26;
    /** Breite der offenen Kapitelleiste. */
    private static final int RAIL_OPEN = 136;
    /** Breite der zugeklappten Kapitelleiste. */
    private static final int RAIL_CLOSED = 30;
    /** Abstand zum Bildschirmrand. */
    private static final int MARGIN = 6;

    /**
     * The detail column takes 40 % of the canvas width, clamped to 160..212 px. A 500 px canvas
     * gives 200 px, a 300 px canvas gives 120 px, which is raised to 160.
     */
    private int detailW() {
        return Math.max(160, Math.min(212, (int) ((cx1 - cx0) * 0.4)));
    }

    /**
     * Translucent fill shared by the rail, the detail column and the editor hint: the DEEP colour
     * at alpha 216 of 255.
     */
    private static int glass() {
        return Ui.withAlpha(Ui.DEEP, 216);
    }

    /**
     * Index into book.chapters of the shown chapter. It is static, so openAt can set it before the
     * screen opens. chapter() clamps it and moves it off hidden chapters, so a stale value still
     * yields a valid chapter.
     */
    private static int chapterIndex = 0;
    /**
     * SELECT selects and drags entries. LINK makes clicks on quests add or remove dependencies
     * starting from linkSource.
     */
    private enum Tool {SELECT, LINK}
    private static Tool tool = Tool.SELECT;
    /**
     * The user's choice to keep the rail open. The drawn width follows railT instead, and render
     * can force that closed on narrow canvases while a quest is open.
     */
    private static boolean railOpen = true;
    /** Ansicht je Kapitel, überlebt das Neuöffnen. */
    private static final Map<String, double[]> views = new HashMap<>();

    /**
     * Rebuilt in draw order on every frame. mouseClicked walks it from the end, so the last-added
     * rectangle under the pointer wins. Panels also add a full-size no-op entry to stop clicks
     * from reaching the canvas.
     */
    private final List<Hit> hits = new ArrayList<>();

    // Geometrie des Blatts.
    private int left, top, right, bottom;
    /**
     * Canvas rectangle: 3 px inside the card on the left, right and bottom, and below the header.
     * Every screen/world conversion measures from its midpoint.
     */
    private int cx0, cy0, cx1, cy1;

    // Sitzungszustand.
    @Nullable private String openQuest;
    /** Gewählte Belohnungsoption der Quest in chosenFor. */
    private int chosenOption;
    /**
     * Quest the current chosenOption belongs to. renderDetail resets the option to 0 whenever a
     * different quest is shown, so a choice never carries over to another quest.
     */
    @Nullable private String chosenFor;
    /** Zuletzt geöffnete Quest, damit die Detailspalte beim Einfahren noch Inhalt zeigt. */
    @Nullable private String lastDetail;
    /**
     * Editor selection. It is the source for Ctrl-click links, the start of the LINK tool, the
     * dependency of a quest created from the context menu, and the target of the Delete key.
     * render clears it whenever editing is off.
     */
    @Nullable private String selectedQuest;
    @Nullable private String selectedDeco;
    /**
     * Quest whose dependency edge the next LINK click creates. While it is set, the canvas draws a
     * preview line from it to the pointer.
     */
    @Nullable private String linkSource;
    /**
     * mouseClicked sets at most one of draggingQuest and draggingDeco. mouseDragged writes snapped
     * positions to pendingPositions, and mouseReleased sends the final one to the server.
     */
    @Nullable private String draggingQuest;
    @Nullable private String draggingDeco;
    /** Abstand zwischen Zeiger und gegriffenem Eintrag in Blattkoordinaten. */
    private double dragOffX, dragOffY;
    /**
     * Set by the first mouseDragged call, so that a plain click on an entry selects it without
     * sending an edit.
     */
    private boolean dragMoved;
    /**
     * Set when a click lands on empty canvas; mouseDragged then pans the view. Every mouse release
     * clears it.
     */
    private boolean draggingCanvas;
    /** Gezogene Positionen, bis das Buch in neuer Fassung ankommt. */
    private final Map<String, double[]> pendingPositions = new HashMap<>();
    /**
     * Starts at -1 so the first render always runs the cleanup for a new book version.
     */
    private int seenBookVersion = -1;
    /**
     * Pixels scrolled in the detail column. It is reset when a quest is opened from the canvas,
     * and mouseScrolled clamps it against detailContentHeight.
     */
    private double detailScroll;
    /** Volle Höhe des Aufklappinhalts, aus ihr leitet sich die Grenze ab. */
    private int detailContentHeight;
    /**
     * mouseScrolled only keeps this at 0 or above; renderRail clamps the upper end to the list
     * overflow.
     */
    private int railScroll;
    /**
     * Animation fractions taken from Ui.anim on each frame. They drive detailX, railW and the
     * fading of rail text.
     */
    private float detailT;   // 0 zu, 1 offen
    private float railT;
    /**
     * Set while drawing by whatever element is hovered, and cleared at the start of render. The
     * hovered-quest tooltip wins over both; after that, tooltipLines wins over tooltip.
     */
    @Nullable private Component tooltip;
    @Nullable private List<Component> tooltipLines;
    /**
     * Context-menu entries. While non-null, the next click only closes the menu (running an entry
     * if it was hit), and nodes do not react to hover.
     */
    @Nullable private List<MenuItem> menu;
    private int menuX, menuY;

    /**
     * Home view the current view is being animated towards; null when no animation runs. Panning
     * or zooming sets it to null to cancel the animation.
     */
    @Nullable private double[] viewTarget;

    /**
     * Chapter the animation belongs to. animateView only moves the view while this chapter is the
     * one shown.
     */
    @Nullable private String viewTargetChapter;

    /**
     * nanoTime of the previous animation step; the next step uses the time since then in seconds.
     */
    private long viewAnimAt;

    /**
     * Makes the chapter containing questId the selected one through the static index and opens
     * that quest's detail column. If the quest is in no chapter, the previously selected chapter
     * stays.
     */
    public static QuestBookScreen openAt(String questId) {
        QuestBookScreen screen = new QuestBookScreen();
        Chapter chapter = ClientQuestData.book.chapterOf(questId);
        if (chapter != null) chapterIndex = ClientQuestData.book.chapters.indexOf(chapter);
        screen.openQuest = questId;
        return screen;
    }

    public QuestBookScreen() {
        super(Component.translatable("velvevo.book.title"));
    }

    /**
     * Screen calls init when the screen opens and after each resize. Views are stored relative to
     * the canvas centre, so content stays in place relative to that centre when the window size
     * changes.
     */
    @Override
    protected void init() {
        left = MARGIN;
        top = MARGIN;
        right = width - MARGIN;
        bottom = height - MARGIN;
        cx0 = left + 3;
        cy0 = top + HEADER;
        cx1 = right - 3;
        cy1 = bottom - 3;
    }

    /**
     * Returning false keeps a single-player game running while the book is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Operatoren dürfen das Buch bearbeiten, egal ob der Modus gerade aktiv ist. */
    private boolean canEdit() {
        // Requires a player with permission level 2; with no client player this returns false.
        return minecraft != null && minecraft.player != null
                && minecraft.player.hasPermissions(2);
    }

    /** Editormodus ist an und der Spieler darf bearbeiten. */
    private boolean isEditing() {
        return ClientQuestData.editMode && canEdit();
    }

    /** Ob ein Kapitel für den Spieler gesperrt ist, der Editor sieht alles. */
    @Nullable private boolean chapterLocked(Chapter c) {
        // The editor skips the lock check so that locked chapters can still be opened and changed.
        return !isEditing() && !c.isUnlocked(ClientQuestData.book, ClientQuestData.progress);
    }

    /** Verborgen sind gesperrte Kapitel, die hideLocked gesetzt haben. */
    private boolean chapterHidden(Chapter c) {
        return c.hideLocked && chapterLocked(c);
    }

    /** Gewähltes Kapitel; ist es verborgen, fällt die Wahl auf das erste sichtbare. */
    @Nullable private Chapter chapter() {
        List<Chapter> chapters = ClientQuestData.book.chapters;
        if (chapters.isEmpty()) return null;
        // Keeps the static index valid after chapters were removed from the book.
        chapterIndex = Mth.clamp(chapterIndex, 0, chapters.size() - 1);
        if (chapterHidden(chapters.get(chapterIndex))) {
            for (int i = 0; i < chapters.size(); i++) {
                if (!chapterHidden(chapters.get(i))) {
                    chapterIndex = i;
                    break;
                }
            }
        }
        return chapters.get(chapterIndex);
    }

    /**
     * Ansicht eines Kapitels: Verschiebung des Ursprungs gegenüber der
     * Blattmitte in Bildschirmpixeln und Zoom als Faktor auf GRID.
     */
    private double[] view(Chapter c) {
        // One view array per chapter id, created as the home view on first access. Pan, zoom and
        // animation change this array in place, so the static map keeps those changes: elements 0
        // and 1 are pixel offsets, element 2 is the zoom.
        return views.computeIfAbsent(c.id, id -> homeView(c));
    }

    /** Ansicht, die das Kapitel vollständig und mittig zeigt. */
    private double[] homeView(Chapter c) {
        // With no quests there is nothing to fit, so the view is centred at zoom 1.
        if (c.quests.isEmpty()) return new double[]{0, 0, 1.0};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Quest q : c.quests) {
            minX = Math.min(minX, q.x());
            maxX = Math.max(maxX, q.x());
            minY = Math.min(minY, q.y());
            maxY = Math.max(maxY, q.y());
        }
        // The usable area is 80 px smaller than the canvas in each axis, leaving 40 px of air on
        // every side.
        int cw = (cx1 - cx0) - 80;
        int ch = (cy1 - cy0) - 80;
        // Zoom that fits the quest span in world units plus one node on each side. Example: quests
        // from x 0 to 10 on a 560 px canvas give cw 480, and 480 / (10·30 + 48) ≈ 1.38. When all
        // quests share one x, the divisor is 48 alone.
        double zx = cw / ((maxX - minX) * GRID + NODE * 2.0);
        double zy = ch / ((maxY - minY) * GRID + NODE * 2.0);
        // The smaller axis zoom is used so both axes fit, then clamped to 0.35..1. In the example
        // above, 1.38 becomes 1.0, so home never zooms in past normal size.
        double zoom = Mth.clamp(Math.min(zx, zy), 0.35, 1.0);
        double mxw = (minX + maxX) / 2.0;
        double myw = (minY + maxY) / 2.0;
        // Negating the scaled midpoint makes sx/sy place the bounds' centre on the canvas centre.
        // A midpoint of x 5 at zoom 1 gives an offset of -150 px.
        return new double[]{-mxw * GRID * zoom, -myw * GRID * zoom, zoom};
    }

    /** Fährt die Ansicht gleitend wieder in die Mitte. */
    private void recenter(Chapter c) {
        // The home view is computed fresh from the current canvas size, and the animation clock
        // restarts so the first step does not use a stale interval.
        viewTarget = homeView(c);
        viewTargetChapter = c.id;
        viewAnimAt = System.nanoTime();
    }

    /** Bewegt die Ansicht Bruchteil um Bruchteil zum Ziel und hört im Ziel zu arbeiten auf. */
    private void animateView(@Nullable Chapter c) {
        // No animation is running, or it belongs to a chapter that is not shown.
        if (viewTarget == null || c == null || !c.id.equals(viewTargetChapter)) return;
        double[] v = view(c);
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 s, so after a long gap between frames one step covers at
        // most 90 % of the remaining distance.
        double dt = Math.min(0.1, (now - viewAnimAt) / 1_000_000_000.0);
        viewAnimAt = now;
        // Anteil pro Sekunde, nicht pro Frame, sonst entscheidet die Bildrate die Geschwindigkeit.
        double f = ClientSettings.uiAnimations ? Math.min(1.0, dt * 9.0) : 1.0;
        // This writes into the array stored in views, so the change persists.
        for (int i = 0; i < 3; i++) v[i] += (viewTarget[i] - v[i]) * f;
        // Within half a pixel of offset and 0.002 of zoom, the exact target is copied and
        // viewTarget is cleared, which ends the animation.
        if (Math.abs(v[0] - viewTarget[0]) < 0.5
                && Math.abs(v[1] - viewTarget[1]) < 0.5
                && Math.abs(v[2] - viewTarget[2]) < 0.002) {
            System.arraycopy(viewTarget, 0, v, 0, 3);
            viewTarget = null;
        }
    }

    // Ansicht im Raum

    /** Einstieg in den Laden, unten links im Blatt. */
    private void renderShopButton(GuiGraphics g, int mx, int my) {
        Shop shop = ClientQuestData.book.shop;
        // Without offers the button is shown only in the editor, which needs a way into the shop
        // to fill it.
        if (shop.offers().isEmpty() && !isEditing()) return;
        long tokens = ClientQuestData.progress.tokens;
        Component label = Component.translatable("velvevo.shop.button");
        String bal = String.valueOf(tokens);
        int bh = 20;
        // Width: 26 px for the icon area, the label, a 12 px gap, the token balance, and 10 px
        // padding.
        int bw = 26 + font.width(label) + 12 + font.width(bal) + 10;
        int bx = cx0 + 8;
        int by = cy1 - 8 - bh;
        // True if at least one offer with rewards costs no more than the current balance. This
        // drives the pulsing glow and the WARNING style.
        boolean affordable = shop.offers().stream()
                .anyMatch(o -> o.price() <= tokens && !o.rewards().isEmpty());
        int tint = ClientText.tokenColor();

        g.pose().pushPose();
        // Raised to z 280 so the button is drawn over canvas nodes, whose overlays sit at z 250.
        g.pose().translate(0, 0, 280);
        if (affordable) {
            float pulse = (float) (0.4 + 0.3 * Math.sin(System.currentTimeMillis() / 400.0));
            Ui.glow(g, bx, by, bw, bh, tint, pulse);
        }
        Ui.button(g, font, bx, by, bw, bh, Component.empty(), mx, my,
                affordable ? Ui.Style.WARNING : Ui.Style.NEUTRAL);
        Ui.item(g, ClientText.tokenIcon(), bx + 13, by + 10, 14.0f);
        g.drawString(font, label, bx + 24, by + 6, Ui.TEXT, false);
        g.drawString(font, bal, bx + 24 + font.width(label) + 10, by + 6, tint, false);
        g.pose().popPose();

        if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
            tooltip = Component.translatable("velvevo.shop.button_tip", shop.tokenName());
        }
        // The shop screen is given this screen as its parent.
        hits.add(new Hit(bx, by, bw, bh, () -> minecraft.setScreen(new ShopScreen(this))));
    }

    // Knopf zum Zurückfahren in die Mitte, sobald die Ansicht weit abweicht
    // oder keine Quest mehr im Bild liegt.
    private void renderRecenter(GuiGraphics g, @Nullable Chapter c, int mx, int my) {
        // No button for an empty, missing or locked chapter.
        if (c == null || c.quests.isEmpty() || chapterLocked(c)) return;
        double[] v = view(c);
        // Kleine Abweichungen von der Startansicht zählen nicht.
        double[] home = homeView(c);
        // The view counts as moved away once an offset differs from home by more than 60 px or the
        // zoom by more than 0.25.
        boolean away = Math.abs(v[0] - home[0]) > 60 || Math.abs(v[1] - home[1]) > 60
                || Math.abs(v[2] - home[2]) > 0.25;
        // Liegt überhaupt eine Quest im sichtbaren Bereich?
        boolean anyVisible = false;
        for (Quest q : c.quests) {
            float x = sx(v, q.x()), y = sy(v, q.y());
            // A node counts as visible only when its centre lies at least 10 px inside the canvas.
            if (x > cx0 + 10 && x < cx1 - 10 && y > cy0 + 10 && y < cy1 - 10) {
                anyVisible = true;
                break;
            }
        }
        // Hidden while a move back to home is animating.
        if (viewTarget != null) return;

        // Blendet ein und gleitet dabei von unten herein.
        float t = Ui.anim("questbook_recenter", away || !anyVisible);
        if (t < 0.02f) return;

        Component label = Component.translatable("velvevo.book.recenter");
        int bw = font.width(label) + 26;
        int bh = 18;
        // At t = 1 the button sits 8 px above the canvas bottom; smaller t pushes it down by up to
        // 12 px.
        int by = cy1 - 8 - bh + (int) ((1 - t) * 12);
        // Reicht die ausgefahrene Detailspalte bis zum Knopf, rückt er links daneben.
        boolean blocked = detailT > 0.05f && (cy0 + 6 + detailH() + 4) > by;
        // This local shadows the card's right field; it is only the button's right edge.
        int right = blocked ? detailX() - 8 : cx1 - 8;
        int bx = right - bw;

        g.pose().pushPose();
        g.pose().translate(0, 0, 280);
        // Ohne sichtbare Quest pulsiert ein Schein um den Knopf.
        if (!anyVisible) {
            float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 250.0));
            float pa = 0.4f + 0.6f * pulse;
            Ui.glow(g, bx, by, bw, bh, Ui.ACCENT, pa * t);
        }
        Ui.iconButton(g, font, bx, by, bw, bh, Icon.BACK, label, mx, my,
                anyVisible ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY, Ui.ACCENT);
        g.pose().popPose();
        if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
            tooltip = Component.translatable("velvevo.book.recenter_tip");
        }
        // A click starts the smooth move back to this chapter's home view.
        hits.add(new Hit(bx, by, bw, bh, () -> recenter(c)));
    }

    /** Position eines Eintrags im Blatt; eine gerade gezogene Position hat Vorrang. */
    private double px(String id, double field) {
        // A pending entry wins over the quest's stored field, so a dropped entry stays where it
        // was dropped while the server's edit is pending.
        double[] p = pendingPositions.get(id);
        return p != null ? p[0] : field;
    }

    private double py(String id, double field) {
        double[] p = pendingPositions.get(id);
        return p != null ? p[1] : field;
    }

    private float sx(double[] v, double x) {
        // World to screen: canvas centre plus view offset plus world·GRID·zoom. Example: centre
        // 300, offset -150, zoom 1, x = 5 gives 300 - 150 + 150 = 300.
        return (float) ((cx0 + cx1) / 2.0 + v[0] + x * GRID * v[2]);
    }

    private float sy(double[] v, double y) {
        return (float) ((cy0 + cy1) / 2.0 + v[1] + y * GRID * v[2]);
    }

    private double wx(double[] v, double sx) {
        // Inverse of sx. In the example above, (300 - 300 + 150) / 30 returns x = 5.
        return (sx - (cx0 + cx1) / 2.0 - v[0]) / (GRID * v[2]);
    }

    private double wy(double[] v, double sy) {
        return (sy - (cy0 + cy1) / 2.0 - v[1]) / (GRID * v[2]);
    }

    private boolean inCanvas(double mx, double my) {
        // Half-open test: the right and bottom edges belong outside.
        return mx >= cx0 && mx < cx1 && my >= cy0 && my < cy1;
    }

    // Kapitelleiste

    /** Breite der Leiste, nie unter der Zugeklappten. */
    private int railW() {
        // Linear between the closed and open widths: railT 0 gives 30 px, 0.5 gives 83 px, 1 gives
        // 136 px.
        return (int) (RAIL_CLOSED + (RAIL_OPEN - RAIL_CLOSED) * railT);
    }

    /** Liegt der Zeiger über der Leiste, damit kein Klick sie durchdringt. */
    private boolean overRail(double mx, double my) {
        // Uses the same row list and height as renderRail, so the tested area matches the drawn
        // panel.
        int x = cx0 + 6;
        int listHeight = 0;
        for (RailRow r : railRows()) listHeight += rowHeight(r);
        return mx >= x && mx < x + railW() && my >= cy0 + 6 && my < cy0 + 6 + railHeight(listHeight);
    }

    /** The rail panel's height for rows of the given total height. */
    private int railHeight(int listHeight) {
        // Rows plus 28 px for the toggle header and padding, plus 44 px for the chapter buttons in
        // the editor, capped at the canvas height minus 12. Example: five chapter rows give 130 +
        // 28 = 158 px.
        return Math.min(cy1 - 6 - (cy0 + 6), listHeight + 28 + (isEditing() ? 44 : 0));
    }

    /** Linke Kante der Detailspalte, der Weg kommt von rechts außerhalb des Blatts. */
    private int detailX() {
        // At detailT 0 the left edge lies at cx1 + 2, past the canvas edge. At 1 it lies at cx1 -
        // 6 - width, so a 200 px column starts 206 px left of cx1.
        return cx1 - 6 - (int) ((detailW() + 8) * detailT) + 8;
    }

    /** Höhe der Detailspalte, gerade so viel wie für ihren Inhalt, höchstens so hoch wie das Blatt. */
    private int detailH() {
        // Depends on detailContentHeight from the previous renderDetail call, so the height
        // follows content changes one frame late.
        return Math.min((cy1 - cy0) - 12, detailContentHeight + 36);
    }

    private boolean overDetail(double mx, double my) {
        // Below 5 % of the slide, the column is treated as absent and does not block the pointer.
        return detailT > 0.05f && mx >= detailX() && mx < detailX() + detailW()
                && my >= cy0 + 6 && my < cy0 + 6 + detailH();
    }

    private boolean overOverlay(double mx, double my) {
        return overRail(mx, my) || overDetail(mx, my);
    }

    /** Quest unter dem Zeiger, oberste zuerst. */
    @Nullable private Quest questAt(Chapter c, double mx, double my) {
        // Walks the list backwards because later quests are drawn over earlier ones. The half size
        // is NODE·zoom·size/2 + 2, a 28 px square at zoom 1 and size 1. Pending positions are
        // used, so a node being dragged is found where it is shown.
        double[] v = view(c);
        for (int i = c.quests.size() - 1; i >= 0; i--) {
            Quest q = c.quests.get(i);
            float half = NODE * (float) (v[2] * q.size()) / 2 + 2;
            float qx = sx(v, px(q.id(), q.x()));
            float qy = sy(v, py(q.id(), q.y()));
            if (mx >= qx - half && mx < qx + half && my >= qy - half && my < qy + half) return q;
        }
        return null;
    }

    /** Bildschirmrechteck einer Zierde, glatt aus Position, Zoom und Maßstab. */
    private int[] decoBounds(double[] v, Decoration d) {
        // Size per type: images use their width and height, items 16 px, mobs 24×32 px, and text
        // its widest line and ten pixels per line, all times scale (not for images) and zoom.
        // Example: two lines of text at scale 1.5 and zoom 1 are 30 px high.
        float zoom = (float) v[2];
        float cx = sx(v, px(d.id(), d.x()));
        float cy = sy(v, py(d.id(), d.y()));
        int w, h;
        switch (d.type()) {
            case "image" -> {
                w = (int) (d.width() * zoom);
                h = (int) (d.height() * zoom);
            }
            case "item" -> {
                w = h = (int) (16 * d.scale() * zoom);
            }
            case "mob" -> {
                w = (int) (24 * d.scale() * zoom);
                h = (int) (32 * d.scale() * zoom);
            }
            default -> {
                int maxW = 0;
                String[] lines = d.text().split("\n");
                for (String l : lines) maxW = Math.max(maxW, font.width(l));
                w = (int) (Math.max(8, maxW) * d.scale() * zoom);
                h = (int) (lines.length * 10 * d.scale() * zoom);
            }
        }
        // The rectangle is centred on the position, and width and height are at least 4 px so that
        // tiny decorations can still be hit.
        return new int[]{(int) (cx - w / 2f), (int) (cy - h / 2f), Math.max(4, w), Math.max(4, h)};
    }

    /** Oberste Zierde unter dem Zeiger. */
    @Nullable private Decoration decoAt(Chapter c, double mx, double my) {
        // Walks backwards so the decoration drawn last is found first, with 2 px of slack around
        // each rectangle.
        double[] v = view(c);
        for (int i = c.decorations.size() - 1; i >= 0; i--) {
            Decoration d = c.decorations.get(i);
            int[] b = decoBounds(v, d);
            if (mx >= b[0] - 2 && mx < b[0] + b[2] + 2
                    && my >= b[1] - 2 && my < b[1] + b[3] + 2) return d;
        }
        return null;
    }

    /** Den Hintergrund zeichnet render selbst. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Neue Buchfassung: veraltete Verweise aufräumen.
        if (seenBookVersion != ClientQuestData.bookVersion) {
            seenBookVersion = ClientQuestData.bookVersion;
            if (draggingQuest == null && draggingDeco == null) pendingPositions.clear();
            if (openQuest != null && ClientQuestData.book.quest(openQuest) == null) openQuest = null;
            if (linkSource != null && ClientQuestData.book.quest(linkSource) == null) linkSource = null;
        }
        // Outside the editor no selection survives, even for a single frame.
        if (!isEditing()) {
            linkSource = null;
            selectedQuest = null;
            selectedDeco = null;
        }
        // Hits and tooltips are collected again during this frame's drawing.
        hits.clear();
        tooltip = null;
        tooltipLines = null;
        // Auf schmalen Blättern klappt die Leiste zu, solange eine Quest offen ist.
        boolean narrow = cx1 - cx0 < 560;
        railT = Ui.anim("questbook_rail", railOpen && (!narrow || openQuest == null));
        detailT = Ui.anim("questbook_detail", openQuest != null);
        // Kept after openQuest is cleared, so the column still has content while it slides out.
        if (openQuest != null) lastDetail = openQuest;

        g.fill(0, 0, width, height, Ui.withAlpha(Ui.DEEPER, 160));
        Ui.card(g, left, top, right - left, bottom - top);
        // The chapter is resolved once per frame before drawing. The view is animated before the
        // canvas uses it, and the drawing order sets the hit order: canvas, rail, detail,
        // recenter, shop, menu, with later ones on top for clicks.
        Chapter chapter = chapter();
        renderHeader(g, chapter, mx, my);
        animateView(chapter);
        Quest hovered = renderCanvas(g, chapter, mx, my);
        renderRail(g, mx, my);
        Quest detail = lastDetail != null ? ClientQuestData.book.quest(lastDetail) : null;
        if (detail != null && detailT > 0.01f) renderDetail(g, detail, mx, my);
        renderRecenter(g, chapter, mx, my);
        renderShopButton(g, mx, my);
        renderMenu(g, mx, my);

        g.pose().pushPose();
        // Tooltips are lifted to z 600 above every panel and the context menu.
        g.pose().translate(0, 0, 600);
        // The node tooltip is suppressed while the menu is open, while the pointer is over the
        // rail or detail column, and during a quest drag.
        if (menu == null && hovered != null && !overOverlay(mx, my) && draggingQuest == null) {
            List<Component> tip = new ArrayList<>();
            int color = stateColor(ClientQuestData.state(hovered));
            tip.add(Component.literal(hovered.title()).withStyle(s -> s.withColor(color)));
            tip.add(stateText(ClientQuestData.state(hovered)).copy()
                    .withStyle(s -> s.withColor(Ui.TEXT_DIM)));
            if (isEditing()) {
                tip.add(Component.translatable(tool == Tool.LINK ? "velvevo.book.tip_link" : "velvevo.book.tip_edit")
                        .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
            }
            g.renderComponentTooltip(font, tip, mx, my);
        } else if (tooltipLines != null) {
            g.renderComponentTooltip(font, tooltipLines, mx, my);
        } else if (tooltip != null) {
            g.renderTooltip(font, tooltip, mx, my);
        }
        g.pose().popPose();
    }

    // Kopfleiste

    private void renderHeader(GuiGraphics g, @Nullable Chapter chapter, int mx, int my) {
        int y = top + 7;
        // Layout from the left: title, a 70 px progress bar for the whole book, the done/total
        // count, then x moves on for the chapter name.
        int x = left + 9;
        g.drawString(font, title, x, y + 3, Ui.TEXT, false);
        x += font.width(title) + 10;
        QuestBook book = ClientQuestData.book;
        int total = book.questCount();
        int done = 0;
        for (Quest q : book.allQuests()) {
            if (ClientQuestData.progress.isCompleted(q.id())) done++;
        }
        // An empty book shows an empty bar instead of dividing by zero.
        Ui.progressBar(g, x, y + 3, 70, 7, total == 0 ? 0.0 : (double) done / total, Ui.GREEN);
        x += 76;
        String all = done + "/" + total;
        g.drawString(font, all, x, y + 3, Ui.TEXT_DIM, false);
        x += font.width(all) + 12;

        // Knöpfe von rechts nach links.
        int bx = right - 25;
        side(g, bx, y - 3, Icon.CROSS, false, Ui.TEXT_DIM, mx, my, "velvevo.book.side.close", this::onClose);
        bx -= 26;
        side(g, bx, y - 3, Icon.SLIDERS, false, Ui.ACCENT, mx, my, "velvevo.book.side.settings",
                () -> minecraft.setScreen(new SettingsScreen(this)));
        bx -= 22;

        int claimable = claimableCount(book);
        // Claim-all appears outside edit mode and only when something can be claimed. It sends a
        // single claim payload with "*" in place of a reward key.
        if (claimable > 0 && !ClientQuestData.editMode) {
            Component label = Component.translatable("velvevo.book.claim_all", claimable);
            int cw = font.width(label) + 26;
            // The button's right edge is aligned with the right edge of the 20 px slot at bx.
            int cx = bx + 20 - cw;
            float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 260.0));
            Ui.glow(g, cx, y - 3, cw, 20, Ui.GOLD, 0.3f + pulse * 0.5f);
            Ui.iconButton(g, font, cx, y - 3, cw, 20, Icon.STAR, label, mx, my, Ui.Style.WARNING, Ui.GOLD);
            if (mx >= cx && mx < cx + cw && my >= y - 3 && my < y + 17) {
                tooltip = Component.translatable("velvevo.book.claim_all_tip");
            }
            hits.add(new Hit(cx, y - 3, cw, 20,
                    () -> PacketDistributor.sendToServer(new Payloads.ClaimRewards("*"))));
            bx = cx - 26;
        }

        if (canEdit()) {
            // Edit mode is flipped locally at once and also reported to the server. Selections are
            // cleared, and entering edit mode closes the open quest.
            side(g, bx, y - 3, Icon.PENCIL, ClientQuestData.editMode, Ui.GOLD, mx, my, "velvevo.book.side.edit", () -> {
                boolean next = !ClientQuestData.editMode;
                ClientQuestData.editMode = next;
                PacketDistributor.sendToServer(new Payloads.SetEditMode(next));
                selectedQuest = null;
                selectedDeco = null;
                linkSource = null;
                if (next) openQuest = null;
            });
            bx -= 22;
            if (ClientQuestData.editMode) {
                // Speichern leuchtet, solange ungespeicherte Änderungen vorliegen.
                boolean dirty = ClientQuestData.questsDirty || ClientQuestData.recipesDirty;
                Component saveLabel = Component.translatable("velvevo.editor.save");
                int sw = font.width(saveLabel) + 26;
                // Shifted so the wider save button ends where a 20 px side button would have
                // ended.
                bx -= sw - 20;
                int saveX = bx;
                float pulse = dirty ? (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 220.0)) : 0f;
                if (dirty) Ui.glow(g, saveX, y - 3, sw, 20, Ui.GREEN, 0.4f + pulse * 0.6f);
                Ui.iconButton(g, font, saveX, y - 3, sw, 20, Icon.CHECK, saveLabel, mx, my,
                        dirty ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, dirty ? 0xFFB8FFD9 : Ui.TEXT_MUTED);
                if (mx >= saveX && mx < saveX + sw && my >= y - 3 && my < y + 17) {
                    tooltip = Component.translatable(dirty ? "velvevo.editor.save_tip" : "velvevo.editor.nothing_to_save");
                }
                hits.add(new Hit(saveX, y - 3, sw, 20, () -> {
                    // Dirty state is checked again when clicked, because the click handler runs on
                    // a later event.
                    if (ClientQuestData.questsDirty || ClientQuestData.recipesDirty) {
                        PacketDistributor.sendToServer(new Payloads.EditorCommand(Payloads.EditorCommand.SAVE));
                    }
                }));
                bx -= 22;
                side(g, bx, y - 3, Icon.BACK, false, Ui.RED, mx, my, "velvevo.editor.discard_tip", () -> {
                    // Discard does nothing without changes. Otherwise a confirmation screen opens,
                    // and both answers return to this screen.
                    if (!ClientQuestData.questsDirty && !ClientQuestData.recipesDirty) return;
                    minecraft.setScreen(new ConfirmScreen(yes -> {
                        if (yes) PacketDistributor.sendToServer(new Payloads.EditorCommand(Payloads.EditorCommand.DISCARD));
                        minecraft.setScreen(this);
                    }, Component.translatable("velvevo.editor.discard_confirm"),
                            Component.translatable("velvevo.editor.discard_confirm_detail")));
                });
                bx -= 30;
                side(g, bx, y - 3, Icon.GEAR, false, Ui.GOLD, mx, my, "velvevo.book.side.recipes",
                        () -> minecraft.setScreen(new RecipeManagerScreen(this)));
                bx -= 26;
                side(g, bx, y - 3, Icon.LINK, tool == Tool.LINK, Ui.PURPLE, mx, my, "velvevo.book.side.link", () -> {
                    // Switching to LINK makes the current selection the link source.
                    tool = Tool.LINK;
                    linkSource = selectedQuest;
                });
                bx -= 22;
                side(g, bx, y - 3, Icon.MOVE, tool == Tool.SELECT, Ui.ACCENT, mx, my, "velvevo.book.side.select", () -> {
                    tool = Tool.SELECT;
                    linkSource = null;
                });
                bx -= 4;
            }
        }

        // Kapitelname mit Zähler und Belohnung im verbleibenden Platz.
        if (chapter != null) {
            int cTotal = chapter.quests.size();
            int cDone = 0;
            for (Quest q : chapter.quests) {
                if (ClientQuestData.progress.isCompleted(q.id())) cDone++;
            }
            Ui.fill(g, x - 6, y + 2, 1, 10, Ui.FRAME_HI);
            String count = "  " + cDone + "/" + cTotal;
            // Erst nur messen, damit der Name der Belohnung Platz lässt.
            int reward = renderChapterReward(g, chapter, 0, y, mx, my, false);
            // Space left for the name. If it is 20 px or less, the name, count and chapter reward
            // are all left out.
            int avail = bx - x - 8 - font.width(count) - reward;
            if (avail > 20) {
                String name = Ui.ellipsize(font, chapter.title, avail);
                g.drawString(font, name, x, y + 3, Ui.ACCENT, false);
                g.drawString(font, count, x + font.width(name), y + 3, Ui.TEXT_MUTED, false);
                renderChapterReward(g, chapter, x + font.width(name) + font.width(count) + 4, y, mx, my, true);
            }
        }
    }

    /** Zahl der einlösbaren Quests ohne Wahl und der einlösbaren Kapitelbelohnungen. */
    private static int claimableCount(QuestBook book) {
        // Counts quests whose run is done, are unclaimed, have rewards and offer no choice, plus
        // completed chapters with unclaimed rewards. Quests with a choice are left out; they need
        // an option picked in the detail column.
        PlayerProgress progress = ClientQuestData.progress;
        int n = 0;
        for (Quest q : book.allQuests()) {
            if (progress.isRunDone(q.id()) && !progress.isClaimed(q.id()) && !q.hasChoice()
                    && !q.rewards().isEmpty()) n++;
        }
        for (Chapter c : book.chapters) {
            if (!c.rewards.isEmpty() && c.isComplete(progress) && !progress.isClaimed(c.rewardKey())) n++;
        }
        return n;
    }

    private void side(GuiGraphics g, int x, int y, Icon icon, boolean active, int accent, int mx, int my,
                      String tipKey, Runnable action) {
        // Ui.sideButton's true result sets this button's tooltip; the 20×20 hit is added in every
        // case.
        if (Ui.sideButton(g, x, y, icon, active, mx, my, accent)) {
            tooltip = Component.translatable(tipKey);
        }
        hits.add(new Hit(x, y, 20, 20, action));
    }

    // Kapitelleiste

    /** Zugeklappte Kapitelgruppen, überleben das Neuöffnen. */
    private static final Set<String> collapsedGroups = new HashSet<>();
    /** Zuletzt gemerkte Kapitelgruppe. */
    private static String lastGroup = "";

    static String lastGroup() {
        return lastGroup;
    }

    static void rememberGroup(String group) {
        lastGroup = group;
    }

    /** Zeile der Leiste: Gruppenkopf ohne Kapitel oder ein Kapitel mit seinem Index. */
    private record RailRow(@Nullable String group, @Nullable Chapter chapter, int index) {}

    /** Erst Kapitel ohne Gruppe, dann je Gruppe ihr Kopf und, wenn aufgeklappt, ihre Kapitel. */
    private List<RailRow> railRows() {
        // Example: chapters [A, B in g1, C, D in g1] give rows A, C, header g1, B, D; with g1
        // collapsed, A, C and g1. Hidden chapters are left out, and a group whose chapters are all
        // hidden gets no header.
        List<Chapter> chapters = ClientQuestData.book.chapters;
        List<RailRow> rows = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).group.isBlank() && !chapterHidden(chapters.get(i))) {
                rows.add(new RailRow(null, chapters.get(i), i));
            }
        }
        // Keeps groups in the order they first appear and drops repeated names.
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (Chapter c : chapters) {
            if (!c.group.isBlank() && !chapterHidden(c)) groups.add(c.group);
        }
        for (String grp : groups) {
            rows.add(new RailRow(grp, null, -1));
            if (collapsedGroups.contains(grp)) continue;
            for (int i = 0; i < chapters.size(); i++) {
                if (grp.equals(chapters.get(i).group) && !chapterHidden(chapters.get(i))) {
                    rows.add(new RailRow(grp, chapters.get(i), i));
                }
            }
        }
        return rows;
    }

    private static int rowHeight(RailRow r) {
        // Headers are 18 px; chapter rows are 26 px, 24 drawn plus a 2 px gap.
        return r.chapter() == null ? 18 : 26;
    }

    private void renderRail(GuiGraphics g, int mx, int my) {
        int x = cx0 + 6;
        int y0 = cy0 + 6;
        int w = railW();
        List<RailRow> rows = railRows();
        int listHeight = 0;
        for (RailRow r : rows) listHeight += rowHeight(r);
        int h = railHeight(listHeight);

        g.pose().pushPose();
        g.pose().translate(0, 0, 280);
        Ui.glow(g, x, y0, w, h, 0, 2.0f);
        Ui.fill(g, x, y0, w, h, glass());
        Ui.fill(g, x, y0, w, 1, Ui.FRAME_HI);
        Ui.fill(g, x, y0, 1, h, Ui.FRAME_HI);
        Ui.fill(g, x, y0 + h - 1, w, 1, Ui.OUTLINE);
        Ui.fill(g, x + w - 1, y0, 1, h, Ui.OUTLINE);
        // Added before the row and button hits, so those win and every other click on the panel
        // stops here.
        hits.add(new Hit(x, y0, w, h, () -> {}));   // nichts hindurchlassen

        // Kopf zum Auf- und Zuklappen
        Icon toggle = railT > 0.5f ? Icon.BACK : Icon.ARROW_RIGHT;
        boolean th = mx >= x + 2 && mx < x + w - 2 && my >= y0 + 2 && my < y0 + 20;
        if (th) Ui.fill(g, x + 2, y0 + 2, w - 4, 18, Ui.ROW_HOVER);
        toggle.draw(g, x + 12, y0 + 8, 1, th ? Ui.TEXT : Ui.TEXT_DIM);
        if (railT > 0.6f) {
            g.drawString(font, Component.translatable("velvevo.book.chapters"), x + 24, y0 + 7, Ui.TEXT_DIM, false);
        }
        // A click on the header toggles railOpen. When the rail is open by choice but squeezed
        // shut by an open quest on a narrow canvas, the click closes the quest instead, which lets
        // the rail widen again.
        hits.add(new Hit(x + 2, y0 + 2, w - 4, 18, () -> {
            // Ist die Leiste nur wegen der offenen Quest zu, schließt der Klick die Quest.
            if (railOpen && railT < 0.5f && openQuest != null) openQuest = null;
            else railOpen = !railOpen;
        }));

        int listTop = y0 + 22;
        // In the editor, 46 px at the bottom are kept for the chapter buttons.
        int listBottom = y0 + h - (isEditing() ? 46 : 4);
        // Scroll range is zero up to the list's overflow: a 300 px list in 200 px of space scrolls
        // from 0 to 100.
        railScroll = Mth.clamp(railScroll, 0, Math.max(0, listHeight - (listBottom - listTop)));
        // Rows are clipped to the list area so scrolled rows do not paint over the header or
        // buttons.
        g.enableScissor(x + 1, listTop, x + w - 1, listBottom);
        int y = listTop - railScroll;
        PlayerProgress progress = ClientQuestData.progress;
        boolean wide = railT > 0.5f;
        // Text alpha is 0 while railT ≤ 0.5 and rises to 255 at 1; railT 0.75 gives 127.
        int textAlpha = (int) (255 * Math.min(1f, Math.max(0f, (railT - 0.5f) * 2f)));
        for (RailRow row : rows) {
            int rh = rowHeight(row);
            // Hover is tested only within the part of a row inside the list area, so a row
            // scrolled half out does not react outside it.
            boolean visible = y + rh > listTop && y < listBottom;
            boolean hover = visible && mx >= x + 2 && mx < x + w - 2
                    && my >= Math.max(y, listTop) && my < Math.min(y + rh, listBottom);
            if (row.chapter() == null) {
                // Gruppenkopf
                String grp = row.group();
                boolean collapsed = collapsedGroups.contains(grp);
                if (hover) Ui.fill(g, x + 2, y, w - 4, rh, Ui.withAlpha(Ui.ROW_HOVER, 192));
                Ui.fill(g, x + 4, y + rh - 2, w - 8, 1, Ui.withAlpha(Ui.PURPLE, 96));
                (collapsed ? Icon.ARROW_RIGHT : Icon.CHEVRON_DOWN).draw(g, x + 9, y + 6, 1, Ui.PURPLE);
                if (wide) {
                    int count = 0;
                    for (Chapter c : ClientQuestData.book.chapters) {
                        if (grp.equals(c.group) && !chapterHidden(c)) count++;
                    }
                    String label = Ui.ellipsize(font, grp.toUpperCase(Locale.ROOT), w - 44);
                    g.drawString(font, label, x + 20, y + 5, Ui.withAlpha(0xD9C8FF, textAlpha), false);
                    String cs = String.valueOf(count);
                    g.drawString(font, cs, x + w - 8 - font.width(cs), y + 5,
                            Ui.withAlpha(Ui.TEXT_MUTED, textAlpha), false);
                } else if (hover) {
                    tooltip = Component.literal(grp);
                }
                if (visible) {
                    hits.add(new Hit(x + 2, Math.max(y, listTop), w - 4, Math.min(rh, listBottom - y), () -> {
                        // remove returns false when the group was expanded; it is then added,
                        // which collapses it.
                        if (!collapsedGroups.remove(grp)) collapsedGroups.add(grp);
                    }));
                }
            } else {
                Chapter c = row.chapter();
                // Grouped chapters are indented 6 px, but only in the wide rail.
                int indent = row.group() != null && wide ? 6 : 0;
                boolean selected = row.index() == chapterIndex;
                if (selected) {
                    Ui.fill(g, x + 2, y, w - 4, 24, Ui.withAlpha(Ui.ROW_SELECTED, 160));
                    Ui.fill(g, x + 2, y + 4, 2, 16, Ui.ACCENT);
                } else if (hover) {
                    Ui.fill(g, x + 2, y, w - 4, 24, Ui.withAlpha(Ui.ROW_HOVER, 192));
                }
                Ui.item(g, c.displayIcon(), x + 15 + indent, y + 12, 14.0f);
                boolean locked = chapterLocked(c);
                if (locked) {
                    Ui.fill(g, x + 8 + indent, y + 5, 14, 14, 0x90000000);
                    Icon.LOCK.draw(g, x + 12 + indent, y + 8, 1, Ui.GOLD);
                    // Hover listet die Bedingungen, erfüllte grün.
                    if (hover) {
                        List<Component> lines = new ArrayList<>();
                        lines.add(Component.literal(c.title));
                        lines.add(Component.translatable("velvevo.chapter.locked_title")
                                .withStyle(s -> s.withColor(Ui.GOLD)));
                        for (String req : c.requires) {
                            lines.add(Component.literal("• ").append(ChapterEditScreen.describeRequirement(req))
                                    .withStyle(s -> s.withColor(c.requirementMet(req, ClientQuestData.book, progress)
                                            ? Ui.GREEN : Ui.TEXT_DIM)));
                        }
                        tooltipLines = lines;
                    }
                }
                int total = c.quests.size();
                int done = 0;
                boolean claimable = false;
                // A gold dot is due if any quest's run is done but unclaimed; the chapter reward
                // is checked below.
                for (Quest q : c.quests) {
                    if (progress.isCompleted(q.id())) done++;
                    if (progress.isRunDone(q.id()) && !progress.isClaimed(q.id())) claimable = true;
                }
                if (wide) {
                    g.drawString(font, Ui.ellipsize(font, c.title, w - 38 - indent), x + 27 + indent, y + 4,
                            Ui.withAlpha(locked ? Ui.TEXT_MUTED : selected ? Ui.TEXT : Ui.TEXT_DIM, textAlpha), false);
                    Ui.progressBar(g, x + 27 + indent, y + 15, w - 36 - indent, 4,
                            total == 0 ? 0.0 : (double) done / total,
                            done == total && total > 0 ? Ui.GREEN : Ui.ACCENT);
                } else if (hover) {
                    tooltip = Component.literal(c.title + "  " + done + "/" + total);
                }
                if (c.isComplete(progress) && !c.rewards.isEmpty() && !progress.isClaimed(c.rewardKey())) {
                    claimable = true;
                }
                // Goldener Punkt: hier wartet etwas zum Einlösen.
                if (claimable) Ui.round(g, x + (wide ? w - 9 : 22), y + 3, 5, 5, 2, Ui.GOLD);
                int index = row.index();
                if (visible) {
                    // Choosing a chapter closes the open quest and drops editor selections, which
                    // belong to the previous chapter.
                    hits.add(new Hit(x + 2, Math.max(y, listTop), w - 4, Math.min(24, listBottom - y), () -> {
                        chapterIndex = index;
                        openQuest = null;
                        selectedQuest = null;
                        selectedDeco = null;
                        linkSource = null;
                    }));
                }
            }
            y += rh;
        }
        g.disableScissor();

        // Kapitel anlegen und bearbeiten
        if (isEditing()) {
            // The chapter buttons occupy the 44 px reserved at the bottom of the panel.
            int by = y0 + h - 44;
            Ui.fill(g, x + 4, by - 2, w - 8, 1, Ui.FRAME_HI);
            railButton(g, x, by, w, Icon.PLUS, "velvevo.book.side.chapter", mx, my,
                    () -> minecraft.setScreen(new ChapterEditScreen(this, null)));
            // The chapter is looked up again when clicked, so the dialog gets the chapter selected
            // at that time.
            if (chapter() != null) {
                railButton(g, x, by + 21, w, Icon.PENCIL, "velvevo.book.side.edit_chapter", mx, my,
                        () -> minecraft.setScreen(new ChapterEditScreen(this, chapter())));
            }
        }
        g.pose().popPose();
    }

    private void railButton(GuiGraphics g, int x, int y, int w, Icon icon, String key, int mx, int my,
                            Runnable action) {
        // Each rail button is a 19 px row. Its label shows only when the rail is more than 60 %
        // open; otherwise hovering shows it as a tooltip.
        boolean hover = mx >= x + 2 && mx < x + w - 2 && my >= y && my < y + 19;
        if (hover) Ui.fill(g, x + 2, y, w - 4, 19, Ui.ROW_HOVER);
        icon.draw(g, x + 12, y + 6, 1, hover ? Ui.ACCENT : Ui.TEXT_DIM);
        if (railT > 0.6f) {
            g.drawString(font, Component.translatable(key), x + 24, y + 6, hover ? Ui.TEXT : Ui.TEXT_DIM, false);
        } else if (hover) {
            tooltip = Component.translatable(key);
        }
        hits.add(new Hit(x + 2, y, w - 4, 19, action));
    }

    // Blatt

    /** Zeichnet das Blatt des Kapitels und liefert die Quest unter dem Zeiger. */
    @Nullable private Quest renderCanvas(GuiGraphics g, @Nullable Chapter chapter, int mx, int my) {
        // Without a chapter, a neutral view at zoom 1 is used for the starfield.
        double[] v = chapter != null ? view(chapter) : new double[]{0, 0, 1.0};
        double zoom = v[2];
        g.enableScissor(cx0, cy0, cx1, cy1);
        // The starfield receives the view offsets, so the background moves with panning.
        Starfield.render(g, cx0, cy0, cx1, cy1, v[0], v[1], 1.0f);

        if (chapter == null) {
            Icon.STAR.draw(g, (cx0 + cx1) / 2 - 7, (cy0 + cy1) / 2 - 30, 2, Ui.withAlpha(0xFFFFFF, 120));
            // Operators see a different empty-book message from players.
            Component msg = Component.translatable(canEdit() ? "velvevo.book.empty_op" : "velvevo.book.empty");
            g.drawCenteredString(font, msg, (cx0 + cx1) / 2, (cy0 + cy1) / 2, Ui.TEXT_DIM);
            g.disableScissor();
            return null;
        }

        // Gesperrtes Kapitel: nur eine Karte mit den Bedingungen.
        if (chapterLocked(chapter)) {
            // A 230 px card, 46 px plus 13 px per requirement high. It replaces the canvas
            // content, and the method returns no hovered quest.
            int w = 230;
            int cx = (cx0 + cx1) / 2;
            List<String> reqs = chapter.requires;
            int h = 46 + reqs.size() * 13;
            int x = cx - w / 2;
            int y = (cy0 + cy1) / 2 - h / 2;
            Ui.card(g, x, y, w, h);
            Icon.LOCK.draw(g, x + 10, y + 10, 1, Ui.GOLD);
            g.drawString(font, Component.translatable("velvevo.chapter.locked_title"), x + 22, y + 10, Ui.GOLD, false);
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.chapter.locked_need").getString(),
                    w - 20), x + 10, y + 26, Ui.TEXT_DIM, false);
            int ly = y + 40;
            PlayerProgress progress = ClientQuestData.progress;
            for (String req : reqs) {
                boolean done = chapter.requirementMet(req, ClientQuestData.book, progress);
                (done ? Icon.CHECK : Icon.CROSS).draw(g, x + 12, ly + 1, 1, done ? Ui.GREEN : Ui.RED);
                g.drawString(font, Ui.ellipsize(font, ChapterEditScreen.describeRequirement(req).getString(), w - 34),
                        x + 24, ly, done ? Ui.GREEN : Ui.TEXT, false);
                ly += 13;
            }
            g.disableScissor();
            return null;
        }

        // Im Editor ein Punktraster auf halben Rasterstufen, sofern es nicht zu dicht wird.
        if (isEditing() && GRID * zoom >= 9) {
            double step = GRID * zoom / 2.0;
            // The canvas's left edge in world units is rounded down to a half unit and converted
            // back. Example: a world x of -3.7 gives floor(-7.4) / 2 = -4.0, just off-screen, so
            // the dots line up with snap positions.
            double startX = sx(v, Math.floor(wx(v, cx0) * 2) / 2.0);
            double startY = sy(v, Math.floor(wy(v, cy0) * 2) / 2.0);
            for (double x = startX; x < cx1; x += step) {
                for (double y = startY; y < cy1; y += step) {
                    g.fill((int) x, (int) y, (int) x + 1, (int) y + 1, Ui.withAlpha(Ui.TEXT_DIM, 48));
                }
            }
        }

        // Decorations are drawn before edges and nodes so they sit underneath them.
        for (Decoration d : chapter.decorations) renderDecoration(g, v, d, mx, my);

        // Abhängigkeiten innerhalb des Kapitels
        PlayerProgress progress = ClientQuestData.progress;
        float nodeHalf = NODE * (float) zoom / 2;
        for (Quest q : chapter.quests) {
            for (String depId : q.dependencies()) {
                Quest dep = ClientQuestData.book.quest(depId);
                // Only edges inside this chapter are drawn; dependencies on quests in other
                // chapters or on unknown ids are skipped.
                if (dep == null || ClientQuestData.book.chapterOf(depId) != chapter) continue;
                boolean done = progress.isCompleted(depId);
                boolean highlight = isEditing() && (q.id().equals(selectedQuest)
                        || depId.equals(selectedQuest) || depId.equals(linkSource));
                int color = highlight ? Ui.PURPLE : done ? Ui.ACCENT : Ui.LOCKED;
                // Drawn from the dependency to the dependent quest, so the arrow points at the
                // quest that needs it. The gap is half the larger node plus 4 px, so the line
                // starts and ends at the node edges.
                constellation(g, sx(v, px(dep.id(), dep.x())), sy(v, py(dep.id(), dep.y())),
                        sx(v, px(q.id(), q.x())), sy(v, py(q.id(), q.y())),
                        nodeHalf * (float) Math.max(q.size(), dep.size()) + 4, (float) Math.max(1.2, 1.6 * zoom),
                        color, done || highlight);
            }
        }

        // Verknüpfen: Linie von der Quelle zum Zeiger
        if (isEditing() && tool == Tool.LINK && linkSource != null) {
            // The preview line uses a gap of 0, so it reaches the pointer; it is drawn only while
            // the source is in this chapter and the pointer is on the canvas.
            Quest src = ClientQuestData.book.quest(linkSource);
            if (src != null && ClientQuestData.book.chapterOf(linkSource) == chapter && inCanvas(mx, my)) {
                constellation(g, sx(v, px(src.id(), src.x())), sy(v, py(src.id(), src.y())), mx, my,
                        0, 1.6f, Ui.PURPLE, true);
            }
        }

        // Knoten
        boolean mouseUsable = inCanvas(mx, my) && !overOverlay(mx, my) && menu == null;
        Quest hovered = null;
        long time = System.currentTimeMillis();
        for (Quest q : chapter.quests) {
            float cx = sx(v, px(q.id(), q.x()));
            float cy = sy(v, py(q.id(), q.y()));
            // Node size scales with zoom and quest size but never goes below 10 px.
            int base = Math.max(10, (int) (NODE * zoom * q.size()));
            int hx = Math.round(cx - base / 2f);
            int hy = Math.round(cy - base / 2f);
            // Nodes more than 20 px outside the canvas are skipped; they get no hover and no
            // tooltip.
            if (hx > cx1 + 20 || hy > cy1 + 20 || hx + base < cx0 - 20 || hy + base < cy0 - 20) continue;

            ClientQuestData.State state = ClientQuestData.state(q);
            boolean hover = mouseUsable && mx >= hx - 2 && mx < hx + base + 2 && my >= hy - 2 && my < hy + base + 2;
            if (hover) hovered = q;
            // Each quest has its own animation key, and hovering grows the node by up to 12 %.
            float ht = Ui.anim("node" + q.id(), hover);
            int size = Math.round(base * (1 + 0.12f * ht));
            int x = Math.round(cx - size / 2f);
            int y = Math.round(cy - size / 2f);
            int color = stateColor(state);
            // The phase is offset by the id's hash so nodes do not pulse in step.
            float pulse = (float) (0.5 + 0.5 * Math.sin(time / 300.0 + q.id().hashCode()));
            float glow = switch (state) {
                case LOCKED -> 0.15f;
                case AVAILABLE -> 0.6f + 0.25f * pulse;
                case CLAIMABLE -> 0.9f + 0.6f * pulse;
                case DONE -> 0.45f;
            };
            Ui.glow(g, x, y, size, size, color, glow + ht * 0.6f);
            boolean selected = isEditing() && (q.id().equals(selectedQuest) || q.id().equals(linkSource));
            if (selected) Ui.fill(g, x - 3, y - 3, size + 6, size + 6, tool == Tool.LINK ? Ui.PURPLE : 0xFFFFFFFF);
            // The accent frame of the open quest is drawn after the selection frame and covers it.
            if (q.id().equals(openQuest)) Ui.fill(g, x - 3, y - 3, size + 6, size + 6, Ui.ACCENT);
            Ui.fill(g, x - 1, y - 1, size + 2, size + 2, Ui.OUTLINE);
            Ui.fill(g, x, y, size, size, Ui.brighten(color, 0.15f * ht));
            Ui.fill(g, x + 2, y + 2, size - 4, size - 4, Ui.blend(Ui.DEEP, Ui.ROW_HOVER, ht));
            Ui.fill(g, x + 2, y + 2, size - 4, 1, 0x30FFFFFF);
            Ui.item(g, q.displayIcon(), cx, cy, size * 0.62f);

            g.pose().pushPose();
            // Lock, badges and titles are raised to z 250 over the item icons.
            g.pose().translate(0, 0, 250);
            if (state == ClientQuestData.State.LOCKED) {
                Ui.fill(g, x + 2, y + 2, size - 4, size - 4, Ui.withAlpha(Ui.DEEPER, 176));
                // Uhr, wenn die Quest noch auf ihre Freischaltzeit wartet.
                boolean waitingForTime = !q.unlock().reached(ClientQuestData.timeContext());
                if (size >= 16) {
                    (waitingForTime ? Icon.CLOCK : Icon.LOCK).drawOutlined(g, (int) cx - 3, (int) cy - 3,
                            waitingForTime ? Ui.GOLD : Ui.TEXT_DIM);
                }
            }
            // Corner badges need at least 14 px of node.
            if (state == ClientQuestData.State.DONE && size >= 14) {
                Ui.fill(g, x + size - 7, y - 3, 10, 10, Ui.OUTLINE);
                Ui.fill(g, x + size - 6, y - 2, 8, 8, Ui.GREEN);
                Icon.CHECK.draw(g, x + size - 6, y - 1, 1, 0xFF06301C);
            } else if (state == ClientQuestData.State.CLAIMABLE && size >= 14) {
                Ui.fill(g, x + size - 7, y - 3, 10, 10, Ui.OUTLINE);
                Ui.fill(g, x + size - 6, y - 2, 8, 8, Ui.GOLD);
                g.drawString(font, "!", x + size - 3, y - 2, 0xFF3A2A00, false);
            }
            // The pin badge marks tracked quests that are not done.
            if (state != ClientQuestData.State.DONE && size >= 14 && QuestTracker.isTracked(q.id())) {
                Ui.fill(g, x - 3, y - 3, 10, 10, Ui.OUTLINE);
                Ui.fill(g, x - 2, y - 2, 8, 8, Ui.ACCENT);
                Icon.PIN.draw(g, x - 2, y - 2, 1, 0xFF0A1420);
            }
            // Titel unter dem Knoten erst ab genügend Zoom.
            if (zoom >= 0.85 && !q.title().isEmpty()) {
                String t = Ui.ellipsize(font, q.title(), (int) (GRID * zoom * 3.2));
                g.pose().pushPose();
                g.pose().translate(cx, y + size + 5, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.drawString(font, t, -font.width(t) / 2, 0,
                        state == ClientQuestData.State.LOCKED ? Ui.TEXT_MUTED : Ui.TEXT, true);
                g.pose().popPose();
            }
            g.pose().popPose();
        }

        // Editorhinweis unten mittig
        if (isEditing()) {
            Component hint = Component.translatable(tool == Tool.LINK
                    ? (linkSource == null ? "velvevo.book.hint_link_start" : "velvevo.book.hint_link_target")
                    : "velvevo.book.edit_hint");
            g.pose().pushPose();
            g.pose().translate(0, 0, 260);
            // The hint is at most 40 px narrower than the canvas and is cut with an ellipsis to
            // fit.
            int hw = Math.min(font.width(hint) + 22, cx1 - cx0 - 40);
            int hx = (cx0 + cx1) / 2 - hw / 2;
            Ui.fill(g, hx, cy1 - 20, hw, 15, glass());
            Ui.fill(g, hx, cy1 - 20, hw, 1, tool == Tool.LINK ? Ui.PURPLE : Ui.GOLD);
            (tool == Tool.LINK ? Icon.LINK : Icon.PENCIL).draw(g, hx + 6, cy1 - 16, 1,
                    tool == Tool.LINK ? Ui.PURPLE : Ui.GOLD);
            g.drawString(font, Ui.ellipsize(font, hint.getString(), hw - 22), hx + 16, cy1 - 16,
                    tool == Tool.LINK ? 0xFFD9C8FF : 0xFFFFE6A8, false);
            g.pose().popPose();
        }

        // Zoom as a rounded percentage, so 1.15 shows as 115%.
        String z = Math.round(zoom * 100) + "%";
        g.drawString(font, z, cx1 - 8 - font.width(z), cy1 - 12, Ui.TEXT_MUTED, false);
        g.disableScissor();
        return hovered;
    }

    /** Zeichnet eine Zierde unter den Quests, im Editor mit Rahmen bei Auswahl oder Hover. */
    private void renderDecoration(GuiGraphics g, double[] v, Decoration d, int mx, int my) {
        int[] b = decoBounds(v, d);
        float zoom = (float) v[2];
        switch (d.type()) {
            case "image" -> {
                // A path that does not parse is skipped. Otherwise the whole texture of the
                // declared width and height is scaled into the bounds with blending on.
                ResourceLocation tex = ResourceLocation.tryParse(d.image());
                if (tex != null) {
                    RenderSystem.enableBlend();
                    g.blit(tex, b[0], b[1], b[2], b[3], 0f, 0f, d.width(), d.height(), d.width(), d.height());
                    RenderSystem.disableBlend();
                }
            }
            // Items are scaled to the width of the bounds.
            case "item" -> Ui.item(g, d.item(), b[0] + b[2] / 2f, b[1] + b[3] / 2f, b[2]);
            case "mob" -> {
                // Mob decorations keep the entity id in the image field and the behaviour name in
                // the text field.
                ResourceLocation mob = ResourceLocation.tryParse(d.image());
                if (mob != null) {
                    float cxm = b[0] + b[2] / 2f;
                    float cym = b[1] + b[3] / 2f;
                    EntityIcon.render(g, mob, Math.round(cxm), Math.round(cym + mobBob(d, b[3])), b[3],
                            mobSpin(d, cxm, mx));
                }
            }
            default -> {
                // Text is scaled around the top centre of the bounds. OR-ing 0xFF000000 makes the
                // stored RGB colour fully opaque.
                float s = d.scale() * zoom;
                String[] lines = d.text().split("\n");
                g.pose().pushPose();
                g.pose().translate(b[0] + b[2] / 2f, b[1], 0);
                g.pose().scale(s, s, 1f);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(font, lines[i], -font.width(lines[i]) / 2, i * 10, 0xFF000000 | d.color(), true);
                }
                g.pose().popPose();
            }
        }
        if (isEditing()) {
            boolean sel = d.id().equals(selectedDeco);
            // No hover frame while the context menu is open.
            boolean hover = mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3] && menu == null;
            if (sel || hover) {
                int c = sel ? 0xFFFFFFFF : Ui.withAlpha(Ui.TEXT_DIM, 128);
                Ui.fill(g, b[0] - 2, b[1] - 2, b[2] + 4, 1, c);
                Ui.fill(g, b[0] - 2, b[1] + b[3] + 1, b[2] + 4, 1, c);
                Ui.fill(g, b[0] - 2, b[1] - 2, 1, b[3] + 4, c);
                Ui.fill(g, b[0] + b[2] + 1, b[1] - 2, 1, b[3] + 4, c);
            }
        }
    }

    /** Blickwinkel eines Wesens: dreht sich, schaut zum Zeiger, steht still oder pendelt. */
    static float mobSpin(Decoration d, float cx, int mx) {
        // The behaviour is chosen by the text field. t is 0 with UI animations off, so spin and
        // sway stand still at 0°. spin turns 1° per 20 ms, a full turn in 7.2 s; look turns 0.6°
        // per pixel of pointer offset, within ±70°; still uses the width field as its angle;
        // anything else swings ±35°.
        long t = ClientSettings.uiAnimations ? System.currentTimeMillis() : 0L;
        return switch (d.text()) {
            case "spin" -> t / 20 % 360;
            case "look" -> Mth.clamp((mx - cx) * 0.6f, -70, 70);
            case "still" -> d.width();   // feste Blickrichtung
            default -> (float) Math.sin(t / 900.0) * 35f; // sway
        };
    }

    /** Vertikales Wippen, nur bei "sway" und nur, solange Animationen laufen. */
    static float mobBob(Decoration d, int h) {
        // Bobs by 2 % of the height, so a 40 px mob moves ±0.8 px with a period of about 3.1 s.
        if (!"sway".equals(d.text()) || !ClientSettings.uiAnimations) return 0f;
        return (float) Math.sin(System.currentTimeMillis() / 500.0) * h * 0.02f;
    }

    // Kapitelbelohnung

    /**
     * Zeichnet die Kapitelbelohnung in die Kopfleiste hinter den Zähler:
     * abgeschlossen, einlösbar als pulsierender Knopf, sonst eine Vorschau der
     * Belohnungen. Mit draw=false wird nur gemessen. Liefert die verbrauchte
     * Breite, damit der Name weicht statt zu überdecken.
     */
    private int renderChapterReward(GuiGraphics g, @Nullable Chapter chapter, int x, int y, int mx, int my, boolean draw) {
        // Locked chapters show nothing in the header, in measuring calls as well.
        if (chapter == null || chapterLocked(chapter)) return 0;
        PlayerProgress progress = ClientQuestData.progress;
        boolean complete = chapter.isComplete(progress);
        boolean claimable = complete && !chapter.rewards.isEmpty()
                && !progress.isClaimed(chapter.rewardKey());
        // Unvollständig und ohne Belohnung: nichts zu zeigen.
        if (!complete && chapter.rewards.isEmpty()) return 0;

        int cx = x + 12;
        if (draw) Ui.fill(g, x + 5, y + 2, 1, 10, Ui.FRAME_HI);  // Trennstrich

        if (complete && !claimable) {
            Component done = Component.translatable("velvevo.chapter.completed");
            if (draw) {
                Icon.CHECK.draw(g, cx, y + 4, 1, Ui.GREEN);
                g.drawString(font, done, cx + 10, y + 3, Ui.GREEN, false);
            }
            // Width: 12 px offset, 10 px for the check icon, then the text.
            return (cx - x) + 10 + font.width(done);
        }

        if (claimable) {
            Component claim = Component.translatable("velvevo.chapter.claim_short");
            int bw = font.width(claim) + 26;
            if (draw) {
                float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 300.0));
                Ui.glow(g, cx, y - 1, bw, 16, Ui.GOLD, 0.4f + pulse * 0.6f);
                Ui.iconButton(g, font, cx, y - 1, bw, 16, Icon.STAR, claim, mx, my,
                        Ui.Style.WARNING, Ui.GOLD);
                hits.add(new Hit(cx, y - 1, bw, 16, () ->
                        PacketDistributor.sendToServer(new Payloads.ClaimRewards(chapter.rewardKey()))));
                if (mx >= cx && mx < cx + bw && my >= y - 1 && my < y + 15) rewardListTooltip(chapter, true);
            }
            return (cx - x) + bw;
        }

        // Vorschau: Label plus ein Symbol je Belohnung, höchstens vier, der Rest als +N.
        Component label = Component.translatable("velvevo.chapter.reward_label");
        // At most four icons are shown, 19 px each, plus 14 px for a "+N" remainder: six rewards
        // show four icons and "+2".
        int icons = Math.min(chapter.rewards.size(), 4);
        int w = 10 + font.width(label) + 4 + icons * 19
                + (chapter.rewards.size() > icons ? 14 : 0);
        if (draw) {
            Icon.STAR.draw(g, cx, y + 3, 1, Ui.GOLD);
            g.drawString(font, label, cx + 10, y + 3, Ui.TEXT_DIM, false);
            int ix = cx + 10 + font.width(label) + 4;
            for (int i = 0; i < icons; i++) {
                Ui.slot(g, ix, y - 2);
                g.renderItem(ClientText.rewardIcon(chapter.rewards.get(i)), ix + 1, y - 1);
                ix += 19;
            }
            if (chapter.rewards.size() > icons) {
                g.drawString(font, "+" + (chapter.rewards.size() - icons), ix + 1, y + 3, Ui.TEXT_MUTED, false);
            }
            if (mx >= cx && mx < cx + w && my >= y - 2 && my < y + 16) rewardListTooltip(chapter, false);
        }
        return (cx - x) + w;
    }

    /** Tooltip des Belohnungsbereichs: alles, was es zu gewinnen gibt, plus der Weg dahin. */
    private void rewardListTooltip(Chapter chapter, boolean claimable) {
        // A gold heading, one bullet per reward, then either the claim hint or the done/total
        // quest count toward the reward.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(claimable ? "velvevo.chapter.complete" : "velvevo.chapter.reward_preview")
                .withStyle(s -> s.withColor(Ui.GOLD)));
        for (Reward r : chapter.rewards) {
            lines.add(Component.literal("• ").append(ClientText.reward(r))
                    .withStyle(s -> s.withColor(Ui.TEXT)));
        }
        if (claimable) {
            lines.add(Component.translatable("velvevo.chapter.claim_tip")
                    .withStyle(s -> s.withColor(Ui.TEXT_DIM)));
        } else {
            int total = chapter.quests.size();
            int done = 0;
            for (Quest q : chapter.quests) {
                if (ClientQuestData.progress.isCompleted(q.id())) done++;
            }
            lines.add(Component.translatable("velvevo.chapter.reward_progress", done, total)
                    .withStyle(s -> s.withColor(Ui.TEXT_DIM)));
        }
        tooltipLines = lines;
    }

    /** Tooltip für eine Belohnungszelle der Detailspalte, Treasures mit Wahrscheinlichkeiten. */
    private void rewardTooltip(Reward reward) {
        // Treasure entries are listed with their chance in Locale.ROOT format "%5.1f%%", so 12.5
        // shows as " 12.5%" with a point as decimal separator.
        List<Component> lines = new ArrayList<>();
        lines.add(ClientText.reward(reward).copy().withStyle(s -> s.withColor(Ui.GOLD)));
        if (reward instanceof TreasureReward tr) {
            Treasure t = ClientQuestData.book.treasure(tr.treasure());
            if (t != null) {
                for (Treasure.Entry e : t.entries()) {
                    lines.add(Component.literal(String.format(Locale.ROOT, "%5.1f%%  ", t.percent(e)))
                            .withStyle(s -> s.withColor(Ui.TEXT_DIM))
                            .append(Component.literal(e.item().getCount() + "× ").withStyle(s -> s.withColor(Ui.TEXT)))
                            .append(e.item().getHoverName()));
                }
            }
        }
        tooltipLines = lines;
    }

    /**
     * Linie mit Pfeil vom Anfang zum Ende, gekürzt um den halben Knoten an
     * beiden Enden. Ohne den Pfeil bliebe unklar, wer Voraussetzung der
     * anderen ist.
     */
    private static void constellation(GuiGraphics g, float x1, float y1, float x2, float y2,
                                      float gap, float width, int color, boolean glow) {
        // Lines shorter than both gaps plus 6 px are skipped. A positive length is also what makes
        // the division below valid.
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < gap * 2 + 6) return;   // zu kurz zum Zeichnen
        // The unit direction is used to trim both ends and to build the arrow head.
        float ux = dx / len, uy = dy / len;
        float sx = x1 + ux * gap, sy = y1 + uy * gap;      // Beginn ab Knotenrand
        float ex = x2 - ux * gap, ey = y2 - uy * gap;      // Spitze am Knotenrand
        // The head is three times the line width long, but at least 4.5 px.
        float head = Math.max(4.5f, width * 3);            // Pfeillänge

        // Sanfter Schein unter dem Strich.
        Ui.line(g, sx, sy, ex, ey, width * 4, Ui.withAlpha(color, glow ? 45 : 25));
        // Der Strich endet dort, wo der Pfeil beginnt.
        Ui.line(g, sx, sy, ex - ux * head * 0.7f, ey - uy * head * 0.7f,
                width, Ui.withAlpha(color, glow ? 230 : 160));

        // Pfeilspitze, ein massives Dreieck mit schmalem Fuß.
        float bx = ex - ux * head, by = ey - uy * head;        // Mitte des Dreieckfußes
        // The perpendicular (-uy, ux) at 0.55 of the head length gives the half width of the
        // head's base.
        float px = -uy * head * 0.55f, py = ux * head * 0.55f; // quer halben Fußes
        Ui.triangle(g, ex, ey,
                bx + px, by + py,
                bx - px, by - py,
                Ui.withAlpha(color, glow ? 255 : 180));
    }

    // Detailspalte

    private void renderDetail(GuiGraphics g, Quest quest, int mx, int my) {
        // Geometry comes from the slide fraction and from the content height measured on the
        // previous frame.
        int x0 = detailX(), y0 = cy0 + 6, w0 = detailW(), h0 = detailH();
        int y1 = y0 + h0;
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        Ui.glow(g, x0, y0, w0, h0, 0, 2.5f);
        Ui.fill(g, x0, y0, w0, h0, glass());
        Ui.fill(g, x0, y0, w0, 1, Ui.FRAME_HI);
        Ui.fill(g, x0, y0, 1, h0, Ui.FRAME_HI);
        Ui.fill(g, x0, y1 - 1, w0, 1, Ui.OUTLINE);
        Ui.fill(g, x0 + w0 - 1, y0, 1, h0, Ui.OUTLINE);
        // Added before the inner buttons, so those win and the rest of the panel swallows clicks.
        hits.add(new Hit(x0, y0, w0, h0, () -> {}));   // nichts hindurchlassen

        Quest q = quest;
        ClientQuestData.State state = ClientQuestData.state(q);
        PlayerProgress progress = ClientQuestData.progress;
        int color = stateColor(state);
        Ui.fill(g, x0 + 1, y0 + 1, w0 - 2, 2, color);

        // The claim state reserves 28 px at the bottom for the claim button; otherwise 6 px
        // remain.
        int footer = state == ClientQuestData.State.CLAIMABLE ? 28 : 6;
        int p = 8;
        int w = w0 - p * 2;

        // Alles zwischen Kopf und Einlöseknopf rollt innen; der Rollbereich
        // endet über dem Knopf.
        int contentTop = y0 + 3;
        int contentBottom = y1 - footer;
        // The clip is also held to the canvas, so the column is cut at the canvas edge while it
        // slides in from outside.
        g.enableScissor(Math.max(x0 + 1, cx0), contentTop, Math.min(x0 + w0 - 1, cx1), contentBottom);

        // Content moves up by the scroll amount; startY keeps the scrolled start, so the height
        // can be measured below.
        int y = contentTop + p - (int) detailScroll;
        int startY = y;
        // Kopf
        Ui.fill(g, x0 + p - 1, y - 1, NODE + 2, NODE + 2, Ui.OUTLINE);
        Ui.fill(g, x0 + p, y, NODE, NODE, color);
        Ui.fill(g, x0 + p + 2, y + 2, NODE - 4, NODE - 4, Ui.DEEP);
        Ui.item(g, q.displayIcon(), x0 + p + NODE / 2f, y + NODE / 2f, 16);

        List<FormattedCharSequence> titleLines = font.split(
                Component.literal(q.title()).withStyle(s -> s.withBold(true)), w - 62);
        int ty = y;
        for (FormattedCharSequence line : titleLines) {
            g.drawString(font, line, x0 + p + NODE + 7, ty, Ui.TEXT, false);
            ty += 10;
        }
        int chipW = Ui.chip(g, font, x0 + p + NODE + 7, ty + 1, stateText(state), color);
        // Mehrfach spielbare Quests zeigen den aktuellen Lauf.
        if (q.repeatable()) {
            int runs = progress.runsOf(q.id());
            boolean last = q.repeat() > 0 && runs >= q.repeat();
            // Before the first run, the chip shows the limit or unlimited. After that it shows the
            // current run: with a limit of 3, one finished run shows run 2 of 3, and at 3 runs the
            // last flag keeps it at 3 of 3. A limit of 0 means unlimited and lifts the cap.
            Component rc = runs == 0
                    ? Component.translatable(q.repeat() == 0 ? "velvevo.quest.repeatable_unlimited"
                        : "velvevo.quest.repeatable", q.repeat())
                    : Component.translatable(q.repeat() == 0 ? "velvevo.quest.run_unlimited" : "velvevo.quest.run",
                        Math.min(runs + (last ? 0 : 1), q.repeat() == 0 ? Integer.MAX_VALUE : q.repeat()),
                        q.repeat());
            Ui.chip(g, font, x0 + p + NODE + 7 + chipW + 3, ty + 1, rc, Ui.PURPLE);
        }
        // The content continues below the icon or below the title and chip, whichever ends lower.
        y = Math.max(y + NODE + 6, ty + 16);

        // Gesperrt: Warum
        if (state == ClientQuestData.State.LOCKED) {
            // Missing dependencies are those not completed; ids with no quest in the book are
            // skipped.
            List<Quest> missing = new ArrayList<>();
            for (String depId : q.dependencies()) {
                Quest dep = ClientQuestData.book.quest(depId);
                if (dep != null && !progress.isCompleted(depId)) missing.add(dep);
            }
            TimeContext timeCtx = ClientQuestData.timeContext();
            boolean timeLocked = !q.unlock().reached(timeCtx);
            // Banner height: 6 px, plus an 11 px heading and 11 px per missing quest, plus 22 px
            // for the time lock. Two missing quests with a time lock give 61 px.
            int bh = 6 + (missing.isEmpty() ? 0 : 11 + missing.size() * 11) + (timeLocked ? 22 : 0);
            Ui.fill(g, x0 + p, y, w, bh, 0x80250E18);
            Ui.fill(g, x0 + p, y, 2, bh, Ui.RED);
            int ly = y + 4;
            if (!missing.isEmpty()) {
                Icon.LOCK.draw(g, x0 + p + 6, ly, 1, Ui.RED);
                g.drawString(font, Component.translatable("velvevo.book.locked_banner"), x0 + p + 17, ly, 0xFFFFB3BF, false);
                ly += 11;
                for (Quest dep : missing) {
                    g.drawString(font, "› " + Ui.ellipsize(font, dep.title(), w - 22), x0 + p + 8, ly, 0xFFE0C4CC, false);
                    ly += 11;
                }
            }
            // Zeitliche Freischaltung mit Countdown.
            if (timeLocked) {
                Icon.CLOCK.draw(g, x0 + p + 6, ly, 1, Ui.GOLD);
                g.drawString(font, Ui.ellipsize(font,
                        Component.translatable("velvevo.time.unlocks", ClientText.condition(q.unlock())).getString(), w - 22),
                        x0 + p + 17, ly, 0xFFFFE6A8, false);
                g.drawString(font, ClientText.countdown(q.unlock(), timeCtx), x0 + p + 17, ly + 11, Ui.GOLD, false);
            }
            y += bh + 6;
        }

        // Beschreibung, jeder Absatz einzeln umgebrochen
        if (!q.description().isBlank()) {
            // Each paragraph is wrapped on its own, so explicit line breaks in the description are
            // kept.
            for (String para : q.description().split("\n")) {
                for (FormattedCharSequence line : font.split(Component.literal(para), w)) {
                    g.drawString(font, line, x0 + p, y, Ui.TEXT_DIM, false);
                    y += 10;
                }
            }
            y += 6;
        }

        // Aufgaben
        if (!q.tasks().isEmpty()) {
            Ui.header(g, font, Component.translatable("velvevo.book.tasks"), x0 + p, y, Ui.ACCENT);
            y += 12;
            for (Task task : q.tasks()) {
                // Once the run is done, every task shows its full target, whatever its stored
                // progress.
                long cur = progress.isRunDone(q.id()) ? task.target() : progress.taskProgress(q.id(), task.id());
                boolean done = cur >= task.target();
                // Mit Bedingungen bekommt die Zeile zusätzlichen Platz für sie.
                Component cond = ClientText.taskConditions(task);
                // Tasks with conditions get 10 px more height for the conditions line.
                int ex = cond == null ? 0 : 10;
                Ui.fill(g, x0 + p, y, w, 28 + ex, done ? 0x600B2A1C : Ui.withAlpha(Ui.ROW, 96));

                // Kill-Aufgaben zeigen das Wesen, jede andere Aufgabe ihr Symbol.
                if (task instanceof KillTask kt) {
                    EntityIcon.render(g, kt.entity(), x0 + p + 11, y + 15, 16, 0);
                } else {
                    Ui.item(g, ClientText.taskIcon(task), x0 + p + 11, y + 11 + ex / 2, 14.0f);
                }
                List<FormattedCharSequence> lines =
                        font.split(ClientText.taskTitle(task), w - 34);
                if (!lines.isEmpty()) {
                    g.drawString(font, lines.getFirst(), x0 + p + 22, y + 3, done ? Ui.GREEN : Ui.TEXT, false);
                }
                if (done) Icon.CHECK.draw(g, x0 + p + w - 10, y + 3, 1, Ui.GREEN);
                // Abspielknopf für eine Hörprobe des gesuchten Lauts.
                if (task instanceof SoundTask st) {
                    // The play button moves left when the task is done, making room for the check
                    // mark.
                    int sx = x0 + p + w - (done ? 25 : 13);
                    int sy = y + 3;
                    boolean hv = mx >= sx - 1 && mx < sx + 11 && my >= sy - 1 && my < sy + 10;
                    Ui.fill(g, sx - 1, sy - 1, 12, 11,
                            hv ? Ui.withAlpha(Ui.ACCENT, 0x70) : Ui.withAlpha(Ui.ACCENT, 0x30));
                    Icon.PLAY.draw(g, sx + 2, sy + 1, 1, hv ? Ui.TEXT : Ui.ACCENT);
                    if (hv && my >= contentTop && my < contentBottom) {
                        tooltip = Component.translatable("velvevo.task.sound_sample");
                    }
                    // The hit exists only when the button lies fully inside the scroll area, so
                    // clicks on clipped-away parts do nothing.
                    if (sy >= contentTop && sy + 10 <= contentBottom) {
                        hits.add(new Hit(sx - 1, sy - 1, 12, 11,
                                () -> ClientText.playSample(st.sound())));
                    }
                }
                if (cond != null) {
                    g.drawString(font, Ui.ellipsize(font, cond.getString(), w - 26),
                            x0 + p + 22, y + 13, 0xFFC9B6FF, false);
                    // Hover zeigt alle Bedingungen, nicht nur diese Zeile.
                    if (mx >= x0 + p && mx < x0 + p + w && my >= y && my < y + 28 + ex
                            && my >= contentTop && my < contentBottom && task instanceof ItemTask it) {
                        tooltipLines = ClientText.conditionLines(it.conditions());
                    }
                }

                // Gesperrte Aufgabe: statt des Balkens steht der Grund.
                if (!done && !q.taskOpen(progress, task, ClientQuestData::eventActive)) {
                    Icon.LOCK.draw(g, x0 + p + w - 10, y + 3, 1, Ui.GOLD);
                    List<Task> before = q.missingBefore(progress, task);
                    Component why = !before.isEmpty()
                            ? Component.translatable("velvevo.gate.book_after", ClientText.task(before.getFirst()))
                            : Component.translatable("velvevo.gate.book_event", String.join(", ",
                                q.gate(task).events().stream()
                                        .map(id -> { EventDef ev = ClientQuestData.book.event(id);
                                            return ev == null ? id : ev.name(); })
                                        .toList()));
                    g.drawString(font, Ui.ellipsize(font, why.getString(), w - 26), x0 + p + 22, y + 15 + ex,
                            Ui.GOLD, false);
                    y += 30 + ex;
                    continue;
                }

                // Fortschrittsleiste mit Zählerzeile
                String count = ClientText.progress(task, cur);
                // Abhaken oder Abgeben nur bei verfügbaren Quests; der Balken macht dem Knopf Platz.
                boolean actionable = !done && state == ClientQuestData.State.AVAILABLE
                        && (task instanceof CheckmarkTask || (task instanceof ItemTask it && it.consume()));
                // The bar gets what is left after the icon, the button and the count text, and at
                // least 10 px. With a 184 px inner width, a button and a 17 px count, 184 - 26 -
                // 46 - 17 - 6 gives 89 px.
                int barW = Math.max(10, w - 26 - (actionable ? 46 : 0) - font.width(count) - 6);
                Ui.progressBar(g, x0 + p + 22, y + 16 + ex, barW, 5, (double) cur / task.target(),
                        done ? Ui.GREEN : Ui.ACCENT);
                g.drawString(font, count, x0 + p + 22 + barW + 4, y + 15 + ex, Ui.TEXT_DIM, false);

                if (actionable) {
                    int bx = x0 + p + w - 44, by = y + 12 + ex;
                    Component label = Component.translatable(task instanceof CheckmarkTask
                            ? "velvevo.book.check" : "velvevo.book.submit");
                    Ui.button(g, font, bx, by, 43, 13, label, mx, my, Ui.Style.PRIMARY);
                    // Ein Klick außerhalb der Rolle darf nicht feuern, also nur sichtbare Knöpfe klickbar.
                    if (by >= contentTop && by + 13 <= contentBottom) {
                        hits.add(new Hit(bx, by, 43, 13, () -> PacketDistributor.sendToServer(
                                new Payloads.SubmitTask(q.id(), task.id()))));
                    }
                }
                y += 30 + ex;
            }
            y += 2;
        }

        // Belohnungen
        if (!q.rewards().isEmpty()) {
            Ui.header(g, font, Component.translatable("velvevo.book.rewards"), x0 + p, y, Ui.GOLD);
            y += 12;

            // Wahl zurücksetzen, sobald eine andere Quest offen ist.
            if (!q.id().equals(chosenFor)) {
                chosenFor = q.id();
                chosenOption = 0;
            }
            boolean canChoose = state == ClientQuestData.State.CLAIMABLE;

            // Group 0 holds rewards always given and comes first when present; the numbered
            // options follow in the order q.options() returns them.
            List<Integer> groups = new ArrayList<>();
            if (q.rewards().stream().anyMatch(r -> q.optionOf(r) == 0)) groups.add(0);
            groups.addAll(q.options());

            for (int group : groups) {
                if (q.hasChoice()) {
                    boolean sel = group != 0 && group == chosenOption;
                    // Rubrik je Gruppe, die gewählte mit Haken.
                    Component head = group == 0
                            ? Component.translatable("velvevo.reward.always")
                            : Component.translatable("velvevo.reward.option.n", group)
                                .append(sel ? Component.literal("  ✔") : Component.empty());
                    g.drawString(font, head, x0 + p + 2, y + 1, group == 0 ? Ui.TEXT_DIM
                            : sel ? Ui.GREEN : 0xFFC9B6FF, false);
                    // Hinweis zur Wahl rechtsbündig neben der ersten Option.
                    if (group == 1 && q.options().size() > 1) {
                        Component hint = Component.translatable(canChoose
                                ? "velvevo.reward.choose_hint" : "velvevo.reward.choice_info");
                        g.drawString(font, Ui.ellipsize(font, hint.getString(), w - font.width(head) - 12),
                                x0 + p + w - Math.min(font.width(hint), w - font.width(head) - 12), y + 1, Ui.TEXT_MUTED, false);
                    }
                    y += 11;
                }
                int groupTop = y;
                for (Reward r : q.rewards()) {
                    if (q.optionOf(r) != group) continue;
                    boolean sel = group != 0 && group == chosenOption;
                    // Zusätze eines Gegenstands stehen in einer zweiten Zeile.
                    Component extra = r instanceof ItemReward ir ? ClientText.itemExtras(ir.item()) : null;
                    // Item rewards with extras take 29 px for a second line; all others take 20
                    // px.
                    int rh = extra == null ? 20 : 29;
                    Ui.fill(g, x0 + p, y, w, rh,
                            sel ? 0x60204A30 : group != 0 ? 0x602A1F4A : 0x6022190A);
                    Ui.item(g, ClientText.rewardIcon(r), x0 + p + 10, y + rh / 2, 14.0f);
                    g.drawString(font, Ui.ellipsize(font, ClientText.reward(r).getString(), w - 26),
                            x0 + p + 21, extra == null ? y + 6 : y + 4, 0xFFF3E3B8, false);
                    if (extra != null) {
                        g.drawString(font, Ui.ellipsize(font, extra.getString(), w - 26),
                                x0 + p + 21, y + 15, 0xFFC9B6FF, false);
                        if (mx >= x0 + p && mx < x0 + p + w && my >= y && my < y + rh
                                && my >= contentTop && my < contentBottom) {
                            tooltipLines = ClientText.itemExtraLines(((ItemReward) r).item());
                        }
                    }
                    // The treasure tooltip reacts only over the top 20 px of the row and inside
                    // the scroll area.
                    if (r instanceof TreasureReward tr && mx >= x0 + p && mx < x0 + p + w
                            && my >= y && my < y + 20 && my >= contentTop && my < contentBottom) {
                        Treasure t = ClientQuestData.book.treasure(tr.treasure());
                        if (t != null) {
                            List<Component> lines = new ArrayList<>();
                            lines.add(Component.literal(t.name()).withStyle(s -> s.withColor(Ui.GOLD)));
                            for (Treasure.Entry e : t.entries()) {
                                lines.add(Component.literal(String.format(Locale.ROOT, "%5.1f%%  ", t.percent(e)))
                                        .withStyle(s -> s.withColor(Ui.TEXT_DIM))
                                        .append(Component.literal(e.item().getCount() + "× ")
                                                .withStyle(s -> s.withColor(Ui.TEXT)))
                                        .append(e.item().getHoverName()));
                            }
                            tooltipLines = lines;
                        }
                    }
                    y += rh + 2;
                }
                // Gewählte Option grün einrahmen; die ganze Gruppe samt Rubrik ist wählbar.
                if (group != 0) {
                    boolean sel = group == chosenOption;
                    if (sel) {
                        // The chosen group is framed by green bars on both sides, from its first
                        // reward row to its last.
                        Ui.fill(g, x0 + p - 1, groupTop - 1, 1, y - groupTop - 1, Ui.GREEN);
                        Ui.fill(g, x0 + p + w, groupTop - 1, 1, y - groupTop - 1, Ui.GREEN);
                    }
                    // Nur der sichtbare Teil innerhalb des Rollbereichs ist wählbar.
                    int top = Math.max(groupTop - 11, contentTop);
                    int bottom = Math.min(y, contentBottom);
                    if (canChoose && bottom > top) {
                        hits.add(new Hit(x0 + p, top, w, bottom - top, () -> chosenOption = group));
                    }
                }
                y += 2;
            }
        }

        // Voraussetzungen als Liste
        if (!q.dependencies().isEmpty() && state != ClientQuestData.State.LOCKED) {
            y += 4;
            Ui.header(g, font, Component.translatable("velvevo.book.requires"), x0 + p, y, Ui.PURPLE);
            y += 12;
            for (String depId : q.dependencies()) {
                Quest dep = ClientQuestData.book.quest(depId);
                if (dep == null) continue;
                boolean done = progress.isCompleted(depId);
                (done ? Icon.CHECK : Icon.LOCK).draw(g, x0 + p + 2, y + 1, 1, done ? Ui.GREEN : Ui.TEXT_MUTED);
                g.drawString(font, Ui.ellipsize(font, dep.title(), w - 16), x0 + p + 12, y,
                        done ? Ui.GREEN : Ui.TEXT_DIM, false);
                y += 11;
            }
        }

        // y and startY carry the same scroll, so this is the unscrolled content height. The extra
        // 22 px apply only when the claim footer (footer 28) is shown.
        detailContentHeight = y - startY + p
                + (footer > 6 ? 22 : 0);   // etwas Luft über dem Einlöseknopf
        // The claim and close buttons below are drawn unclipped and do not scroll.
        g.disableScissor();

        // Einlösen, sobald Aufgaben und Optionswahl feststehen
        if (state == ClientQuestData.State.CLAIMABLE) {
            int fy = y1 - 23;
            // With a choice, an option must be picked; the reset value 0 is never in the option
            // list, so a quest shown freshly always asks for a choice first.
            boolean needChoice = q.hasChoice() && !q.options().contains(chosenOption);
            Component claimLabel = !q.hasChoice() ? Component.translatable("velvevo.book.claim")
                    : needChoice ? Component.translatable("velvevo.reward.choose_first")
                    : Component.translatable("velvevo.reward.claim_option", chosenOption);
            Ui.iconButton(g, font, x0 + p, fy, w, 17, Icon.STAR, claimLabel, mx, my,
                    needChoice ? Ui.Style.NEUTRAL : Ui.Style.WARNING,
                    needChoice ? Ui.TEXT_MUTED : Ui.GOLD);
            if (!needChoice) {
                // With a choice, the claim key is the quest id, "#" and the option number, so
                // option 2 of quest abc sends "abc#2".
                String claimId = q.hasChoice() ? q.id() + "#" + chosenOption : q.id();
                hits.add(new Hit(x0 + p, fy, w, 17, () -> PacketDistributor.sendToServer(
                        new Payloads.ClaimRewards(claimId))));
            }
        }

        // Schließen
        int closeX = x0 + w0 - 17, closeY = y0 + 6;
        boolean ch = mx >= closeX && mx < closeX + 11 && my >= closeY && my < closeY + 11;
        Icon.CROSS.draw(g, closeX + 2, closeY + 2, 1, ch ? Ui.TEXT : Ui.TEXT_MUTED);
        // Closing only clears openQuest; the column keeps drawing lastDetail while it slides out.
        hits.add(new Hit(closeX, closeY, 11, 11, () -> openQuest = null));

        // Anheften nur für nicht erledigte Quests.
        if (state != ClientQuestData.State.DONE) {
            boolean pinned = QuestTracker.isTracked(q.id());
            int pinX = closeX - 14;
            boolean ph = mx >= pinX && mx < pinX + 11 && my >= closeY && my < closeY + 11;
            if (pinned) Ui.fill(g, pinX, closeY, 11, 11, Ui.withAlpha(Ui.GOLD, 0x50));
            Icon.PIN.draw(g, pinX + 2, closeY + 2, 1, pinned ? Ui.GOLD : (ph ? Ui.TEXT : Ui.TEXT_MUTED));
            if (ph) tooltip = Component.translatable(pinned ? "velvevo.tracker.untrack"
                    : (QuestTracker.full() ? "velvevo.tracker.full" : "velvevo.tracker.track"),
                    5);
            hits.add(new Hit(pinX, closeY, 11, 11, () -> {
                // The click sound plays only when the toggle reports success.
                if (QuestTracker.toggle(q.id())) {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                }
            }));
        }
        g.pose().popPose();
    }

    // Kontextmenü

    private record MenuItem(Icon icon, Component label, Runnable action) {}

    /**
     * Each entry is a 16 px row below a 3 px top padding, drawn at z 500 above every panel.
     */
    private void renderMenu(GuiGraphics g, int mx, int my) {
        if (menu == null) return;
        g.pose().pushPose();
        g.pose().translate(0, 0, 500);
        int w = menuWidth();
        Ui.card(g, menuX, menuY, w, menu.size() * 16 + 6);
        for (int i = 0; i < menu.size(); i++) {
            int iy = menuY + 3 + i * 16;
            boolean hover = mx >= menuX && mx < menuX + w && my >= iy && my < iy + 16;
            if (hover) {
                Ui.fill(g, menuX + 2, iy, w - 4, 16, Ui.ROW_HOVER);
                Ui.fill(g, menuX + 2, iy, 2, 16, Ui.ACCENT);
            }
            menu.get(i).icon().draw(g, menuX + 8, iy + 4, 1, hover ? Ui.ACCENT : Ui.TEXT_DIM);
            g.drawString(font, menu.get(i).label(), menuX + 20, iy + 4,
                    hover ? Ui.TEXT : Ui.TEXT_DIM, false);
        }
        g.pose().popPose();
    }

    private int menuWidth() {
        // Widest label plus 30 px for icon and padding; 0 when no menu is open.
        int w = 0;
        if (menu != null) {
            for (MenuItem i : menu) w = Math.max(w, font.width(i.label()) + 30);
        }
        return w;
    }

    // Hilfen

    private static int stateColor(ClientQuestData.State state) {
        return switch (state) {
            case LOCKED -> Ui.LOCKED;
            case AVAILABLE -> Ui.ACCENT;
            case CLAIMABLE -> Ui.GOLD;
            case DONE -> Ui.GREEN;
        };
    }

    private static Component stateText(ClientQuestData.State state) {
        // One key per state, e.g. CLAIMABLE gives velvevo.state.claimable.
        return Component.translatable("velvevo.state." + state.name().toLowerCase(Locale.ROOT));
    }

    // Eingabe

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // While a menu is open, every click closes it and is consumed. Only a click inside the
        // rows runs an entry, chosen as (my - menuY - 3) / 16.
        if (menu != null) {
            List<MenuItem> m = menu;
            int w = menuWidth();
            menu = null;
            if (mx >= menuX && mx < menuX + w && my >= menuY + 3 && my < menuY + 3 + m.size() * 16) {
                m.get((int) ((my - menuY - 3) / 16)).action().run();
            }
            return true;
        }
        // Tested from the last added, so the rectangle drawn last takes the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                // Only the left button triggers; other buttons over a hit are still consumed so
                // they do not reach the canvas.
                if (button == 0) {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    h.action().run();
                }
                return true;
            }
        }
        Chapter chapter = chapter();
        if (chapter != null && inCanvas(mx, my)) {
            double[] v = view(chapter);
            Quest q = questAt(chapter, mx, my);
            // Decorations are tested only in the editor and only when no quest is under the
            // pointer, so quests win over decorations.
            Decoration deco = q == null && isEditing() ? decoAt(chapter, mx, my) : null;
            // In LINK mode: a right click drops the source; a left click on empty canvas drops it
            // and starts panning; a click on another quest toggles that dependency and makes the
            // clicked quest the new source, so links can be chained; any other click sets the
            // source.
            if (isEditing() && tool == Tool.LINK) {
                if (button == 1) linkSource = null;
                else if (q == null) { linkSource = null; draggingCanvas = true; }
                else if (linkSource != null && !linkSource.equals(q.id())) {
                    toggleDependency(chapter, q, linkSource);
                    linkSource = q.id();
                    selectedQuest = q.id();
                } else {
                    linkSource = q.id();
                    selectedQuest = q.id();
                }
                return true;
            }
            if (isEditing()) {
                if (button == 0) {
                    if (q != null) {
                        // Ctrl-click from the selected quest toggles the dependency without
                        // changing the selection or starting a drag.
                        if (hasControlDown() && selectedQuest != null
                                && !selectedQuest.equals(q.id())) {
                            // Strg+Links von der ausgewählten auf diese Quest: Abhängigkeit.
                            toggleDependency(chapter, q, selectedQuest);
                            return true;
                        }
                        selectedQuest = q.id();
                        selectedDeco = null;
                        draggingQuest = q.id();
                        // The offset is kept in world units, so the node keeps its distance to the
                        // pointer instead of jumping its centre onto it.
                        dragOffX = wx(v, mx) - px(q.id(), q.x());
                        dragOffY = wy(v, my) - py(q.id(), q.y());
                        dragMoved = false;
                    } else if (deco != null) {
                        selectedDeco = deco.id();
                        selectedQuest = null;
                        draggingDeco = deco.id();
                        dragOffX = wx(v, mx) - px(deco.id(), deco.x());
                        dragOffY = wy(v, my) - py(deco.id(), deco.y());
                        dragMoved = false;
                    } else {
                        selectedQuest = null;
                        selectedDeco = null;
                        draggingCanvas = true;
                    }
                    return true;
                }
                if (button == 1) {
                    if (q != null) {
                        openEditor(q, false);
                    } else if (deco != null) {
                        minecraft.setScreen(new DecorationDialog(this, chapter.id, deco, false));
                    } else {
                        // The right-click point is snapped to half units: a world x of 3.26 gives
                        // round(6.52) / 2 = 3.5.
                        double gx = Math.round(wx(v, mx) * 2) / 2.0;
                        double gy = Math.round(wy(v, my) * 2) / 2.0;
                        openContextMenu((int) mx, (int) my, chapter, gx, gy);
                    }
                    return true;
                }
            } else {
                if (button == 0) {
                    if (q != null) {
                        // Clicking the open quest again closes it; opening one resets the scroll
                        // of the detail column.
                        openQuest = q.id().equals(openQuest) ? null : q.id();
                        detailScroll = 0;
                    } else {
                        draggingCanvas = true;
                    }
                    return true;
                }
            }
        }
        // Clicks outside the canvas and unhandled buttons go to the default screen handling.
        return super.mouseClicked(mx, my, button);
    }

    private void openContextMenu(int x, int y, Chapter chapter, double gx, double gy) {
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(Icon.STAR, Component.translatable("velvevo.book.menu.quest"), () -> {
            // A new quest placed at the clicked point becomes a dependent of the selected quest
            // when that quest still exists, and the quest editor opens for it.
            Quest created = Quest.create(gx, gy);
            if (selectedQuest != null && ClientQuestData.book.quest(selectedQuest) != null) {
                created = created.withDependencies(List.of(selectedQuest));
            }
            openEditor(created, true);
        }));
        items.add(new MenuItem(Icon.PENCIL, Component.translatable("velvevo.book.menu.text"),
                () -> minecraft.setScreen(new DecorationDialog(this, chapter.id, new Decoration(Ids.random(),
                        "text", gx, gy, "Text", 0xFFFFFF, 1.5f, "", 64, 64, ItemStack.EMPTY), true))));
        items.add(new MenuItem(Icon.BOOK, Component.translatable("velvevo.book.menu.image"),
                () -> minecraft.setScreen(new DecorationDialog(this, chapter.id, new Decoration(Ids.random(),
                        "image", gx, gy, "", 0xFFFFFF, 1.0f, "minecraft:textures/block/amethyst_block.png",
                        48, 48, ItemStack.EMPTY), true))));
        items.add(new MenuItem(Icon.GEAR, Component.translatable("velvevo.book.menu.item"),
                () -> minecraft.setScreen(new DecorationDialog(this, chapter.id, new Decoration(Ids.random(),
                        "item", gx, gy, "", 0xFFFFFF, 3.0f, "", 64, 64,
                        new ItemStack(Items.NETHER_STAR)), true))));
        items.add(new MenuItem(Icon.MOB, Component.translatable("velvevo.book.menu.mob"),
                () -> minecraft.setScreen(new DecorationDialog(this, chapter.id, new Decoration(Ids.random(),
                        "mob", gx, gy, "sway", 0xFFFFFF, 2.0f, "minecraft:zombie", 20, 0, ItemStack.EMPTY), true))));
        menu = items;
        // The menu is moved left or up so it stays on screen.
        menuX = Math.min(x, width - menuWidth() - 4);
        menuY = Math.min(y, height - items.size() * 16 - 10);
    }

    private void toggleDependency(Chapter chapter, Quest target, String depId) {
        // Works on a copy. A present dependency is removed; a missing one is added unless it would
        // close a cycle, in which case a message shows and nothing is sent. The local book changes
        // only when the server sends a new version.
        List<String> deps = new ArrayList<>(target.dependencies());
        if (!deps.remove(depId)) {
            if (createsCycle(depId, target.id())) {
                minecraft.player.displayClientMessage(Component.translatable("velvevo.book.cycle"), true);
                return;
            }
            deps.add(depId);
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f));
        PacketDistributor.sendToServer(new Payloads.EditQuest(chapter.id,
                target.withDependencies(deps)));
    }

    /**
     * Ob die neue Voraussetzung depId für targetId einen Kreis schlösse, also
     * ob targetId über die Voraussetzungen von depId erreichbar ist.
     */
    private boolean createsCycle(String depId, String targetId) {
        // Depth-first walk from depId through dependencies. Example: if A depends on B, adding A
        // as a dependency of B starts at A, reaches B through A's dependency, and returns true.
        // seen stops repeated visits; unknown ids are skipped.
        List<String> stack = new ArrayList<>(List.of(depId));
        Set<String> seen = new HashSet<>();
        while (!stack.isEmpty()) {
            String cur = stack.removeLast();
            if (cur.equals(targetId)) return true;
            if (!seen.add(cur)) continue;
            Quest q = ClientQuestData.book.quest(cur);
            if (q != null) stack.addAll(q.dependencies());
        }
        return false;
    }

    private void openEditor(Quest quest, boolean isNew) {
        Chapter chapter = chapter();
        // Nothing opens without a chapter.
        if (chapter != null) minecraft.setScreen(new QuestEditScreen(this, chapter.id, quest, isNew));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        Chapter chapter = chapter();
        if (chapter == null) return false;
        double[] v = view(chapter);
        // A dragged quest takes precedence over a dragged decoration.
        String dragging = draggingQuest != null ? draggingQuest : draggingDeco;
        if (dragging != null) {
            dragMoved = true;
            // Auf halbe Rasterstufen einrasten.
            double nx = Math.round((wx(v, mx) - dragOffX) * 2) / 2.0;
            double ny = Math.round((wy(v, my) - dragOffY) * 2) / 2.0;
            // Nur ziehen, speichern beim Loslassen.
            pendingPositions.put(dragging, new double[]{nx, ny});
            return true;
        }
        if (draggingCanvas) {
            // Panning cancels any home animation. dx and dy are added directly because the offsets
            // are in screen pixels, independent of zoom.
            viewTarget = null;
            v[0] += dx;
            v[1] += dy;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        Chapter chapter = chapter();
        if (draggingQuest != null) {
            Quest q = ClientQuestData.book.quest(draggingQuest);
            double[] pos = pendingPositions.get(draggingQuest);
            // Nur echte Verschiebungen speichern, ein reiner Klick schickt nichts.
            if (dragMoved && chapter != null && q != null && pos != null
                    && (pos[0] != q.x() || pos[1] != q.y())) {
                PacketDistributor.sendToServer(
                        new Payloads.EditQuest(chapter.id, q.withPosition(pos[0], pos[1])));
            }
            draggingQuest = null;
        }
        // The decoration is looked up in the current chapter, and an edit is sent under the same
        // rules as for quests.
        if (draggingDeco != null && chapter != null) {
            double[] pos = pendingPositions.get(draggingDeco);
            String id = draggingDeco;
            chapter.decorations.stream().filter(d -> d.id().equals(id)).findFirst().ifPresent(d -> {
                // Ein reiner Klick oder die gleiche Stelle schreibt nichts.
                if (dragMoved && pos != null && (pos[0] != d.x() || pos[1] != d.y())) {
                    PacketDistributor.sendToServer(new Payloads.EditDecoration(chapter.id,
                            d.withPosition(pos[0], pos[1])));
                }
            });
            draggingDeco = null;
        }
        // Any release ends panning, whichever button was released.
        draggingCanvas = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Über der Detailspalte rollt ihr Inhalt.
        if (overDetail(mx, my)) {
            // The visible part is the column height minus 30 px, and scrolling is limited to the
            // content beyond it.
            int visible = detailH() - 30;
            // Each wheel notch scrolls 14 px.
            detailScroll = Mth.clamp(detailScroll - scrollY * 14, 0,
                    Math.max(0, detailContentHeight - visible));
            return true;
        }
        if (overRail(mx, my)) {
            // Each notch scrolls the rail 16 px; renderRail clamps the upper limit on the next
            // frame.
            railScroll = Math.max(0, railScroll - (int) (scrollY * 16));
            return true;
        }
        Chapter chapter = chapter();
        if (chapter != null && inCanvas(mx, my) && scrollY != 0) {
            viewTarget = null;
            double[] v = view(chapter);
            // The world point under the pointer is kept. The zoom changes by 1.15 per notch within
            // 0.35..3, and the offsets are solved so sx/sy map the same point back to the pointer.
            double wxp = wx(v, mx);
            double wyp = wy(v, my);
            v[2] = Mth.clamp(v[2] * (scrollY > 0 ? 1.15 : 1 / 1.15), 0.35, 3.0);
            // Zoom bleibt unter dem Zeiger stehen.
            v[0] = mx - (cx0 + cx1) / 2.0 - wxp * GRID * v[2];
            v[1] = my - (cy0 + cy1) / 2.0 - wyp * GRID * v[2];
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The book's own key binding closes it again.
        if (VelvevoClient.OPEN_QUESTS.matches(key, scan)) {
            onClose();
            return true;
        }
        // Home starts the animated return to the chapter's home view.
        if (key == GLFW.GLFW_KEY_HOME && chapter() != null) {
            recenter(chapter());
            return true;
        }
        if (isEditing()) {
            if (key == GLFW.GLFW_KEY_L) {
                // L toggles the tool; switching to LINK starts from the current selection,
                // switching back drops the source.
                tool = tool == Tool.LINK ? Tool.SELECT : Tool.LINK;
                linkSource = tool == Tool.LINK ? selectedQuest : null;
                return true;
            }
            // Delete and Backspace ask for confirmation before removing a quest, but remove a
            // selected decoration at once; a quest selection takes precedence.
            if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
                Chapter chapter = chapter();
                if (selectedQuest != null) {
                    Quest q = ClientQuestData.book.quest(selectedQuest);
                    if (q != null) confirmDelete(q);
                    return true;
                }
                if (selectedDeco != null && chapter != null) {
                    PacketDistributor.sendToServer(new Payloads.DeleteDecoration(chapter.id, selectedDeco));
                    selectedDeco = null;
                    return true;
                }
            }
        }
        // Escape closes one layer at a time: menu, then link source, then open quest, and only
        // then falls through to the default handling.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (menu != null) {
                menu = null;
                return true;
            }
            if (linkSource != null) {
                linkSource = null;
                return true;
            }
            if (openQuest != null) {
                openQuest = null;
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    /** Klickbarer Bereich; später hinzugefügte Bereiche liegen oben und gewinnen. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Asks first and sends the delete only on confirmation, then closes the quest's detail if it
     * was open and clears the selection. Both answers return to this screen.
     */
    void confirmDelete(Quest q) {
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                PacketDistributor.sendToServer(new Payloads.DeleteQuest(q.id()));
                if (q.id().equals(openQuest)) openQuest = null;
                selectedQuest = null;
            }
            minecraft.setScreen(this);
        }, Component.translatable("velvevo.confirm.delete_quest"), Component.literal(q.title())));
    }
}
