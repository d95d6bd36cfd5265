package dev.velvevo.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The client-side notification inbox behind the Notices screen. Entries are
 * kept in memory only.
 */
public final class ClientNotices {
    /** Most-recent entries kept client-side (oldest ones drop off first). */
    public static final int MAX = 40;

    private ClientNotices() {}

    /** {@code accept}/{@code decline} hold a server command ("" = none); the
     *  buttons simply send it. */
    public static final class Notice {
        public final String type;
        public final Component title;
        public final Component text;
        public final String accept;
        public final String decline;
        /**
         * Stamped when the entry is built, so a superseded entry re-added by add() gets a fresh
         * time as well as a fresh unread state.
         */
        public final long time = System.currentTimeMillis();
        /** Set once the entry has been seen in the inbox. */
        public boolean read;

        Notice(String type, Component title, Component text, String accept, String decline) {
            this.type = type;
            this.title = title;
            this.text = text;
            this.accept = accept;
            this.decline = decline;
        }

        /**
         * True when at least one of the two buttons carries a command.
         */
        public boolean actionable() {
            return !accept.isBlank() || !decline.isBlank();
        }
    }

    /** Newest first. */
    private static final List<Notice> LIST = new ArrayList<>();

    /**
     * Returns the live backing list, not a copy, so callers' changes show up in the inbox and in
     * unread().
     */
    public static List<Notice> list() {
        return LIST;
    }

    /** Number of unread entries. */
    public static int unread() {
        int n = 0;
        for (var x : LIST) if (!x.read) n++;
        return n;
    }

    /**
     * Add (or update) an entry. A non-blank {@code accept} command supersedes
     * older entries carrying the same command: the old rows are dropped and the
     * entry floats to the top as fresh/unread. {@code toast} controls whether a
     * popup is shown.
     */
    public static void add(String type, Component title, Component text,
                           String accept, String decline, boolean toast) {
        // Running the removal before the insert keeps at most one entry per non-blank accept
        // command. Entries with a blank accept never replace each other.
        if (!accept.isBlank()) LIST.removeIf(x -> x.accept.equals(accept));
        // Inserting at index 0 keeps the list newest first, so the trim below drops from the tail:
        // a 41st entry evicts the oldest.
        LIST.add(0, new Notice(type, title, text, accept, decline));
        while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
        Minecraft mc = Minecraft.getInstance();
        // entries also echo into chat with clickable [Accept]/[Decline]
        // (opt-out via noticeChat)
        if (ClientSettings.noticeChat && mc.player != null)
            chat(mc, title, text, accept, decline);
        // Toasts and chat echoes are skipped while no player exists, but the entry is still
        // stored.
        if (toast && mc.player != null)
            Popups.notice(type, title, text);
    }

    /** The chat echo: "★  title – text  [Accept] [Decline]" — buttons run
     *  the same commands the inbox would. */
    private static void chat(Minecraft mc, Component title, Component text,
                             String accept, String decline) {
        MutableComponent line = Component.literal(" ★ ").withStyle(ChatFormatting.GOLD)
                .append(title.copy().withStyle(ChatFormatting.WHITE));
        if (!text.getString().isBlank())
            line.append(Component.literal(" – ").withStyle(ChatFormatting.GRAY))
                    .append(text.copy().withStyle(ChatFormatting.GRAY));
        // Stored commands have no leading slash. The chat click event gets "/" prepended, while
        // run() hands the command to sendCommand as is.
        if (!accept.isBlank())
            line.append(" ").append(Component.translatable("velvevo.notice.accept")
                    .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + accept))));
        if (!decline.isBlank())
            line.append(" ").append(Component.translatable("velvevo.notice.decline")
                    .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + decline))));
        mc.gui.getChat().addMessage(line);
    }

    /** Marks every current entry as read. */
    public static void markAllRead() {
        for (var x : LIST) x.read = true;
    }

    /**
     * Notice does not override equals, so this removes that exact instance.
     */
    public static void remove(Notice n) {
        LIST.remove(n);
    }

    public static void clear() {
        LIST.clear();
    }

    /** Sends the button's server command, if any (empty = just dismiss), and
     *  drops the entry. */
    public static void run(Notice n, boolean accept) {
        String cmd = accept ? n.accept : n.decline;
        Minecraft mc = Minecraft.getInstance();
        // With no player the command is not sent, but the entry is still removed.
        if (!cmd.isBlank() && mc.player != null) mc.player.connection.sendCommand(cmd);
        remove(n);
    }
}
