/*
 * Sends notice cards to one player at a time. send wraps the type, title, text and the two button
 * labels in a Payloads.Notice and sends it through PacketDistributor to that player only. info
 * reuses send with an empty text component and empty strings for both buttons.
 */
package dev.velvevo;

import dev.velvevo.network.Payloads;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Hinweis-Karten an einzelne Spieler.
 */
public final class Notices {

    private Notices() {
    }

    public static final String INVITE = "invite";
    public static final String WAYPOINT = "waypoint";
    public static final String TERRITORY = "territory";
    public static final String INFO = "info";
    public static final String EVENT = "event";

    /** Schickt dem Spieler eine Hinweis-Karte. */
    public static void send(ServerPlayer player, String type, Component title, Component text, String accept, String decline) {
        PacketDistributor.sendToPlayer(player, new Payloads.Notice(type, title, text, accept, decline));
    }

    /** Hinweis ohne Text und ohne Antwortknöpfe. */
    public static void info(ServerPlayer player, String type, Component title) {
        send(player, type, title, Component.empty(), "", "");
    }
}
