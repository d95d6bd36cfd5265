// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private List<List<String>> requirements = List.of();

    /** Adapts to the advancement's criteria (keeping what was already obtained). */
    public void update(Advancement advancement) {
        Map<String, CriterionProgress> old = new LinkedHashMap<>(criteria);
        criteria.clear();
        for (String c : advancement.criteria().keySet()) criteria.put(c, old.getOrDefault(c, new CriterionProgress()));
        requirements = advancement.requirements();
    }

    /** Done when every requirement group has at least one obtained criterion. */
    public boolean isDone() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            boolean any = false;
            for (String c : group) {
                CriterionProgress p = criteria.get(c);
                if (p != null && p.isDone()) any = true;
            }
            if (!any) return false;
        }
        return true;
    }

    public boolean hasProgress() {
        for (CriterionProgress p : criteria.values()) if (p.isDone()) return true;
        return false;
    }

    public boolean grantProgress(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || p.isDone()) return false;
        p.grant();
        return true;
    }

    public boolean revokeProgress(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || !p.isDone()) return false;
        p.revoke();
        return true;
    }

    @Nullable
    public CriterionProgress getCriterion(String criterion) { return criteria.get(criterion); }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (!v.isDone()) out.add(k); });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (v.isDone()) out.add(k); });
        return out;
    }

    /**
     * Counts obtained criteria over all criteria, while Minecraft counts requirement groups
     * holding an obtained criterion over all groups, so the two differ when a group has several
     * criteria.
     */
    public float getPercent() {
        if (criteria.isEmpty()) return 0;
        long done = criteria.values().stream().filter(CriterionProgress::isDone).count();
        return (float) done / criteria.size();
    }

    Map<String, CriterionProgress> criteria() { return criteria; }
}
