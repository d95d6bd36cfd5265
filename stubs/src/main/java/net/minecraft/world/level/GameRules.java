// Stand-in for Minecraft's net.minecraft.world.level.GameRules: named boolean/integer rules with defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class GameRules {
    /**
     * Kept in declaration order; Minecraft sorts rule types by id, so visitGameRuleTypes, the
     * constructor and createTag see a different order there.
     */
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", Category.MOBS, true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = bool("keepInventory", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DOMOBLOOT = bool("doMobLoot", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = bool("doTileDrops", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = bool("naturalRegeneration", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_PVP = bool("pvp", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = bool("sendCommandFeedback", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn", Category.PLAYER, false);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", Category.UPDATES, 3);
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = integer("spawnRadius", Category.PLAYER, 10);
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = integer("maxEntityCramming", Category.MOBS, 24);
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage", Category.PLAYER, 100);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    private static Key<BooleanValue> bool(String id, Category category, boolean def) {
        Key<BooleanValue> key = new Key<>(id, category);
        TYPES.put(key, new Type<>(() -> new BooleanValue(def), true));
        return key;
    }

    private static Key<IntegerValue> integer(String id, Category category, int def) {
        Key<IntegerValue> key = new Key<>(id, category);
        TYPES.put(key, new Type<>(() -> new IntegerValue(def), false));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    @SuppressWarnings("unchecked")
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        TYPES.forEach((key, type) -> {
            // Only the typed callback runs; Minecraft's visitor also has a generic visit, called
            // before the typed one for every rule.
            if (type.bool) visitor.visitBoolean((Key<BooleanValue>) key, (Type<BooleanValue>) type);
            else visitor.visitInteger((Key<IntegerValue>) key, (Type<IntegerValue>) type);
        });
    }

    /** All rule values by id, for saving with the world. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((key, value) -> tag.putString(key.getId(), value.serialize()));
        return tag;
    }

    /** Reads rule values written by {@link #createTag()}; unknown ids are ignored. */
    public void loadFromTag(CompoundTag tag) {
        rules.forEach((key, value) -> {
            if (tag.contains(key.getId())) value.deserialize(tag.getString(key.getId()));
        });
    }

    public enum Category {
        PLAYER,
        MOBS,
        SPAWNING,
        DROPS,
        UPDATES,
        CHAT,
        MISC
    }

    /**
     * Keys compare by identity here but by id in Minecraft, whose registration also throws on a
     * duplicate id; here a repeated id just adds a second rule.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;
        private final boolean bool;

        Type(Supplier<T> factory, boolean bool) {
            this.factory = factory;
            this.bool = bool;
        }

        public T createRule() {
            return factory.get();
        }
    }

    public abstract static class Value<T extends Value<T>> {
        abstract String serialize();

        abstract void deserialize(String text);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, @Nullable MinecraftServer server) {
            // Only stores the value; Minecraft also runs the rule's change callback with the given
            // server.
            this.value = value;
        }

        @Override
        String serialize() {
            return Boolean.toString(value);
        }

        @Override
        void deserialize(String text) {
            value = Boolean.parseBoolean(text);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, @Nullable MinecraftServer server) {
            // Likewise no change callback runs.
            this.value = value;
        }

        @Override
        String serialize() {
            return Integer.toString(value);
        }

        @Override
        void deserialize(String text) {
            try {
                // Unparsable text keeps the old value here, while Minecraft sets the rule to 0.
                value = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                // keeps the old value
            }
        }
    }

    public interface GameRuleTypeVisitor {
        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {
        }

        default void visitInteger(Key<IntegerValue> key, Type<IntegerValue> type) {
        }
    }
}
