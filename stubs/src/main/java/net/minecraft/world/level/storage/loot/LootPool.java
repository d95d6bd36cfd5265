// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: rolls (plus luck bonus) weighted picks among entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootPool {
    private final LootJson.NumberProvider rolls;
    private final LootJson.NumberProvider bonusRolls;
    private final List<LootJson.Entry> entries;
    private final List<LootItemCondition> conditions;
    private final List<LootJson.LootFunction> functions;

    LootPool(LootJson.NumberProvider rolls, LootJson.NumberProvider bonusRolls, List<LootJson.Entry> entries,
            List<LootItemCondition> conditions, List<LootJson.LootFunction> functions) {
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
        this.entries = entries;
        this.conditions = conditions;
        this.functions = functions;
    }

    /** Unless a pool condition fails: roll N times, each time picking one candidate by weight. */
    public void addRandomItems(Consumer<ItemStack> out, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return;
        Consumer<ItemStack> decorated = stack -> out.accept(LootJson.applyFunctions(functions, stack, ctx));
        int n = rolls.getInt(ctx) + (int) Math.floor(bonusRolls.getFloat(ctx) * ctx.getLuck());
        for (int i = 0; i < n; i++) addRandomItem(decorated, ctx);
    }

    private void addRandomItem(Consumer<ItemStack> out, LootContext ctx) {
        List<LootJson.Entry> candidates = new ArrayList<>();
        int total = 0;
        // Every expanded candidate is kept here, whatever its weight, so a lone candidate with
        // weight zero still drops; vanilla keeps only candidates of positive weight and rolls
        // nothing when their total weight is zero.
        for (LootJson.Entry e : entries) e.expand(ctx, candidates::add);
        if (candidates.isEmpty()) return;
        if (candidates.size() == 1) {
            candidates.get(0).createItems(ctx, out);
            return;
        }
        for (LootJson.Entry c : candidates) total += c.getWeight(ctx.getLuck());
        if (total <= 0) return;
        int pick = ctx.getRandom().nextInt(total);
        for (LootJson.Entry c : candidates) {
            pick -= c.getWeight(ctx.getLuck());
            if (pick < 0) {
                c.createItems(ctx, out);
                return;
            }
        }
    }
}
