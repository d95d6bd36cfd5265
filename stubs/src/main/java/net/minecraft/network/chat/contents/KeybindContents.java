// Stand-in for Minecraft's net.minecraft.network.chat.contents.KeybindContents: a key binding name (shown as its name).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public String resolve() { return Language.getInstance().getOrDefault(name); }
}
