/*
 * Client panel for viewing and editing one territory claim across five tabs: appearance, messages,
 * rules, allies and activity. Server data arrives through the static onProfile and onLog, which
 * store it in static fields and bump a version counter. renderContent compares that counter with
 * the instance's seenVersion and rebuilds the widgets once when new data lands. Each change goes
 * out as a TerritoryEdit tagged with the claim being edited, and the screen shows the result only
 * after the server resyncs. Text drafts are refreshed from server values by syncTexts and sent by
 * commitTexts on tab switch, claim switch and close.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.ColorDialog;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.SoundPickerScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.TerritoryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Options for your territory. Every tab rebuilds from the server-side {@link TerritoryData.ProfileView}, so what
 * shows and what you may change follows server config and your rights. Other claims you manage can be opened
 * via the picker at the bottom. */
public class TerritoryOptionsScreen extends PanelScreen {

    /**
     * Tab indices into TAB_KEYS and TAB_ICONS, so all three must stay in the same order.
     */
    private static final int APPEARANCE = 0;
    private static final int MESSAGES = 1;
    private static final int RULES = 2;
    private static final int ALLIES = 3;
    private static final int ACTIVITY = 4;
    /**
     * Each key is appended to the tab translation prefix to label the tab at the same index.
     */
    private static final String[] TAB_KEYS = {"appearance", "messages", "rules", "allies", "activity"};
    private static final Icon[] TAB_ICONS = {
            Icon.PALETTE, Icon.BOOK, Icon.LOCK, Icon.NPC, Icon.CLOCK
    };

    /** Invite expiry options in minutes, with their label keys. */
    static final int[] DURATIONS = {0, 60, 1440, 10080, 43200};
    /**
     * Parallel to DURATIONS: a dropdown index picks both the label and the minutes sent, e.g.
     * index 2, "day", sends 1440 = 24 × 60.
     */
    static final String[] DURATION_KEYS = {"forever", "hour", "day", "week", "month"};
    /**
     * Index held in logFilter and read by logMatches: 0 all, 1 enter events, 2 block-category
     * events, 3 denials, 4 everything the other three do not cover.
     */
    private static final String[] LOG_FILTERS = {"all", "visitors", "blocks", "denied", "settings"};

    /**
     * A mode's index is the number sent with MSG_MODE and compared with p.messageMode() to
     * highlight the active button.
     */
    private static final String[] MODES = {"actionbar", "title", "chat"};

    /**
     * Instance field, so it survives rebuildWidgets and the same tab is rebuilt after fresh data.
     */
    private int tab = APPEARANCE;

    /**
     * Row pitch of the ally list in pixels; each row is drawn ALLY_ROW - 2 tall, which leaves a 2
     * px gap.
     */
    private static final int ALLY_ROW = 22;
    /**
     * Scroll offsets are only lower-bounded when scrolling; each render clamps them against its
     * current list size.
     */
    private int allyScroll;
    private int ruleScroll;
    private int logScroll;
    /**
     * Index into LOG_FILTERS; filtering runs client-side over the cached log.
     */
    private int logFilter;
    /**
     * Index into DURATIONS and DURATION_KEYS for new invites, starting at 0, the "forever" entry.
     */
    private int inviteDuration;
    /**
     * Drafts written by the text-field responders; for the three appearance texts, syncTexts
     * overwrites them only when the server value changes.
     */
    private String nameText = "";
    private String allyName = "";
    private String enterText = "";
    private String leaveText = "";
    /**
     * Changing this resets ruleScroll in the field's responder, so a new filter always starts at
     * the top of the list.
     */
    private String ruleSearch = "";

    /** Activity log, requested whenever the tab opens, the edited claim changes on it, or on refresh. */
    private static List<TerritoryData.LogEntry> log = List.of();
    /**
     * Wall-clock time the last log arrived; renderActivity adds the time since then to each
     * entry's age.
     */
    private static long logReceived;

    /** Current server data, updated through {@link #onProfile} whenever the server resyncs. */
    @Nullable
    static TerritoryData.ProfileView profile;
    /** Which claim id we are editing, empty string for your own. */
    private static String editing = "";
    /** Bumped whenever fresh data has arrived, so an open screen picks it up. */
    private static int version;
    /** Version that last built this screen. A new one triggers a single rebuild. */
    private int seenVersion = -1;
    /** Server values as last received, used as the baseline for unsaved edits. */
    @Nullable
    private String serverName;
    /**
     * Null until the first syncTexts and set back to null on a claim switch, so commitTexts never
     * compares a draft against another claim's baseline.
     */
    @Nullable
    private String serverEnter;
    @Nullable
    private String serverLeave;

    /** Invite name field, kept so it can be cleared after sending. */
    @Nullable
    private Fields.Text allyBox;

    public TerritoryOptionsScreen(Screen parent) {
        super(Component.translatable("velvevo.territory.options"), parent, 500, 340);
    }

    /** Called by the client when a log page arrives from the server. */
    public static void onLog(CompoundTag data) {
        // Replaces the whole cached log; filters are applied at render time.
        log = TerritoryData.log(data);
        logReceived = System.currentTimeMillis();
    }

    /** Called by the client when fresh territory data arrives. Switches editing to the received claim. */
    public static void onProfile(CompoundTag data) {
        // Incrementing version is what makes an already open screen rebuild on its next frame.
        profile = TerritoryData.ProfileView.of(data);
        editing = profile.owner();
        version++;
    }

    @Override
    protected void init() {
        // Minecraft's rebuildWidgets runs init again, so this builds only the current tab's text
        // fields for the current data.
        super.init();
        // Only the first build of this instance asks for data; by the next rebuild renderContent
        // has set seenVersion to the current version, which is never negative.
        if (seenVersion < 0) {
            PacketDistributor.sendToServer(new Payloads.TerritoryAction(Payloads.TerritoryAction.PROFILE, new long[0], editing));
        }
        // Read once so every check below works on the same profile.
        TerritoryData.ProfileView p = profile;
        int x = px + 12;
        // With no data there is nothing to edit; the first frame after onProfile rebuilds because
        // version has moved on.
        if (p == null) {
            return;
        }
        // Fields are built only when editable; the read-only paths draw plain text during render
        // instead.
        if (tab == APPEARANCE && editable(TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS)) {
            // Runs before the field is created so the field opens with a server value that changed
            // since the last build.
            syncTexts(p);
            // Up to 32 characters; the hint shows the owner's name, which is what a blank
            // territory name displays as.
            Fields.Text nameBox = new Fields.Text(font, x, top() + 12, 200, 16, nameText, 32)
                    .hint(Component.literal(p.ownerName()));
            nameBox.setResponder(s -> nameText = s);
            addRenderableWidget(nameBox);
        } else if (tab == MESSAGES && editable(TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS)) {
            syncTexts(p);
            // Same width as messageRow's text column (w - 124), leaving room for the colour swatch
            // and its reset button.
            int fw = pw - 24 - 124;
            // Placed to match renderMessages: top() + 24 for the mode row, then 12 below the row
            // label gives top() + 36; the leave block is 56 further down at top() + 92.
            Fields.Text enter = new Fields.Text(font, x, top() + 36, fw, 16, enterText, 120)
                    .hint(Component.translatable("velvevo.territory.msg.enter_hint"));
            enter.setResponder(s -> enterText = s);
            addRenderableWidget(enter);
            Fields.Text leave = new Fields.Text(font, x, top() + 92, fw, 16, leaveText, 120)
                    .hint(Component.translatable("velvevo.territory.msg.leave_hint"));
            leave.setResponder(s -> leaveText = s);
            addRenderableWidget(leave);
        } else if (tab == RULES) {
            // Right-aligned on the header line; renderRules draws the search icon just left of its
            // x + w - 150 position.
            Fields.Text search = new Fields.Text(font, x + pw - 24 - 150, top() - 2, 150, 14, ruleSearch, 32)
                    .hint(Component.translatable("velvevo.territory.rules_search"));
            search.setResponder(s -> {
                ruleSearch = s;
                ruleScroll = 0;
            });
            addRenderableWidget(search);
        } else if (tab == ALLIES && editable(TerritoryConfig.CAN_ALLIES, Claims.R_ALLIES)) {
            // Sits after the invite label inside the bar that renderAllies draws at py + ph - 58;
            // the reference is kept so the send button can clear it.
            allyBox = new Fields.Text(font, x + 12 + font.width(Component.translatable("velvevo.territory.invite.label")),
                    py + ph - 58 + 4, 128, 16, allyName, 16)
                    .hint(Component.translatable("velvevo.territory.ally_hint"));
            allyBox.setResponder(s -> allyName = s);
            addRenderableWidget(allyBox);
        }
    }

    private int top() {
        // Content starts below the tab row at py + 26 (18 tall) and its underline at py + 45.
        return py + 52;
    }

    /** A field is editable when the server allows it and you hold the matching right. */
    private boolean editable(int serverBit, int right) {
        TerritoryData.ProfileView p = profile;
        // Needs data, the server config bit and the matching bit in the player's rights mask;
        // missing any one of them makes the control read-only.
        return p != null && p.can(serverBit) && (p.myRights() & right) != 0;
    }

    // ----------------------------------------------------------------- edits

    private void send(int kind, int a, int b, String text) {
        // Each edit carries the edited claim id so the server applies it to the chosen claim; a
        // and b carry integer arguments, text the string argument.
        PacketDistributor.sendToServer(new Payloads.TerritoryEdit(kind, a, b, text, editing));
    }

    /** Pulls the text fields from server data whenever it changed, called when the widgets are built. */
    private void syncTexts(TerritoryData.ProfileView p) {
        // Compared with the last baseline, not with the draft, so an unsaved draft survives
        // rebuilds until the server reports a different value, e.g. after Apply.
        if (!p.territoryName().equals(serverName)) {
            nameText = serverName = p.territoryName();
        }
        if (!p.enterMessage().equals(serverEnter)) {
            enterText = serverEnter = p.enterMessage();
        }
        if (!p.leaveMessage().equals(serverLeave)) {
            leaveText = serverLeave = p.leaveMessage();
        }
    }

    /** Sends any text the user changed but did not apply, so typing without clicking Apply is never lost. */
    private void commitTexts() {
        // Nothing is sent for read-only claims or before any data has arrived.
        TerritoryData.ProfileView p = profile;
        if (p == null || !editable(TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS)) {
            return;
        }
        // A null baseline means no server text has been seen for this claim yet. The draft is
        // compared trimmed, so trailing spaces alone do not produce an edit.
        if (serverName != null && !nameText.trim().equals(serverName)) {
            send(Payloads.TerritoryEdit.NAME, 0, 0, nameText);
        }
        if (serverEnter != null && !enterText.trim().equals(serverEnter)) {
            send(Payloads.TerritoryEdit.ENTER_MSG, 0, 0, enterText);
        }
        if (serverLeave != null && !leaveText.trim().equals(serverLeave)) {
            send(Payloads.TerritoryEdit.LEAVE_MSG, 0, 0, leaveText);
        }
    }

    @Override
    public void onClose() {
        // Committing before closing sends the drafts while editing still points at the claim they
        // were typed for.
        commitTexts();
        super.onClose();
    }

    // ----------------------------------------------------------------- render

    private void switchTab(int t) {
        // Drafts are sent before the tab's fields are thrown away by the rebuild below.
        commitTexts();
        tab = t;
        // Only the ally offset is reset here; rule and log offsets are clamped at render.
        allyScroll = 0;
        if (t == ACTIVITY) {
            // Entering Activity asks for a fresh log page, which arrives later through onLog.
            requestLog();
        }
        rebuildWidgets();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        TerritoryData.ProfileView p = profile;
        // One rebuild per new version: seenVersion is updated first, so later frames skip this
        // until onProfile bumps version again.
        if (seenVersion != version) {
            seenVersion = version;
            rebuildWidgets();
        }
        int x = px + 12;
        int w = pw - 24;
        if (p == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.territory.loading"),
                    px + pw / 2, py + ph / 2, Ui.TEXT_MUTED);
            return;
        }
        // Available width minus 4 px gaps between tabs, split evenly and capped at 140; with w =
        // 476 that is (476 - 16) / 5 = 92.
        int tw = Math.min(140, (w - 4 * (TAB_KEYS.length - 1)) / TAB_KEYS.length);
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // Effectively final copy of i for the click lambda.
            final int idx = i;
            boolean active = i == tab;
            iconButton(g, x + i * (tw + 4), py + 26, tw, 18, TAB_ICONS[i],
                    Component.translatable("velvevo.territory.tab." + TAB_KEYS[i]), mx, my,
                    active ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                    active ? Ui.ACCENT : Ui.TEXT_DIM,
                    () -> switchTab(idx));
            if (active) {
                Ui.fill(g, x + i * (tw + 4) + 2, py + 45, tw - 4, 1, Ui.ACCENT);
            }
        }

        // Any other tab value falls back to the appearance view.
        switch (tab) {
            case MESSAGES -> renderMessages(g, p, x, w, mx, my);
            case RULES -> renderRules(g, p, x, w, mx, my);
            case ALLIES -> renderAllies(g, p, x, w, mx, my);
            case ACTIVITY -> renderActivity(g, x, w, mx, my);
            default -> renderAppearance(g, p, x, w, mx, my);
        }

        // claim picker, shown when there are other claims to manage or someone else's claim is open
        int by = py + ph - 22;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        // Shown when there is another claim to switch to, or when someone else's claim is open so
        // you can get back to your own.
        if (!p.managed().isEmpty() || !p.isMe()) {
            Component who = p.isMe() ? Component.translatable("velvevo.territory.acting_me")
                    : Component.literal(p.ownerName());
            // index 0 is your own claim, then the claims you manage
            java.util.List<dev.velvevo.client.territory.TerritoryData.Managed> opts = p.managed();
            java.util.List<Component> labels = new java.util.ArrayList<>();
            labels.add(Component.translatable("velvevo.territory.acting_me"));
            // Stays 0, your own claim, unless editing matches a managed id; matches are offset by
            // 1 for the leading own entry.
            int cur = 0;
            for (int k = 0; k < opts.size(); k++) {
                labels.add(Component.literal(opts.get(k).name()));
                if (opts.get(k).id().equals(editing)) {
                    cur = k + 1;
                }
            }
            dropdown(g, x, by, 200, 16, Component.translatable("velvevo.territory.editing", who),
                    labels, cur, mx, my, selected -> {
                        // Drafts go to the old claim first, because editing still holds its id.
                        commitTexts();
                        // Clearing the baselines makes the next syncTexts load the new claim's
                        // texts and stops commitTexts from sending until they arrive.
                        serverLeave = null;
                        serverEnter = null;
                        serverName = null;
                        // Selection 0 maps to the empty id for your own claim, any other to the
                        // managed claim at selected - 1.
                        editing = selected == 0 ? "" : opts.get(selected - 1).id();
                        PacketDistributor.sendToServer(new Payloads.TerritoryAction(Payloads.TerritoryAction.PROFILE, new long[0], editing));
                        // The open Activity tab shows the newly chosen claim's log, not the last one's.
                        if (tab == ACTIVITY) requestLog();
                    });
        }
        // Done goes through onClose, so pending drafts are committed.
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.SUCCESS, this::onClose);
    }

    /** Inline lock note for greyed-out controls. Returns the next y. */
    private int lockNote(GuiGraphics g, int x, int y, int w, int serverBit, int right) {
        // Returns y unchanged when editable, so callers can chain it without leaving an empty gap.
        TerritoryData.ProfileView p = profile;
        if (p == null || editable(serverBit, right)) {
            return y;
        }
        // A server lock is reported ahead of a missing right.
        String key = !p.can(serverBit) ? "velvevo.territory.locked_by_server" : "velvevo.territory.no_right";
        Icon.LOCK.draw(g, x, y + 1, 1, Ui.GOLD);
        g.drawString(font, Ui.ellipsize(font, Component.translatable(key).getString(), w - 12),
                x + 11, y, Ui.GOLD, false);
        return y + 14;
    }

    private void renderAppearance(GuiGraphics g, TerritoryData.ProfileView p, int x, int w, int mx, int my) {
        int y = top();
        boolean can = editable(TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS);
        g.drawString(font, Component.translatable("velvevo.territory.name"), x, y, Ui.TEXT_DIM, false);
        if (can) {
            // Apply sends the current draft; the field itself is a widget built in init, so only
            // the button is drawn here.
            iconButton(g, x + 204, y + 12, 70, 16, Icon.CHECK, Component.translatable("velvevo.territory.apply"), mx, my,
                    Ui.Style.SUCCESS, Ui.GREEN, () -> send(Payloads.TerritoryEdit.NAME, 0, 0, nameText));
        } else {
            Ui.inset(g, x, y + 12, 200, 16, Ui.DEEPER);
            // Read-only view falls back to the owner's name when the territory name is blank.
            g.drawString(font, Ui.ellipsize(font, p.territoryName().isBlank() ? p.ownerName() : p.territoryName(), 190),
                    x + 4, y + 16, Ui.TEXT_MUTED, false);
        }
        y += 36;

        // color
        g.drawString(font, Component.translatable("velvevo.territory.color"), x, y + 4, Ui.TEXT_DIM, false);
        int cx = x + 70;
        // Hover highlighting is only shown when the swatch is clickable.
        boolean hover = can && mx >= cx && mx < cx + 110 && my >= y && my < y + 16;
        Ui.inset(g, cx, y, 110, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        // A negative colour means default (the reset button sends -1), so a fixed fallback colour
        // is shown instead.
        int col = p.color() >= 0 ? p.color() : 0x3DDC84;
        // The stored colour is plain RGB; OR-ing in a full alpha byte makes the fill opaque.
        Ui.fill(g, cx + 3, y + 3, 18, 10, 0xFF000000 | col);
        // Six-digit upper-case hex, e.g. 0x1A2B3C prints as #1A2B3C.
        g.drawString(font, p.color() >= 0 ? String.format(Locale.ROOT, "#%06X", p.color())
                : Component.translatable("velvevo.territory.default").getString(), cx + 26, y + 4, Ui.TEXT, false);
        String shown = p.territoryName().isBlank() ? p.ownerName() : p.territoryName();
        if (can) {
            // Opens the colour dialog at the shown colour with a sample of the entry text; the
            // chosen value is sent as argument a.
            hit(cx, y, 110, 16, () -> minecraft.setScreen(ColorDialog.forText(this, col,
                    Component.literal(shown), Component.translatable("velvevo.territory.enter", shown),
                    c -> send(Payloads.TerritoryEdit.COLOR, c, 0, ""))));
            // Reset sends -1, which the render code treats as "use default".
            iconButton(g, cx + 114, y, 20, 16, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                    () -> send(Payloads.TerritoryEdit.COLOR, -1, 0, ""));
        }
        y += 24;

        // icon
        g.drawString(font, Component.translatable("velvevo.territory.icon"), x, y + 7, Ui.TEXT_DIM, false);
        // A blank id or one that fails to parse shows a white banner.
        ResourceLocation iconId = p.icon().isBlank() ? null : ResourceLocation.tryParse(p.icon());
        ItemStack icon = iconId == null ? new ItemStack(Items.WHITE_BANNER)
                : new ItemStack(BuiltInRegistries.ITEM.get(iconId));
        if (can) {
            // Picking an item sends its registry key string; the reset button next to it sends an
            // empty string.
            selectBox(g, x + 70, y, 180, icon, icon.getHoverName(), mx, my,
                    () -> Pickers.items(this, s -> send(Payloads.TerritoryEdit.ICON, 0, 0,
                            BuiltInRegistries.ITEM.getKey(s.getItem()).toString())));
            iconButton(g, x + 254, y + 3, 20, 16, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                    () -> send(Payloads.TerritoryEdit.ICON, 0, 0, ""));
        } else {
            g.renderItem(icon, x + 74, y + 3);
        }
        y += 30;

        // Lock reason, if any, goes under the controls and pushes the preview down 14 px.
        y = lockNote(g, x, y, w, TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS);

        // entry message preview, in the territory's own color, like players see it
        Ui.header(g, font, Component.translatable("velvevo.territory.preview"), x, y, Ui.ACCENT);
        y += 13;
        // Preview box is capped at 300 px wide.
        Ui.inset(g, x, y, Math.min(w, 300), 26, Ui.DEEP);
        g.renderItem(icon, x + 5, y + 5);
        g.drawString(font, Component.translatable("velvevo.territory.enter",
                        Component.literal(shown).withColor(col)),
                x + 26, y + 9, Ui.TEXT, false);
    }

    private void renderMessages(GuiGraphics g, TerritoryData.ProfileView p, int x, int w, int mx, int my) {
        int y = top();
        boolean can = editable(TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS);

        // display mode
        g.drawString(font, Component.translatable("velvevo.territory.msg.show_as"), x, y + 4, Ui.TEXT_DIM, false);
        int sx = x + 80;
        // Three mode buttons share the width after the 80 px label, with 2 px gaps; with w = 476
        // each is (476 - 84) / 3 = 130 px.
        int sw = (w - 80 - 4) / 3;
        for (int i = 0; i < MODES.length; i++) {
            final int mode = i;
            Component label = Component.translatable("velvevo.territory.msg.mode." + MODES[i]);
            Ui.Style style = p.messageMode() == i ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL;
            if (can) {
                button(g, sx + i * (sw + 2), y, sw, 16, label, mx, my, style,
                        () -> send(Payloads.TerritoryEdit.MSG_MODE, mode, 0, ""));
            } else {
                // Read-only state draws the same styled button but attaches no action.
                Ui.button(g, font, sx + i * (sw + 2), y, sw, 16, label, -1, -1, style);
            }
        }
        y += 24;

        // entry message: text, color, and its sound
        int fw = w - 124;
        // Editable rows feed the draft into the swatch's preview; read-only rows show the server
        // text.
        messageRow(g, p, x, y, fw, "velvevo.territory.msg.on_enter", p.enterColor(), can, mx, my,
                c -> send(Payloads.TerritoryEdit.ENTER_COLOR, c, 0, ""), can ? enterText : p.enterMessage());
        // Sound controls sit 32 px under the row label; each message block takes 56 px in total.
        soundRow(g, x, y + 32, w, p.enterSound(), p.enterPitch(), p.enterVolume(), can, mx, my,
                Payloads.TerritoryEdit.ENTER_SOUND, Payloads.TerritoryEdit.ENTER_PITCH, Payloads.TerritoryEdit.ENTER_VOLUME);
        y += 56;
        messageRow(g, p, x, y, fw, "velvevo.territory.msg.on_leave", p.leaveColor(), can, mx, my,
                c -> send(Payloads.TerritoryEdit.LEAVE_COLOR, c, 0, ""), can ? leaveText : p.leaveMessage());
        soundRow(g, x, y + 32, w, p.leaveSound(), p.leavePitch(), p.leaveVolume(), can, mx, my,
                Payloads.TerritoryEdit.LEAVE_SOUND, Payloads.TerritoryEdit.LEAVE_PITCH, Payloads.TerritoryEdit.LEAVE_VOLUME);
        y += 56;

        if (can) {
            // One Apply sends both drafts, each as its own edit.
            iconButton(g, x, y, 90, 16, Icon.CHECK, Component.translatable("velvevo.territory.apply"), mx, my,
                    Ui.Style.SUCCESS, Ui.GREEN, () -> {
                        send(Payloads.TerritoryEdit.ENTER_MSG, 0, 0, enterText);
                        send(Payloads.TerritoryEdit.LEAVE_MSG, 0, 0, leaveText);
                    });
            // Hint wrapped to the width beside the button and cut to at most two lines.
            List<FormattedCharSequence> hint = font.split(
                    Component.translatable("velvevo.territory.msg.hint"), w - 100);
            for (int i = 0; i < Math.min(2, hint.size()); i++) {
                g.drawString(font, hint.get(i), x + 98, y - 1 + i * 10, Ui.TEXT_MUTED, false);
            }
        } else {
            // The return value is unused because the layout advances a fixed 24 px either way.
            lockNote(g, x, y + 2, w, TerritoryConfig.CAN_APPEARANCE, Claims.R_SETTINGS);
        }
        y += 24;

        // preview of both messages with the placeholders filled in
        Ui.header(g, font, Component.translatable("velvevo.territory.preview"), x, y, Ui.ACCENT);
        y += 13;
        Ui.inset(g, x, y, w, 30, Ui.DEEP);
        String terr = p.territoryName().isBlank() ? p.ownerName() : p.territoryName();
        int defCol = p.color() >= 0 ? p.color() : 0x3DDC84;
        // A blank message previews the built-in entry text with the territory name in its colour;
        // a blank leave message previews the wilderness text.
        Component enter = (can ? enterText : p.enterMessage()).isBlank()
                ? Component.translatable("velvevo.territory.enter", Component.literal(terr).withColor(defCol))
                : preview(can ? enterText : p.enterMessage(), p.enterColor(), terr, p.ownerName());
        Component leave = (can ? leaveText : p.leaveMessage()).isBlank()
                ? Component.translatable("velvevo.territory.enter_wild")
                : preview(can ? leaveText : p.leaveMessage(), p.leaveColor(), terr, p.ownerName());
        g.drawString(font, Component.literal("→ ").append(enter), x + 6, y + 5, Ui.TEXT, false);
        g.drawString(font, Component.literal("← ").append(leave), x + 6, y + 17, Ui.TEXT, false);

        // notification toggles, not gated by server policy or rights
        y += 38;
        Ui.header(g, font, Component.translatable("velvevo.territory.notify"), x, y, Ui.GOLD);
        y += 13;
        // Flags, key suffixes and columns share an index.
        int[] flags = {Claims.N_NEARBY, Claims.N_CHANGES, Claims.N_EXPIRY};
        String[] keys = {"nearby", "changes", "expiry"};
        int third = w / 3;
        for (int i = 0; i < flags.length; i++) {
            int bit = flags[i];
            int tx = x + i * third;
            toggle(g, tx, y, (p.notifyFlags() & bit) != 0,
                    Component.translatable("velvevo.territory.notify." + keys[i]), mx, my,
                    () -> send(Payloads.TerritoryEdit.NOTIFY, p.notifyFlags() ^ bit, 0, ""));
            // Tooltip area is the whole third-wide column and 12 px tall, wider than the switch
            // itself.
            if (mx >= tx && mx < tx + third && my >= y && my < y + 12) {
                tooltip(Component.translatable("velvevo.territory.notify." + keys[i] + ".tip"));
            }
        }
    }

    /** Sound picker box with a test button and pitch and volume steppers, all on one row. */
    private void soundRow(GuiGraphics g, int x, int y, int w, String sound, float pitch, float volume,
                          boolean can, int mx, int my, int soundKind, int pitchKind, int volumeKind) {
        g.drawString(font, "♪", x + 2, y + 4, Ui.TEXT_DIM, false);
        // the steppers have a fixed width, the picker box takes what is left
        int sw = 88;
        // The picker takes what is left after the 12 px note glyph, the 22 px test button and two
        // 92 px stepper slots, but at least 80; with w = 476 that is 258.
        int dw = Math.max(80, w - 12 - 22 - 2 * (sw + 4));
        Component cur = SoundPickerScreen.label(sound);
        boolean hover = can && mx >= x + 12 && mx < x + 12 + dw && my >= y && my < y + 16;
        Ui.inset(g, x + 12, y, dw, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        // 22 px are kept free at the right for the search icon.
        g.drawString(font, Ui.ellipsize(font, cur.getString(), dw - 22), x + 16, y + 4,
                sound.isBlank() ? Ui.TEXT_MUTED : (can ? Ui.TEXT : Ui.TEXT_DIM), false);
        if (can) {
            Icon.SEARCH.draw(g, x + 12 + dw - 12, y + 5, 1, hover ? Ui.ACCENT : Ui.TEXT_MUTED);
            // The picker sends the chosen id with the given sound kind for this row, so one method
            // serves both enter and leave.
            hit(x + 12, y, dw, 16, () -> minecraft.setScreen(new SoundPickerScreen(this, sound,
                    SoundPickerScreen.DEFAULT_SUGGESTIONS, id -> send(soundKind, 0, 0, id))));
        }
        if (hover || (mx >= x + 12 && mx < x + 12 + dw && my >= y && my < y + 16) && !sound.isBlank()) {
            tooltip(Component.literal(sound.isBlank() ? "-" : sound));
        }

        // test button
        int tx = x + 12 + dw + 2;
        iconButton(g, tx, y, 20, 16, Icon.PLAY, Component.empty(), mx, my, Ui.Style.SUCCESS, Ui.GREEN,
                () -> play(sound, pitch, volume));
        if (mx >= tx && mx < tx + 20 && my >= y && my < y + 16) {
            tooltip(Component.translatable("velvevo.territory.msg.sound_test"));
        }

        // This local px hides the panel's px field for the rest of the method.
        int px = tx + 24;
        miniStepper(g, px, y, sw, Component.translatable("velvevo.territory.msg.pitch",
        String.format(Locale.ROOT, "%.1f", pitch)), can, mx, my,
                d -> send(pitchKind, Math.round(Mth.clamp(pitch + d * 0.1f, 0.5f, 2.0f) * 100), 0, ""));
        miniStepper(g, px + sw + 4, y, sw,
                Component.translatable("velvevo.territory.msg.volume", Math.round(volume * 100)), can, mx, my,
                d -> send(volumeKind, Math.round(Mth.clamp(volume + d * 0.1f, 0.0f, 1.0f) * 100), 0, ""));
    }

    /** A {@code -} value {@code +} stepper. */
    private void miniStepper(GuiGraphics g, int x, int y, int w, Component value, boolean can, int mx, int my,
                             IntConsumer step) {
        // The value box always occupies x + 15 to x + w - 15; the buttons are only drawn on either
        // side when editable.
        if (can) {
            button(g, x, y, 14, 16, Component.literal("-"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(-1));
        }
        Ui.inset(g, x + 15, y, w - 30, 16, Ui.DEEPER);
        String v = Ui.ellipsize(font, value.getString(), w - 34);
        // Centres the shortened text inside the inner box.
        g.drawString(font, v, x + 15 + (w - 30 - font.width(v)) / 2, y + 4, can ? Ui.TEXT : Ui.TEXT_MUTED, false);
        if (can) {
            button(g, x + w - 14, y, 14, 16, Component.literal("+"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(1));
        }
    }

    /** Sound preview, a missing sound or zero volume is quietly ignored. */
    private static void play(String id, float pitch, float volume) {
        // Blank or unparsable ids give no sound; a missing registry entry or zero volume skips
        // playback.
        ResourceLocation rl = id.isBlank() ? null : ResourceLocation.tryParse(id);
        SoundEvent sound = rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
        if (sound != null && volume > 0) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    /** One message row: the text (read-only when locked) and a color swatch that opens the color editor. */
    private void messageRow(GuiGraphics g, TerritoryData.ProfileView p, int x, int y, int fw, String key, int color,
                            boolean can, int mx, int my, IntConsumer setColor, String text) {
        g.drawString(font, Component.translatable(key), x, y, Ui.TEXT_DIM, false);
        // When editable the text is a widget built in init, so only the read-only text is drawn
        // here.
        if (!can) {
            Ui.inset(g, x, y + 12, fw, 16, Ui.DEEPER);
            g.drawString(font, Ui.ellipsize(font, text.isBlank() ? "–" : text, fw - 8), x + 4, y + 16, Ui.TEXT_MUTED, false);
        }
        int cx = x + fw + 6;
        boolean hover = can && mx >= cx && mx < cx + 90 && my >= y + 12 && my < y + 28;
        Ui.inset(g, cx, y + 12, 90, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        // Default colour shows as a white swatch.
        Ui.fill(g, cx + 3, y + 15, 14, 10, color >= 0 ? 0xFF000000 | color : 0xFFFFFFFF);
        g.drawString(font, color >= 0 ? String.format(Locale.ROOT, "#%06X", color)
                : Component.translatable("velvevo.territory.default").getString(), cx + 21, y + 16, Ui.TEXT, false);
        if (can) {
            String terr = p.territoryName().isBlank() ? p.ownerName() : p.territoryName();
            // A default colour starts the dialog at white. The preview is built with colour -1 so
            // its own codes are not tinted, and a blank message previews the territory name.
            hit(cx, y + 12, 90, 16, () -> minecraft.setScreen(ColorDialog.forText(this,
                    color >= 0 ? color : 0xFFFFFF, // white, so the custom text shows untinted
                    preview(text.isBlank() ? terr : text, -1, terr, p.ownerName()),
                    Component.empty(), setColor)));
            // Reset passes -1 through the same setter as a picked colour.
            iconButton(g, cx + 94, y + 12, 20, 16, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                    () -> setColor.accept(-1));
        }
    }

    /** The template with every placeholder filled in and {@code &} codes applied, like an actual chat line. */
    private Component preview(String text, int color, String territory, String owner) {
        // A fixed name stands in when there is no local player, so the preview still reads
        // naturally.
        String me = minecraft.player == null ? "Steve" : minecraft.player.getGameProfile().getName();
        // Each placeholder is replaced, then & followed by a formatting code becomes the § form;
        // e.g. "&cWelcome to {territory}" with territory "Base" becomes "§cWelcome to Base".
        String s = text.replace("{player}", me).replace("{territory}", territory).replace("{owner}", owner)
                .replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        var c = Component.literal(s);
        // With colour -1 the literal stays unstyled, so only its § codes colour it.
        return color >= 0 ? c.withColor(color) : c;
    }

    private void renderRules(GuiGraphics g, TerritoryData.ProfileView p, int x, int w, int mx, int my) {
        int y = top();
        // Permission levels and the toggle row are gated by separate server bits, both under the
        // settings right.
        boolean canPerms = editable(TerritoryConfig.CAN_PERMS, Claims.R_SETTINGS);
        boolean canToggles = editable(TerritoryConfig.CAN_TOGGLES, Claims.R_SETTINGS);
        Ui.header(g, font, Component.translatable("velvevo.territory.perms"), x, y, Ui.GOLD);
        Icon.SEARCH.draw(g, x + w - 150 - 11, y + 1, 1, Ui.TEXT_MUTED);
        y += 16;
        // When permissions are locked the list starts 14 px lower to fit the badge.
        if (!canPerms) {
            lockBadge(g, x + w, y, TerritoryConfig.CAN_PERMS, mx, my);
            y += 14;
        }

        // actions filtered by the search text, in a scrolling list
        String q = ruleSearch.trim().toLowerCase(Locale.ROOT);
        List<Claims.Action> shown = new ArrayList<>();
        for (Claims.Action a : Claims.Action.values()) {
            String hay = (Component.translatable("velvevo.territory.perm." + a.key()).getString()
                    + " "
                    + Component.translatable("velvevo.territory.perm." + a.key() + ".tip").getString())
                    .toLowerCase(Locale.ROOT);
            if (q.isEmpty() || hay.contains(q)) {
                shown.add(a);
            }
        }
        int togglesH = 40; // separator, lock badge and the toggle row
        int listTop = y;
        // 40 px are reserved under the list for the separator, badge and toggle row.
        int listBottom = py + ph - 30 - togglesH;
        int rowH = 19;
        // At least one row, even in a tiny panel.
        int rows = Math.max(1, (listBottom - listTop) / rowH);
        // Upper bound keeps the last page full: 20 matches with 8 visible rows allow offsets 0 to
        // 12.
        ruleScroll = Mth.clamp(ruleScroll, 0, Math.max(0, shown.size() - rows));

        int labelW = 150;
        int segW = w - labelW - 8;
        // Three level buttons share the space right of the 150 px label with 2 px gaps.
        int sw = (segW - 4) / 3;

        if (shown.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.territory.rules_none"), x, y + 4, Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < rows && i + ruleScroll < shown.size(); i++) {
            Claims.Action a = shown.get(i + ruleScroll);
            int ry = listTop + i * rowH;
            // Actions missing from the server's array show the ALLIES level.
            int cur = a.ordinal() < p.perms().length ? p.perms()[a.ordinal()] : Claims.ALLIES;
            if (!canPerms) {
                Icon.LOCK.draw(g, x, ry + 5, 1, Ui.TEXT_MUTED);
            }
            // Labels move right to make room for the lock icon when read-only.
            int lx = canPerms ? x : x + 11;
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.perm." + a.key()).getString(), labelW - 14),
                    lx, ry + 4, canPerms ? Ui.TEXT : Ui.TEXT_MUTED, false);
            if (mx >= x && mx < x + labelW && my >= ry && my < ry + 17) {
                tooltip(Component.translatable("velvevo.territory.perm." + a.key() + ".tip"));
            }
            for (int l = 0; l < 3; l++) {
                final int level = l;
                int bx = x + labelW + l * (sw + 2);
                Component label = Component.translatable("velvevo.territory.level." + l);
                if (canPerms) {
                    // The selected EVERYONE level is marked with the warning style.
                    button(g, bx, ry, sw, 16, label, mx, my,
                            cur == l ? (l == Claims.EVERYONE ? Ui.Style.WARNING : Ui.Style.PRIMARY) : Ui.Style.NEUTRAL,
                            () -> send(Payloads.TerritoryEdit.PERM, a.ordinal(), level, ""));
                } else {
                    boolean sel = cur == l;
                    Ui.fill(g, bx, ry, sw, 16, sel ? 0xFF2B3A4A : 0xFF171B26);
                    if (sel) Ui.fill(g, bx, ry + 15, sw, 1, Ui.TEXT_MUTED);
                    String s = Ui.ellipsize(font, label.getString(), sw - 6);
                    g.drawString(font, s, bx + (sw - font.width(s)) / 2, ry + 4,
                            sel ? Ui.TEXT_DIM : 0xFF4A5068, false);
                }
            }
            // Tooltip over the read-only levels says why they cannot be changed.
            if (!canPerms && mx >= x + labelW && mx < x + w && my >= ry && my < ry + 16) {
                tooltip(lockReason(TerritoryConfig.CAN_PERMS));
            }
        }
        if (shown.size() > rows) {
            Ui.scrollbar(g, x + w + 2, listTop, rows * rowH, ruleScroll, shown.size() - rows, rows, shown.size());
        }

        // environment and combat toggles, fixed below the scrolling list
        int ty = listBottom + 8;
        Ui.fill(g, x, ty - 4, w, 1, Ui.FRAME_LO);
        // Draws nothing when toggles are editable.
        lockBadge(g, x + w, ty, TerritoryConfig.CAN_TOGGLES, mx, my);
        int third = w / 3;
        if (canToggles) {
            toggle(g, x, ty + 12, p.explosions(), Component.translatable("velvevo.territory.explosions"),
                    mx, my, () -> send(Payloads.TerritoryEdit.EXPLOSIONS, 0, 0, ""));
            toggle(g, x + third, ty + 12, p.fire(), Component.translatable("velvevo.territory.fire"),
                    mx, my, () -> send(Payloads.TerritoryEdit.FIRE, 0, 0, ""));
            toggle(g, x + 2 * third, ty + 12, p.pvp(), Component.translatable("velvevo.territory.pvp"),
                    mx, my, () -> send(Payloads.TerritoryEdit.PVP, 0, 0, ""));
        } else {
            lockedToggle(g, x, ty + 12, p.explosions(), Component.translatable("velvevo.territory.explosions"), mx, my);
            lockedToggle(g, x + third, ty + 12, p.fire(), Component.translatable("velvevo.territory.fire"), mx, my);
            lockedToggle(g, x + 2 * third, ty + 12, p.pvp(), Component.translatable("velvevo.territory.pvp"), mx, my);
        }
        // Fire tooltip covers the middle column whether or not toggles are locked.
        if (mx >= x + third && mx < x + 2 * third && my >= ty + 12 && my < ty + 24) {
            tooltip(Component.translatable("velvevo.territory.fire.tip"));
        }
    }

    /** Why a control is locked; a server lock takes precedence over a missing right. */
    private Component lockReason(int serverBit) {
        TerritoryData.ProfileView p = profile;
        // Uses the same precedence as lockNote: server lock first, then missing right.
        return Component.translatable(p != null && !p.can(serverBit) ? "velvevo.territory.locked_by_server"
                : "velvevo.territory.no_right");
    }

    /** Inline notice on a block that is locked entirely, instead of marking every row in it one by one. */
    private void lockBadge(GuiGraphics g, int right, int y, int serverBit, int mx, int my) {
        // Always checks the settings right, so this badge is only for settings-gated blocks.
        if (editable(serverBit, Claims.R_SETTINGS)) {
            return;
        }
        Component text = lockReason(serverBit);
        // Right-aligned: 18 px of padding and icon plus the text width, ending at right.
        int tw = font.width(text) + 18;
        int bx = right - tw;
        Ui.fill(g, bx, y - 2, tw, 12, Ui.withAlpha(Ui.GOLD, 48));
        Ui.fill(g, bx, y - 2, 1, 12, Ui.GOLD);
        Icon.LOCK.draw(g, bx + 4, y, 1, Ui.GOLD);
        g.drawString(font, text, bx + 14, y, Ui.GOLD, false);
    }

    /** An on/off switch that cannot be pressed, with a lock drawn on its knob. */
    private void lockedToggle(GuiGraphics g, int x, int y, boolean on, Component text, int mx, int my) {
        Ui.inset(g, x, y, 24, 12, 0xFF141720);
        // Knob sits at the left when off and 12 px to the right when on.
        int knob = x + 1 + (on ? 12 : 0);
        Ui.fill(g, knob, y + 1, 10, 10, on ? 0xFF3C5C4E : 0xFF2A2F3E);
        Icon.LOCK.draw(g, knob + 2, y + 3, 1, on ? 0xFF8FB8A5 : 0xFF5A6078);
        g.drawString(font, text, x + 30, y + 2, Ui.TEXT_MUTED, false);
        String state = Component.translatable(on ? "options.on" : "options.off").getString();
        g.drawString(font, "(" + state + ")", x + 34 + font.width(text), y + 2, 0xFF4A5068, false);
        // Hover area spans the switch, label and state text.
        if (mx >= x && mx < x + 40 + font.width(text) + font.width(state) && my >= y && my < y + 12) {
            tooltip(lockReason(TerritoryConfig.CAN_TOGGLES));
        }
    }

    private void renderAllies(GuiGraphics g, TerritoryData.ProfileView p, int x, int w, int mx, int my) {
        int y = top();
        boolean can = editable(TerritoryConfig.CAN_ALLIES, Claims.R_ALLIES);
        // Access duration, per-ally rights and per-ally rules can only be changed on your own
        // claim; removing and inviting need just the allies right.
        boolean ownerEdits = can && p.isMe();

        // invites addressed to you, shown above your allies
        if (p.isMe() && !p.incoming().isEmpty()) {
            Ui.header(g, font, Component.translatable("velvevo.territory.invites_for_you"), x, y, Ui.GREEN);
            y += 13;
            for (TerritoryData.Incoming in : p.incoming()) {
                Ui.fill(g, x, y, w, 22, Ui.withAlpha(Ui.GREEN, 34));
                Ui.fill(g, x, y, 2, 22, Ui.GREEN);
                g.drawString(font, Ui.ellipsize(font, in.name(), w - 170), x + 8, y + 3, Ui.TEXT, false);
                g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.invite.access_short",
                                durationLabel(in.duration())).getString(), w - 170),
                        x + 8, y + 12, Ui.TEXT_MUTED, false);
                // Accept and decline carry the inviting claim's id instead of editing, using the
                // payload constructor directly.
                iconButton(g, x + w - 148, y + 3, 72, 16, Icon.CHECK, Component.translatable("velvevo.territory.invite.accept_btn"),
                        mx, my, Ui.Style.SUCCESS, Ui.GREEN,
                        () -> PacketDistributor.sendToServer(new Payloads.TerritoryEdit(
                                Payloads.TerritoryEdit.ACCEPT_INVITE, 0, 0, "", in.id())));
                iconButton(g, x + w - 72, y + 3, 72, 16, Icon.CROSS, Component.translatable("velvevo.territory.invite.decline_btn"),
                        mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                        () -> PacketDistributor.sendToServer(new Payloads.TerritoryEdit(
                                Payloads.TerritoryEdit.DECLINE_INVITE, 0, 0, "", in.id())));
                y += 24;
            }
            y += 4;
        }

        // header plus the quick access overview; the count reads against the server cap
        Ui.header(g, font, Component.translatable("velvevo.territory.allies"), x, y, Ui.ACCENT);
        Component ov = Component.translatable("velvevo.territory.access_overview");
        int ow = font.width(ov) + 26;
        iconButton(g, x + w - ow, y - 3, ow, 15, Icon.TABLE, ov, mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> minecraft.setScreen(new TerritoryAccessScreen(this, p)));
        // With a positive cap the badge reads count against the cap, otherwise just the count.
        Component cnt = p.maxAllies() > 0
                ? Component.translatable("velvevo.territory.allies_count_max", p.allies().size(), p.maxAllies())
                : Component.translatable("velvevo.territory.allies_count", p.allies().size());
        int hx = x + font.width(Component.translatable("velvevo.territory.allies")) + 14;
        int cw = font.width(cnt) + 8;
        Ui.fill(g, hx, y - 2, cw, 11, Ui.withAlpha(Ui.ACCENT, 38));
        g.drawString(font, cnt, hx + 4, y, Ui.TEXT_DIM, false);
        y += 15;

        y = lockNote(g, x, y, w, TerritoryConfig.CAN_ALLIES, Claims.R_ALLIES);

        // column widths, a slim duration chip plus icon buttons on the right, fixed lanes in the middle
        int rw = 4;
        for (String k : Claims.RIGHT_KEYS) {
            rw = Math.max(rw, font.width(Component.translatable("velvevo.territory.right." + k)) + 8);
        }
        int actW = 48; // rules and remove buttons
        int accW = 76; // access duration chip
        int actX = x + w - actW;
        // Columns are laid out right to left: 48 px action slot, 6 px gap, rights columns, 8 px
        // gap, 76 px access chip, and the name gets the rest minus 12. With w = 476 and three 40
        // px rights, rx0 = x + 296, accX = x + 212, nameW = 200.
        int rx0 = actX - 6 - Claims.RIGHT_KEYS.length * (rw + 2);
        int accX = rx0 - 8 - accW;
        int nameW = accX - x - 12;

        // header row
        Ui.fill(g, x, y, w, 13, Ui.withAlpha(Ui.FRAME_LO, 0xB0));
        g.drawString(font, Component.translatable("velvevo.territory.player"), x + 6, y + 3, Ui.TEXT_DIM, false);
        Component accH = Component.translatable("velvevo.territory.access");
        g.drawString(font, accH, accX + (accW - font.width(accH)) / 2, y + 3, Ui.TEXT_DIM, false);
        for (int i = 0; i < Claims.RIGHT_KEYS.length; i++) {
            String k = Claims.RIGHT_KEYS[i];
            Component lbl = Component.translatable("velvevo.territory.right." + k);
            int cx = rx0 + i * (rw + 2);
            g.drawString(font, lbl, cx + (rw - font.width(lbl)) / 2, y + 3, Ui.TEXT_DIM, false);
            if (mx >= cx && mx < cx + rw && my >= y && my < y + 13) {
                tooltip(Component.translatable("velvevo.territory.right." + k + ".tip"));
            }
        }
        y += 15;

        // invite entry bar and pending invites are pinned to the bottom, the list fills what is left
        int inviteBarY = py + ph - 58;
        int pendingRows = Math.min(3, p.invites().size());
        // At most three pending rows: a 14 px header, 18 px per row and 4 px padding, so two
        // invites take 54 px.
        int pendingH = pendingRows == 0 ? 0 : 14 + pendingRows * 18 + 4;
        int listBottom = inviteBarY - 6 - pendingH;
        // The ally list fills the space between its header and the pending block, at least one
        // row.
        int rows = Math.max(1, (listBottom - y) / ALLY_ROW);
        int total = p.allies().size();
        allyScroll = Mth.clamp(allyScroll, 0, Math.max(0, total - rows));

        if (total == 0) {
            // illustrated empty state
            int cy = y + Math.max(0, (listBottom - y) / 2 - 10);
            Icon.NPC.draw(g, x + w / 2 - 3, cy, 1, Ui.TEXT_MUTED);
            Component empty = Component.translatable(can ? "velvevo.territory.no_allies_invite" : "velvevo.territory.no_allies");
            g.drawCenteredString(font, empty, x + w / 2, cy + 12, Ui.TEXT_MUTED);
        }

        for (int i = 0; i < rows && i + allyScroll < total; i++) {
            TerritoryData.Ally a = p.allies().get(i + allyScroll);
            int ry = y + i * ALLY_ROW;
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + ALLY_ROW - 2;
            Ui.fill(g, x, ry, w, ALLY_ROW - 2, hover ? Ui.ROW_HOVER : Ui.ROW);

            // Names lose 12 px when the custom-rules icon follows them; a non-negative perms value
            // marks custom rules.
            String name = Ui.ellipsize(font, a.name(), nameW - (a.perms() >= 0 ? 12 : 0));
            g.drawString(font, name, x + 6, ry + 6, Ui.TEXT, false);
            if (a.perms() >= 0) { // has its own custom rules
                Icon.SLIDERS.draw(g, x + 9 + font.width(name), ry + 6, 1, Ui.PURPLE);
            }

            // access: a dropdown for the owner, plain text otherwise
            Component exp = a.expires() <= 0 ? Component.translatable("velvevo.territory.access.forever_short")
                    : Component.literal(TerritoryData.duration(a.expires()));
            if (ownerEdits) {
                // Selected index -1 leaves no entry marked; a pick sends the minutes from
                // DURATIONS with the ally's name.
                dropdown(g, accX, ry + 2, accW, 16, exp, durationLabels(), -1, mx, my, picked ->
                        send(Payloads.TerritoryEdit.ALLY_EXPIRY, DURATIONS[picked], 0, a.name()));
            } else {
                // Access under one hour, 3,600,000 ms, is shown in gold.
                int col = a.expires() > 0 && a.expires() < 3_600_000L ? Ui.GOLD : Ui.TEXT_DIM;
                g.drawString(font, exp, accX + (accW - font.width(exp)) / 2, ry + 6, col, false);
            }

            // RIGHT_BITS and RIGHT_KEYS are parallel, so column k's header names bit k.
            for (int k = 0; k < Claims.RIGHT_BITS.length; k++) {
                int bit = Claims.RIGHT_BITS[k];
                boolean on = (a.rights() & bit) != 0;
                int bx = rx0 + k * (rw + 2);
                Component lbl = Component.literal(on ? "✔" : "–");
                if (ownerEdits) {
                    button(g, bx, ry + 2, rw, 16, lbl, mx, my, on ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL,
                            () -> send(Payloads.TerritoryEdit.ALLY_RIGHTS, a.rights() ^ bit, 0, a.name()));
                } else {
                    Ui.button(g, font, bx, ry + 2, rw, 16, lbl, -1, -1,
                            on ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL);
                }
            }

            // rules and remove buttons in fixed slots so they never overlap
            if (ownerEdits) {
                // The rules editor starts from the claim's own permissions; its result is sent
                // with a custom flag of 1 or 0.
                iconButton(g, actX, ry + 2, 22, 16, Icon.SLIDERS, Component.empty(), mx, my,
                        a.perms() >= 0 ? Ui.Style.NEBULA : Ui.Style.NEUTRAL, Ui.PURPLE, () -> minecraft.setScreen(
                                new AllyRulesScreen(this, a, p.perms(), (bits, custom) ->
                                        send(Payloads.TerritoryEdit.ALLY_PERMS, bits, custom ? 1 : 0, a.name()))));
                if (mx >= actX && mx < actX + 22 && my >= ry + 2 && my < ry + 18) {
                    tooltip(Component.translatable(a.perms() >= 0 ? "velvevo.territory.ally_rules.custom"
                            : "velvevo.territory.ally_rules.default"));
                }
            }
            if (can) {
                // Remove uses the second fixed slot, 26 px into the action area, so it never
                // overlaps the rules button.
                iconButton(g, actX + 26, ry + 2, 22, 16, Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                        () -> send(Payloads.TerritoryEdit.REMOVE_ALLY, 0, 0, a.name()));
                if (mx >= actX + 26 && mx < actX + 48 && my >= ry + 2 && my < ry + 18) {
                    tooltip(Component.translatable("velvevo.territory.remove_ally"));
                }
            }
        }
        if (total > rows) {
            Ui.scrollbar(g, x + w + 2, y, rows * ALLY_ROW, allyScroll, total - rows, rows, total);
        }

        // pending outgoing invites, waiting for the invited player to answer
        if (pendingRows > 0) {
            int py0 = listBottom + 4;
            Component head = Component.translatable("velvevo.territory.invite.pending_head", p.invites().size());
            g.drawString(font, head, x, py0, Ui.GOLD, false);
            Ui.fill(g, x + font.width(head) + 6, py0 + 4, w - font.width(head) - 6, 1, Ui.withAlpha(Ui.GOLD, 64));
            for (int i = 0; i < pendingRows; i++) {
                TerritoryData.Invite inv = p.invites().get(i);
                int ry = py0 + 12 + i * 18;
                Ui.fill(g, x, ry, w, 16, Ui.withAlpha(Ui.ROW, 0x80));
                Icon.CLOCK.draw(g, x + 5, ry + 4, 1, Ui.GOLD);
                g.drawString(font, Ui.ellipsize(font, inv.name(), nameW), x + 16, ry + 4, Ui.TEXT_DIM, false);
                Component st = Component.translatable("velvevo.territory.invite.waiting", durationLabel(inv.duration()));
                g.drawString(font, st, accX, ry + 4, Ui.TEXT_MUTED, false);
                if (can) {
                    Component wd = Component.translatable("velvevo.territory.invite.withdraw");
                    int bw = font.width(wd) + 26;
                    iconButton(g, x + w - bw, ry, bw, 16, Icon.CROSS, wd, mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                            () -> send(Payloads.TerritoryEdit.CANCEL_INVITE, 0, 0, inv.name()));
                }
            }
        }

        if (!p.isMe()) {
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.rights_owner_only").getString(), w),
                    x, inviteBarY - 12, Ui.TEXT_MUTED, false);
        }
        // The bar needs the field built in init, which only happens when the allies right is held.
        if (can && allyBox != null) {
            // one boxed row: name, access, send
            Ui.inset(g, x, inviteBarY, w, 24, Ui.DEEP);
            Component label = Component.translatable("velvevo.territory.invite.label");
            g.drawString(font, label, x + 6, inviteBarY + 8, Ui.TEXT_DIM, false);
            int fx = x + 12 + font.width(label);
            int dx = fx + 134;
            List<Component> labels = durationLabels();
            // The invite duration is kept locally and sent only with the invite.
            dropdown(g, dx, inviteBarY + 4, 96, 16, labels.get(inviteDuration), labels, inviteDuration,
                    mx, my, picked -> inviteDuration = picked);
            int ix = dx + 100;
            iconButton(g, ix, inviteBarY + 4, 72, 16, Icon.PLUS,
                    Component.translatable("velvevo.territory.invite.send"), mx, my, Ui.Style.SUCCESS, Ui.GREEN, () -> {
                        // Blank names are ignored; the name is trimmed before sending, then both
                        // the draft and the field are cleared.
                        if (allyName.isBlank()) return;
                        send(Payloads.TerritoryEdit.ADD_ALLY, DURATIONS[inviteDuration], 0, allyName.trim());
                        allyName = "";
                        allyBox.setValue("");
                    });
            if (mx >= ix && mx < ix + 72 && my >= inviteBarY + 4 && my < inviteBarY + 20) {
                tooltip(Component.translatable("velvevo.territory.allies_hint"));
            }
        }
    }

    /** Label for a duration in milliseconds, forever when not positive. */
    static Component durationLabel(long ms) {
        // Expects milliseconds; zero or less reads as forever.
        return ms <= 0 ? Component.translatable("velvevo.territory.access.forever")
                : Component.literal(TerritoryData.duration(ms));
    }

    /**
     * Same order as DURATIONS, so a picked index is valid for both.
     */
    static java.util.List<Component> durationLabels() {
        java.util.List<Component> out = new java.util.ArrayList<>();
        for (String k : DURATION_KEYS) {
            out.add(Component.translatable("velvevo.territory.access." + k));
        }
        return out;
    }

    private void requestLog() {
        // Asks for the log of the claim currently being edited.
        PacketDistributor.sendToServer(new Payloads.TerritoryAction(Payloads.TerritoryAction.LOG, new long[0], editing));
    }

    /**
     * Filter 4 is the complement of filters 1–3; unknown filter values show everything. The type
     * lists must stay in step with renderActivity's colour switch.
     */
    private static boolean logMatches(String type, int filter) {
        return switch (filter) {
            case 1 -> type.equals("enter");
            case 2 -> List.of("break", "place", "fluids", "fire", "containers", "decor", "entities").contains(type);
            case 3 -> type.equals("denied");
            case 4 -> !List.of("enter", "break", "place", "fluids", "fire", "containers", "decor", "entities", "denied").contains(type);
            default -> true;
        };
    }

    private void renderActivity(GuiGraphics g, int x, int w, int mx, int my) {
        int y = top();
        // filter chips sharing the row with a refresh button
        int fw = Math.min(90, (w - 30 - 16) / LOG_FILTERS.length);
        for (int i = 0; i < LOG_FILTERS.length; i++) {
            final int f = i;
            button(g, x + i * (fw + 4), y, fw, 16,
                    Component.translatable("velvevo.territory.log.filter." + LOG_FILTERS[i]), mx, my,
                    logFilter == i ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> {
                        logFilter = f;
                        logScroll = 0;
                    });
        }
        // Refresh fetches a new page, which replaces the cached log when it arrives.
        iconButton(g, x + w - 22, y, 22, 16, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT, this::requestLog);
        if (mx >= x + w - 22 && mx < x + w && my >= y && my < y + 16) {
            tooltip(Component.translatable("velvevo.territory.log.refresh"));
        }
        y += 22;

        List<TerritoryData.LogEntry> shown = new java.util.ArrayList<>();
        for (TerritoryData.LogEntry e : log) {
            if (logMatches(e.type(), logFilter)) shown.add(e);
        }
        int rowH = 14;
        int bottom = py + ph - 30;
        // At least one row; the rest of the list area is split into 14 px rows.
        int rows = Math.max(1, (bottom - y) / rowH);
        logScroll = Mth.clamp(logScroll, 0, Math.max(0, shown.size() - rows));

        Ui.inset(g, x, y - 2, w, rows * rowH + 4, Ui.DEEP);
        if (shown.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.territory.log.empty"), x + 6, y + 3, Ui.TEXT_MUTED, false);
        }
        // Ages are relative to when the page arrived, so elapsed time is added to keep them
        // current.
        long since = System.currentTimeMillis() - logReceived; // entries age while the screen is open
        for (int i = 0; i < rows && i + logScroll < shown.size(); i++) {
            TerritoryData.LogEntry e = shown.get(i + logScroll);
            int ry = y + i * rowH;
            // Odd rows get a faint stripe.
            if (i % 2 == 1) {
                Ui.fill(g, x + 1, ry, w - 2, rowH, Ui.withAlpha(Ui.ROW, 0x50));
            }
            // Accent strip colour per event type; types not listed fall back to purple.
            int color = switch (e.type()) {
                case "denied" -> Ui.RED;
                case "enter" -> Ui.ACCENT;
                case "break", "place", "fluids", "fire", "containers", "decor", "entities" -> Ui.GOLD;
                case "access_expired", "ally_remove", "ally_leave", "invite_declined" -> 0xFFFF9A6A;
                default -> Ui.PURPLE;
            };
            Ui.fill(g, x + 3, ry + 3, 3, 8, color);

            // An entry 60,000 ms old on arrival, seen 30,000 ms later, is formatted from 90,000
            // ms.
            String ago = TerritoryData.duration(e.ago() + since);
            String when = Component.translatable("velvevo.territory.log.ago", ago).getString();
            Component text = logText(e);
            // The text column loses the width of the age label plus 24 px of margins.
            int avail = w - 24 - font.width(when);
            g.drawString(font, Ui.ellipsize(font, text.getString(), avail), x + 10, ry + 3, Ui.TEXT, false);
            g.drawString(font, when, x + w - 6 - font.width(when), ry + 3, Ui.TEXT_MUTED, false);
            if (mx >= x && mx < x + w && my >= ry && my < ry + rowH) {
                tooltip(text);
            }
        }
        if (shown.size() > rows) {
            Ui.scrollbar(g, x + w + 2, y - 2, rows * rowH + 4, logScroll, shown.size() - rows, rows, shown.size());
        }
    }

    /** Renders one log entry, resolving registry details into their real names, with a count badge. */
    private Component logText(TerritoryData.LogEntry e) {
        String d = e.detail();
        Component what = switch (e.type()) {
            // Registry ids are resolved to display names, falling back to the raw id.
            case "break", "place", "containers" -> blockName(d);
            case "fluids", "fire" -> itemName(d);
            case "decor", "entities" -> entityName(d);
            // Denials carry a permission key and show its label.
            case "denied" -> Component.translatable("velvevo.territory.perm." + d);
            case "settings" -> settingText(d);
            case "ally_expiry" -> {
                // Detail is "name|minutes"; the minutes become milliseconds for durationLabel, and
                // a missing part gives 0, which reads as forever.
                String[] parts = d.split("\\|");
                long min = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
                yield Component.literal(parts[0]).append(" → ").append(durationLabel(min * 60_000L));
            }
            default -> Component.literal(d);
        };
        // Each type has its own translation taking actor and subject; a count above 1 adds a gold
        // "×n" badge.
        Component base = Component.translatable("velvevo.territory.log." + e.type(), e.actor(), what);
        return e.count() > 1
                ? base.copy().append(Component.literal("  ×" + e.count())
                .withStyle(s -> s.withColor(Ui.GOLD)))
                : base;
    }

    /** A logged setting change as translated text. */
    private static Component settingText(String d) {
        // Permission changes come as "perm.<action>.<level>"; only exactly three parts are
        // translated this way, and other "perm." strings fall through to the toggle branch.
        if (d.startsWith("perm.")) {
            String[] parts = d.split("\\.");
            if (parts.length == 3) {
                return Component.translatable("velvevo.territory.log.setting.perm",
                        Component.translatable("velvevo.territory.perm." + parts[1]),
                        Component.translatable("velvevo.territory.level." + parts[2]));
            }
        }
        int dot = d.indexOf('.');
        // Any other dotted detail is read as "<setting>.<value>", and only a value ending in
        // "true" shows as on.
        if (dot > 0) { // a boolean toggled on or off
            String key = d.substring(0, dot);
            boolean on = d.endsWith("true");
            return Component.translatable("velvevo.territory." + key)
                    .append(": ").append(Component.translatable(on ? "options.on" : "options.off"));
        }
        // Detail without a dot names a setting translation directly.
        return Component.translatable("velvevo.territory.log.setting." + d);
    }

    private static Component blockName(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // containsKey is checked first so unknown or malformed ids show as the raw string.
        return rl != null && BuiltInRegistries.BLOCK.containsKey(rl)
                ? BuiltInRegistries.BLOCK.get(rl).getName() : Component.literal(id);
    }

    private static Component itemName(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? BuiltInRegistries.ITEM.get(rl).getDescription() : Component.literal(id);
    }

    private static Component entityName(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription() : Component.literal(id);
    }

    // ----------------------------------------------------------------- input

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open dropdown gets the scroll first.
        if (dropdownOpen()) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // One step per wheel event whatever its size; scrolling up (positive sy) lowers the
        // offset.
        int d = (int) Math.signum(sy);
        switch (tab) {
            case RULES -> ruleScroll = Math.max(0, ruleScroll - d);
            case ALLIES -> allyScroll = Math.max(0, allyScroll - d);
            // The log moves three rows per step; the upper bound is enforced by the next render's
            // clamp.
            case ACTIVITY -> logScroll = Math.max(0, logScroll - d * 3);
            default -> {
                return super.mouseScrolled(mx, my, sx, sy);
            }
        }
        return true;
    }
}
