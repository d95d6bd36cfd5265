/*
 * Lists and changes game rules by visiting every registered rule type with a GameRuleTypeVisitor.
 * Boolean and integer rules share one numeric form: booleans are stored as 1 or 0, and a Bool flag
 * tells the two kinds apart. A client can therefore show and edit both through the same value
 * field.
 */
package dev.velvevo.admin;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

/**
 * Spielregeln für die Verwaltung auflisten und setzen.
 */
public final class GameRuleEditor {

    private GameRuleEditor() {
    }

    /** Alle Regeln mit ihrem aktuellen Wert und ihrem Standardwert. */
    public static CompoundTag list(MinecraftServer server) {
        var rules = server.getGameRules();
        ListTag out = new ListTag();
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public void visitBoolean(GameRules.Key<GameRules.BooleanValue> key, GameRules.Type<GameRules.BooleanValue> type) {
                // The default comes from a freshly created rule of this type rather than the live
                // rule, so Def stays the built-in default.
                out.add(entry(key, true, rules.getRule(key).get() ? 1 : 0,
                        type.createRule().get() ? 1 : 0));
            }

            @Override
            public void visitInteger(GameRules.Key<GameRules.IntegerValue> key, GameRules.Type<GameRules.IntegerValue> type) {
                out.add(entry(key, false, rules.getRule(key).get(),
                        type.createRule().get()));
            }
        });
        CompoundTag root = new CompoundTag();
        root.put("Rules", out);
        return root;
    }

    private static CompoundTag entry(GameRules.Key<?> key, boolean bool, int value, int def) {
        CompoundTag t = new CompoundTag();
        t.putString("Id", key.getId());
        // The category enum name is lower-cased with Locale.ROOT, so the result does not change
        // with the server locale.
        t.putString("Cat", key.getCategory().name().toLowerCase(Locale.ROOT));
        t.putBoolean("Bool", bool);
        t.putInt("Val", value);
        t.putInt("Def", def);
        return t;
    }

    /** Setzt die Regel {@code id} auf {@code value}; {@code false}, wenn es sie nicht gibt. */
    public static boolean set(MinecraftServer server, String id, int value) {
        var rules = server.getGameRules();
        // A one-element array, because the anonymous visitor cannot assign a local variable; it
        // stays false when no rule has this id.
        final boolean[] done = {false};
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public void visitBoolean(GameRules.Key<GameRules.BooleanValue> key, GameRules.Type<GameRules.BooleanValue> type) {
                if (!key.getId().equals(id)) {
                    return;
                }
                // Any non-zero value turns a boolean rule on; for example, 5 sets it to true.
                rules.getRule(key).set(value != 0, server);
                done[0] = true;
            }

            @Override
            public void visitInteger(GameRules.Key<GameRules.IntegerValue> key, GameRules.Type<GameRules.IntegerValue> type) {
                if (!key.getId().equals(id)) {
                    return;
                }
                // Integer rules take the value unchanged.
                rules.getRule(key).set(value, server);
                done[0] = true;
            }
        });
        return done[0];
    }
}
