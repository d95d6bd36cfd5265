package dev.velvevo.quest;

import java.util.concurrent.ThreadLocalRandom;

/** Generates short random hex ids for new objects. */
public final class Ids {

    private Ids() {}

    /**
     * Set by every random() call, including codec defaults that fill a missing id.
     * consumeGenerated() reads the flag and clears it.
     */
    private static boolean generated; // set whenever an id is generated, cleared by consumeGenerated()

    public static String random() {
        generated = true;
        // 8 hex chars
        return String.format("%08x", ThreadLocalRandom.current().nextInt());
    }

    public static boolean consumeGenerated() {
        boolean g = generated;
        generated = false;
        return g;
    }
}
