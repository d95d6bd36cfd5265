// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: prioritised goals; runs them only when ticked.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public List<WrappedGoal> getAvailableGoals() { return goals; }

    /** Stops goals that can't continue, starts usable ones, ticks the running ones. */
    public void tick() {
        // Every usable goal runs at once here, while Minecraft starts a goal only if no running
        // goal of higher priority holds one of its control flags.
        for (WrappedGoal w : goals) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) w.stop();
            else if (!w.isRunning() && w.getGoal().canUse()) w.start();
        }
        for (WrappedGoal w : goals) if (w.isRunning()) w.getGoal().tick();
    }

    public static class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        public WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        public int getPriority() { return priority; }

        public Goal getGoal() { return goal; }

        public boolean isRunning() { return running; }

        public void start() {
            running = true;
            goal.start();
        }

        public void stop() {
            running = false;
            goal.stop();
        }
    }
}
