// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestRegistry: the game tests found in the loaded mods' @GameTestHolder classes.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class GameTestRegistry {
    private static final List<TestFunction> TESTS = new ArrayList<>();

    /** A test: "class.method" (lower case, as the /test command names it), the method and its timeout. */
    public record TestFunction(String name, Method method, int timeoutTicks) {
    }

    /** Registers the static @GameTest methods of a holder class. */
    public static void register(Class<?> holder) {
        for (Method m : holder.getDeclaredMethods()) {
            GameTest t = m.getAnnotation(GameTest.class);
            if (t == null || !Modifier.isStatic(m.getModifiers())) continue;
            TESTS.add(new TestFunction((holder.getSimpleName() + "." + m.getName()).toLowerCase(Locale.ROOT), m, t.timeoutTicks()));
        }
        TESTS.sort(Comparator.comparing(TestFunction::name));
    }

    public static List<TestFunction> getAllTestFunctions() {
        return List.copyOf(TESTS);
    }

    public static Optional<TestFunction> findTestFunction(String name) {
        return TESTS.stream().filter(t -> t.name().equals(name)).findFirst();
    }
}
