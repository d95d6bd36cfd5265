// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier: the modifier key a key mapping needs held.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL(2, "Ctrl"), SHIFT(1, "Shift"), ALT(4, "Alt"), NONE(0, "");

    private final int glfwMask;
    private final String label;

    KeyModifier(int glfwMask, String label) {
        this.glfwMask = glfwMask;
        this.label = label;
    }

    /** Parses a modifier name; anything unknown gives NONE. */
    public static KeyModifier valueFromString(String name) {
        try {
            return valueOf(name);
        } catch (NullPointerException | IllegalArgumentException e) {
            return NONE;
        }
    }

    /** Whether this modifier is satisfied by the GLFW modifier bits {@code mods}. */
    public boolean isActive(int mods) {
        return this == NONE ? (mods & 7) == 0 : (mods & glfwMask) != 0;
    }

    /** "Shift + K" style label; just the key for NONE. */
    public String combinedName(String keyName) {
        return this == NONE ? keyName : label + " + " + keyName;
    }
}
