package dev.velvevo.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One granular access rule of a territory: applies {@code actions} to a
 * block, an entity or an item stack matched by a key. Three kinds:
 *
 * <ul>
 *   <li>{@link #BLOCK}  — block id / tag / {@code "<ns>:*"} or a
 *       {@code be:&lt;typeId&gt;} block-entity marker;</li>
 *   <li>{@link #ENTITY} — entity type id / tag / {@code "<ns>:*"};</li>
 *   <li>{@link #ITEM}   — item id / tag / {@code "<ns>:*"}, matched
 *       against a non-empty stack.</li>
 * </ul>
 *
 * <p>{@code kind} and {@code level} are clamped into range, {@code target}
 * is stripped and {@code actions} is masked to the bits valid for the kind.
 */
public record TerritoryRule(int kind, String target, int actions, int level) {

    /**
     * Kind values outside 0..2 never survive construction: -1 becomes BLOCK and 5 becomes ITEM.
     */
    public static final int BLOCK = 0;
    public static final int ENTITY = 1;
    public static final int ITEM = 2;

    /**
     * Actions form a bit mask. PLACE is kept only on BLOCK rules; the constructor drops it for
     * entity and item rules.
     */
    public static final int BREAK = 1;
    public static final int PLACE = 1 << 1;
    public static final int USE = 1 << 2;
    public static final int ALL = BREAK | PLACE | USE;

    public static final int MAX_PER_TERRITORY = 64;

    /**
     * Missing fields decode as kind BLOCK, actions USE and level 0. Every decoded value still goes
     * through the compact constructor, so clamping and masking apply to saved data too.
     */
    public static final Codec<TerritoryRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("kind", BLOCK).forGetter(TerritoryRule::kind),
            Codec.STRING.fieldOf("target").forGetter(TerritoryRule::target),
            Codec.INT.optionalFieldOf("actions", USE).forGetter(TerritoryRule::actions),
            Codec.INT.optionalFieldOf("level", 0).forGetter(TerritoryRule::level)
    ).apply(i, (kind, target, actions, level) ->
            new TerritoryRule(kind, target, actions, level)));

    public TerritoryRule {
        kind = Math.max(BLOCK, Math.min(ITEM, kind));
        target = target == null ? "" : target.strip();
        // Clamp to bits that exist for the kind: blocks take break/place/use,
        // entities and items only break|use.
        actions = actions & (kind == BLOCK ? ALL : (BREAK | USE));
        // Level is clamped into 0..2, so 7 becomes 2 and -3 becomes 0.
        level = Math.max(0, Math.min(2, level));
    }

    /** Block rule. */
    public TerritoryRule(String target, int actions, int level) {
        this(BLOCK, target, actions, level);
    }

    /**
     * Target grammar check. The {@code be:} form only exists for
     * {@link #BLOCK}: a block-entity marker has no meaning for an entity
     * or an item.
     */
    public static boolean validTarget(int kind, String t) {
        // The 120-character limit is checked before stripping, so surrounding whitespace counts
        // toward it.
        if (t == null || t.isBlank() || t.length() > 120) return false;
        String s = t.strip();
        if (s.startsWith("#")) return ResourceLocation.tryParse(s.substring(1)) != null;
        // Outside BLOCK, a "be:" target is checked as a plain id and never as a block-entity
        // marker.
        if (kind == BLOCK && s.startsWith("be:"))
            return ResourceLocation.tryParse(s.substring(3)) != null;
        if (s.endsWith(":*")) {
            String ns = s.substring(0, s.length() - 2);
            // A wildcard namespace must be non-empty and use only lowercase letters, digits, '_',
            // '.' or '-'. For example, "Mod:*" is rejected.
            return !ns.isEmpty() && ns.matches("[a-z0-9_.-]+");
        }
        return ResourceLocation.tryParse(s) != null;
    }

    public static boolean validTarget(String t) {
        return validTarget(BLOCK, t);
    }

    /** Same kind, target and (masked) actions. */
    public boolean same(int kind, String target, int actions) {
        // A null target here throws, because strip() is called on it. The actions are masked the
        // same way as in the constructor, so PLACE on a non-BLOCK rule compares as absent.
        return this.kind == kind && this.target.equals(target.strip())
                && this.actions == (actions & (kind == BLOCK ? ALL : (BREAK | USE)));
    }

    /**
     * Specificity of the match (lower = more specific = priority), 0 = no
     * match. BLOCK only semantics — entity/item rules return 0.
     */
    public int match(Level level, BlockPos pos, BlockState state) {
        // Specificity ranks: 1 for an exact id, 2 for a block-entity marker, 3 for a tag and 4 for
        // a namespace wildcard. Lower wins in best().
        if (kind != BLOCK) return 0;
        String t = target;
        if (t.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(t.substring(1));
            return rl != null && state.is(TagKey.create(Registries.BLOCK, rl)) ? 3 : 0;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (t.startsWith("be:")) {
            ResourceLocation rl = ResourceLocation.tryParse(t.substring(3));
            BlockEntity be = rl == null ? null : level.getBlockEntity(pos);
            // The marker matches only if a block entity exists at pos and its type id equals the
            // marker id.
            return be != null && rl.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())) ? 2 : 0;
        }
        // The namespace must match exactly. For example, "minecraft:*" matches minecraft:stone
        // with 4.
        if (t.endsWith(":*"))
            return key.getNamespace().equals(t.substring(0, t.length() - 2)) ? 4 : 0;
        ResourceLocation rl = ResourceLocation.tryParse(t);
        return rl != null && rl.equals(key) ? 1 : 0;
    }

    public int matchEntity(Entity entity) {
        if (kind != ENTITY) return 0;
        String t = target;
        if (t.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(t.substring(1));
            return rl != null && entity.getType().is(
                    TagKey.create(Registries.ENTITY_TYPE, rl)) ? 3 : 0;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (t.endsWith(":*"))
            return key.getNamespace().equals(t.substring(0, t.length() - 2)) ? 4 : 0;
        ResourceLocation rl = ResourceLocation.tryParse(t);
        return rl != null && rl.equals(key) ? 1 : 0;
    }

    public int matchItem(ItemStack stack) {
        // An empty stack never matches any item rule.
        if (kind != ITEM || stack.isEmpty()) return 0;
        String t = target;
        if (t.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(t.substring(1));
            return rl != null && stack.is(TagKey.create(Registries.ITEM, rl)) ? 3 : 0;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (t.endsWith(":*"))
            return key.getNamespace().equals(t.substring(0, t.length() - 2)) ? 4 : 0;
        ResourceLocation rl = ResourceLocation.tryParse(t);
        return rl != null && rl.equals(key) ? 1 : 0;
    }

    /** Most specific (lowest positive match) rule carrying the given
     * action bit, or null. */
    public static TerritoryRule best(List<TerritoryRule> rules, Level level, BlockPos pos,
                                     BlockState state, int actionBit) {
        TerritoryRule best = null;
        int bestSpec = Integer.MAX_VALUE;
        for (TerritoryRule r : rules) {
            // Rules lacking the requested action bit are skipped before any matching is done.
            if ((r.actions & actionBit) == 0) continue;
            int spec = r.match(level, pos, state);
            // A result of 0 means no match and is never selected. A strictly smaller value is
            // needed to replace the current best.
            if (spec > 0 && spec < bestSpec) {
                best = r;
                bestSpec = spec;
            } // ties: first one in list order wins
        }
        return best;
    }

    public static TerritoryRule bestEntity(List<TerritoryRule> rules, Entity entity,
                                           int actionBit) {
        TerritoryRule best = null;
        int bestSpec = Integer.MAX_VALUE;
        for (TerritoryRule r : rules) {
            if ((r.actions & actionBit) == 0) continue;
            int spec = r.matchEntity(entity);
            if (spec > 0 && spec < bestSpec) {
                best = r;
                bestSpec = spec;
            }
        }
        return best;
    }

    public static TerritoryRule bestItem(List<TerritoryRule> rules, ItemStack stack,
                                         int actionBit) {
        TerritoryRule best = null;
        int bestSpec = Integer.MAX_VALUE;
        for (TerritoryRule r : rules) {
            if ((r.actions & actionBit) == 0) continue;
            int spec = r.matchItem(stack);
            if (spec > 0 && spec < bestSpec) {
                best = r;
                bestSpec = spec;
            }
        }
        return best;
    }
}
