// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: action + value attached to a text style (kept, not shown).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) { return action == wanted ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }

    @Override public int hashCode() { return Objects.hash(action, value); }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static final class Action<T> {
        /**
         * Only the show_text action exists in this stub; Minecraft also defines show_item and
         * show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
