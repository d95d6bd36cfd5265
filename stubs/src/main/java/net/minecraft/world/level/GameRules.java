// Stand-in for Minecraft's net.minecraft.world.level.GameRules.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public static class GameRuleTypeVisitor {
    }
    public static class IntegerValue {
    }
    public static class Key {
    }
    public static class Type {
    }
}
