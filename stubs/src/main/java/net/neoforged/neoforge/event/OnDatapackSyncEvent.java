// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: data is synced to one joining player or, after a reload, to all.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final List<ServerPlayer> players;
    @Nullable
    private final ServerPlayer player;

    /** player null = reload: every player of the list gets the data. */
    public OnDatapackSyncEvent(List<ServerPlayer> players, @Nullable ServerPlayer player) {
        this.players = List.copyOf(players);
        this.player = player;
    }

    /** The joining player; null after a reload. */
    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public Stream<ServerPlayer> getRelevantPlayers() {
        return player != null ? Stream.of(player) : players.stream();
    }
}
