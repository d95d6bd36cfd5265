// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the registered payloads and the
// two in-process delivery queues (to-server, to-client) that the single-threaded host drains.
package net.neoforged.neoforge.network.registration;

import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;

public final class NetworkRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Which way(s) a payload may travel. */
    public enum Flow { TO_CLIENT, TO_SERVER, BIDIRECTIONAL }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
        boolean toServer() { return flow != Flow.TO_CLIENT; }
        boolean toClient() { return flow != Flow.TO_SERVER; }
    }

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();
    private static final Deque<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Deque<Runnable> TO_CLIENT = new ArrayDeque<>();
    private static ServerPlayer localPlayer;
    private static Player clientPlayer;

    private NetworkRegistry() {}

    // ---- registration (called by PayloadRegistrar) ----

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
        if (ENTRIES.containsKey(type.id())) throw new IllegalStateException("Payload registered twice: " + type.id());
        ENTRIES.put(type.id(), new Entry<>(type, codec, handler, flow, version));
    }

    public static Map<ResourceLocation, Entry<?>> entries() { return Collections.unmodifiableMap(ENTRIES); }

    /** Forgets all registrations and queued payloads (for a fresh boot). */
    public static void reset() {
        ENTRIES.clear();
        TO_SERVER.clear();
        TO_CLIENT.clear();
        localPlayer = null;
        clientPlayer = null;
    }

    // ---- host setup ----

    /** The server player that belongs to the local client (receives client-bound payloads); null = no client. */
    public static void setLocalPlayer(ServerPlayer player) { localPlayer = player; }

    public static ServerPlayer getLocalPlayer() { return localPlayer; }

    /** The client-side player returned by {@link IPayloadContext#player()} in client-bound handlers (may stay null). */
    public static void setClientPlayer(Player player) { clientPlayer = player; }

    // ---- queues ----

    public static int pendingToServer() { return TO_SERVER.size(); }

    public static int pendingToClient() { return TO_CLIENT.size(); }

    /** Runs the server-side handlers of all queued client-to-server payloads (including ones queued meanwhile). */
    public static int drainToServer() { return drain(TO_SERVER); }

    /** Runs the client-side handlers of all queued server-to-client payloads (including ones queued meanwhile). */
    public static int drainToClient() { return drain(TO_CLIENT); }

    private static int drain(Deque<Runnable> queue) {
        int n = 0;
        Runnable r;
        while ((r = queue.poll()) != null) {
            n++;
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Payload handler failed", e);
            }
        }
        return n;
    }

    // ---- sending (called by PacketDistributor) ----

    /** Client -> server: queued for the server handler, with the local client's server player as sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> e = entry(payload);
        if (!e.toServer()) throw new IllegalStateException("Payload " + e.type().id() + " is not registered to be sent to the server");
        CustomPacketPayload copy = roundTrip(e, payload);
        if (copy == null) return;
        ServerPlayer sender = localPlayer;
        if (sender == null) {
            LOGGER.warn("Dropping payload {} to server: no local player", e.type().id());
            return;
        }
        TO_SERVER.add(() -> handle(e, copy, new Context(PacketFlow.SERVERBOUND, sender)));
    }

    /** Server -> client: queued for the client handler if this player is the local client's; dropped otherwise. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> e = entry(payload);
        if (!e.toClient()) throw new IllegalStateException("Payload " + e.type().id() + " is not registered to be sent to clients");
        CustomPacketPayload copy = roundTrip(e, payload);
        if (copy == null || player == null || player != localPlayer) return;
        TO_CLIENT.add(() -> handle(e, copy, new Context(PacketFlow.CLIENTBOUND, clientPlayer)));
    }

    private static Entry<?> entry(CustomPacketPayload payload) {
        Entry<?> e = ENTRIES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Unregistered payload: " + payload.type().id());
        return e;
    }

    /** Encodes the payload with its stream codec into a fresh buffer and decodes it again (null on failure). */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> e, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.shared());
        try {
            e.codec().encode(buf, (T) payload);
            T copy = e.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding");
            return copy;
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to encode/decode payload {}", e.type().id(), ex);
            return null;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Entry<T> e, CustomPacketPayload payload, IPayloadContext ctx) {
        if (e.handler() != null) e.handler().handle((T) payload, ctx);
    }

    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }

        @Override public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) sendToPlayer((ServerPlayer) player, payload);
            else sendToServer(payload);
        }

        @Override public void disconnect(Component reason) {
            LOGGER.warn("Disconnect requested: {}", reason.getString());
        }
    }
}
