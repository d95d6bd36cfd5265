// Stand-in for Minecraft's net.minecraft.gametest.framework.TestCommand: "/test runall" and "/test run <name>" run the registered game tests, each in its own spot of the overworld, the server ticking meanwhile.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCommand {
    /** Tests stand this far apart (two chunks), in rows of eight, beside the world spawn. */
    private static final int SPACING = 32;
    private static final Logger LOGGER = LoggerFactory.getLogger(TestCommand.class);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test").requires(s -> s.hasPermission(2))
                .then(Commands.literal("runall").executes(c -> run(c.getSource(), GameTestRegistry.getAllTestFunctions())))
                .then(Commands.literal("run").then(Commands.argument("testName", StringArgumentType.word())
                        .executes(c -> {
                            String name = StringArgumentType.getString(c, "testName");
                            var test = GameTestRegistry.findTestFunction(name).orElseThrow(() ->
                                    new CommandSyntaxException(Component.literal("No test named " + name)));
                            return run(c.getSource(), List.of(test));
                        }))));
    }

    /**
     * Runs the tests one after another: the test method is called with a fresh helper (the template is
     * taken as an empty area at the surface), then the server ticks and the helper with it until the
     * test is done or its timeout has passed. One line per test, then a summary.
     */
    private static int run(CommandSourceStack source, List<GameTestRegistry.TestFunction> tests) {
        MinecraftServer server = source.getServer();
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        System.out.println("[test] Running " + tests.size() + " tests...");
        int passed = 0;
        for (int i = 0; i < tests.size(); i++) {
            GameTestRegistry.TestFunction test = tests.get(i);
            int x = spawn.getX() + SPACING * (2 + i % 8), z = spawn.getZ() + SPACING * (2 + i / 8);
            GameTestHelper helper = new GameTestHelper(level, new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z));
            try {
                test.method().invoke(null, helper);
            } catch (InvocationTargetException e) {
                helper.fail(e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                helper.fail(e);
            }
            for (int t = 0; !helper.isDone() && t < test.timeoutTicks(); t++) {
                server.tickServer();
                helper.tick();
            }
            if (!helper.isDone()) helper.timeOut();
            if (helper.hasSucceeded()) {
                passed++;
                System.out.println("[test] " + test.name() + " passed");
            } else {
                Throwable e = helper.getError();
                if (!(e instanceof GameTestAssertException)) LOGGER.error("Game test {} threw", test.name(), e);
                String message = e instanceof GameTestAssertException ? e.getMessage() : e.toString();
                System.out.println("[test] " + test.name() + " failed: " + message);
            }
        }
        System.out.println("[test] " + passed + " passed, " + (tests.size() - passed) + " failed");
        return passed;
    }
}
