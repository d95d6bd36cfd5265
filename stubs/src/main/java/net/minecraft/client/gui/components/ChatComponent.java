// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: keeps client chat lines and prints each as "[chat] text".
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    /** Every line added, oldest first (for the host). */
    public List<Component> messages() {
        return messages;
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
    }
}
