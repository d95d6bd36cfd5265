// Stand-in for Minecraft's net.minecraft.Util: misc helpers.
package net.minecraft;

import java.util.List;
import net.minecraft.util.RandomSource;

public final class Util {
    private Util() {}

    /** Fisher-Yates shuffle with the given random source. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
