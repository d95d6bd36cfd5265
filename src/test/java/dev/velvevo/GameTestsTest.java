/*
 * Opens a world with all five compat mods loaded, runs every game test, and requires each reported
 * test to have passed. Both the per-test lines and the summary must give 47.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The mod's own game tests, run by "/test runall". */
class GameTestsTest extends HostTest {

    @Test
    void everyTestIsRunAndReported() {
        start("create", "mekanism", "cobblemon", "jei", "curios");
        String out = exec("/test runall");
        Matcher m = Pattern.compile("\\[test] velvevogametests\\.(\\w+) (passed|failed)").matcher(out);
        int reported = 0;
        while (m.find()) {
            reported++;
            // The message names the failing test.
            assertEquals("passed", m.group(2), m.group(1));
        }
        // The per-line count must agree with the summary, so no test may go unreported.
        assertEquals(47, reported);
        assertTrue(out.contains("[test] 47 passed, 0 failed"), out);
    }
}
