// Stand-in for Minecraft's net.minecraft.advancements.CriterionProgress: when a criterion was obtained, if it was.
package net.minecraft.advancements;

import java.time.Instant;
import org.jetbrains.annotations.Nullable;

public class CriterionProgress {
    @Nullable private Instant obtained;

    public CriterionProgress() {
    }

    public CriterionProgress(@Nullable Instant obtained) {
        this.obtained = obtained;
    }

    public boolean isDone() { return obtained != null; }

    public void grant() { obtained = Instant.now(); }

    public void revoke() { obtained = null; }

    @Nullable
    public Instant getObtained() { return obtained; }
}
