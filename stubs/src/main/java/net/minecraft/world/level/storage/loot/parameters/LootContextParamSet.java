// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: which parameters a kind of loot roll needs and may have.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/**
 * Keeps required and allowed loot parameters, with no builder or validation unlike Minecraft's
 * class.
 */
public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> allowed;

    public LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        java.util.Set<LootContextParam<?>> all = new java.util.HashSet<>(required);
        all.addAll(optional);
        this.allowed = Set.copyOf(all);
    }

    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    public Set<LootContextParam<?>> getAllowed() {
        return allowed;
    }

    public boolean isAllowed(LootContextParam<?> param) {
        return allowed.contains(param);
    }
}
