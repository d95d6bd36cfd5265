// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: a running game test: relative positions, assertions, delayed steps, success/failure.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * The host creates one per test ({@code new GameTestHelper(level, origin)}), calls the test method, then
 * {@link #tick()} once per server tick until {@link #isDone()} (or the timeout, then {@link #timeOut()}).
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Step> steps = new ArrayList<>();
    private long tick;
    private boolean done;
    @Nullable private Throwable error;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin.immutable();
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public BlockPos relativePos(BlockPos absolute) { return absolute.subtract(origin); }

    // --- blocks ------------------------------------------------------------------------------

    public BlockState getBlockState(BlockPos relative) { return level.getBlockState(absolutePos(relative)); }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        return (T) level.getBlockEntity(absolutePos(relative));
    }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) { level.setBlock(absolutePos(relative), state, 3); }

    public void assertBlockPresent(Block block, BlockPos relative) {
        BlockState state = getBlockState(relative);
        if (!state.is(block)) throw new GameTestAssertException("Expected " + block + " at " + relative + ", got " + state.getBlock());
    }

    // --- assertions & outcome ---------------------------------------------------------------

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeed() {
        if (!done) {
            done = true;
            steps.clear();
        }
    }

    /** Marks the test failed (first failure wins). */
    public void fail(Throwable t) {
        if (!done) {
            done = true;
            error = t;
            steps.clear();
        }
    }

    public void timeOut() { fail(new GameTestAssertException("Timed out after " + tick + " ticks")); }

    public boolean isDone() { return done; }

    public boolean hasSucceeded() { return done && error == null; }

    @Nullable
    public Throwable getError() { return error; }

    public long getTick() { return tick; }

    // --- scheduling --------------------------------------------------------------------------

    /** Runs the step {@code delay} ticks from now. */
    public void runAfterDelay(long delay, Runnable step) { steps.add(new Step(tick + delay, step)); }

    /** Runs the step when the test has run {@code tickTime} ticks. */
    public void runAtTickTime(long tickTime, Runnable step) { steps.add(new Step(tickTime, step)); }

    /** Advances one tick and runs due steps; a thrown exception fails the test. */
    public void tick() {
        if (done) return;
        tick++;
        for (Step s : List.copyOf(steps)) {
            if (done) return;
            if (s.at() > tick) continue;
            steps.remove(s);
            try {
                s.step().run();
            } catch (Throwable t) {
                fail(t);
            }
        }
    }

    private record Step(long at, Runnable step) {
    }
}
