package dev.velvevo.quest;

import dev.velvevo.progress.PlayerProgress;

import java.util.List;

/**
 * Voraussetzungen als Textangaben.
 *
 * <p>Syntax der Liste {@code requirements}:
 * {@code quest:<id>}, {@code stage:<name>} (oder nackt), {@code chapter:<id>}.
 * Ein vorangestelltes {@code !} kehrt die Bedingung um. Ein unbekanntes Kapitel
 * gilt als erfüllt.
 */
public final class Requirements {
    private Requirements() {}

    /**
     * Only one leading "!" is stripped; "!!x" tests the stage named "!x". Any text without a known
     * prefix is a stage name, e.g. "foo" checks stage "foo".
     */
    public static boolean met(String req, QuestBook book, PlayerProgress progress) {
        boolean negate = req.startsWith("!");
        String r = negate ? req.substring(1) : req;
        boolean value;
        if (r.startsWith("quest:")) value = progress.isCompleted(r.substring(6));
        else if (r.startsWith("chapter:")) {
            Chapter c = book.chapter(r.substring(8));
            value = c == null || c.isComplete(progress);
        }
        else value = progress.stages.contains(r.startsWith("stage:") ? r.substring(6) : r);
        return negate != value;
    }

    /**
     * An empty list is always met.
     */
    public static boolean all(List<String> reqs, QuestBook book, PlayerProgress progress) {
        for (String r : reqs) if (!met(r, book, progress)) return false;
        return true;
    }
}
