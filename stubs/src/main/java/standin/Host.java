// Stand-in host: does the game's part for the mod — loads the @Mod classes, posts the mod-bus events, runs an integrated server and the console verbs.
package standin;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * One process, one thread: the mod is loaded once ({@link #boot}); the integrated server can be
 * started and stopped again ({@link #startServer}, {@link #stopServer}), as a player leaves and
 * reopens a world. Console lines go to {@link #exec}.
 */
public final class Host {

    /** The other mods whose stand-ins may count as installed. */
    public static final Set<String> KNOWN_MODS = Set.of("create", "mekanism", "cobblemon", "jei", "curios");

    private static Host current;

    public final Path run;
    public final Dist dist;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final String playerName;
    public MinecraftServer server;
    /** The player at this console (op level 4). */
    public ServerPlayer player;
    /** Client half; null on a server-only host. */
    public ClientHost client;
    private boolean quit;

    private Host(Path run, Dist dist, String playerName) {
        this.run = run.toAbsolutePath().normalize();
        this.dist = dist;
        this.playerName = playerName;
    }

    /**
     * Loads the mod: the installed mods, the vanilla registries, the @Mod classes of this dist, then
     * the registration events of the mod bus.
     */
    public static Host boot(Path run, Set<String> mods, Dist dist, String playerName) {
        if (current != null) throw new IllegalStateException("The mod is already loaded in this process");
        System.setProperty("velvevo.run", run.toAbsolutePath().normalize().toString());
        Host host = current = new Host(run, dist, playerName);
        ModList.get().add("minecraft", "Minecraft");
        ModList.get().add("neoforge", "NeoForge");
        for (String m : mods) {
            if (!KNOWN_MODS.contains(m)) throw new IllegalArgumentException("Unknown mod: " + m + " (known: " + KNOWN_MODS + ")");
            ModList.get().add(m, m);
        }
        Bootstrap.bootStrap();
        ModLoading.construct(host.modBus, dist);
        host.postRegistration();
        if (dist == Dist.CLIENT) host.client = ClientHost.create(host);
        return host;
    }

    private void postRegistration() {
        RegisterEvent.postAll(modBus);
        TagLoader.loadFromClasspath();
        modBus.post(new RegisterCapabilitiesEvent());
        var attributes = new LinkedHashMap<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>,
                net.minecraft.world.entity.ai.attributes.AttributeSupplier>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new RegisterPayloadHandlersEvent());
        CreativeModeTabs.buildContentsHook = (tab, sink) -> modBus.post(new BuildCreativeModeTabContentsEvent(tab, sink));
    }

    /** Opens the world: a new integrated server over {@code <run>/world}, with this console's player logged in. */
    public void startServer() {
        if (server != null) throw new IllegalStateException("The server is running");
        server = client != null ? new net.minecraft.client.server.IntegratedServer(run) : new MinecraftServer(run);
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, server.getPackRepository()::addPack));
        server.start();
        player = server.addPlayer(playerName, offlineId(playerName), 4, p -> {
            if (client != null) client.join(p);
            else NetworkRegistry.setLocalPlayer(p);
        });
        pump();
    }

    /** Closes the world: everyone logs out, the world is saved, ServerStoppedEvent is posted. */
    public void stopServer() {
        if (server == null) return;
        if (client != null) client.leave();
        server.stop();
        NetworkRegistry.setLocalPlayer(null);
        server = null;
        player = null;
    }

    public boolean quitRequested() {
        return quit;
    }

    /** Runs queued server tasks and delivers queued payloads both ways until nothing is left. */
    public void pump() {
        for (int round = 0; round < 100; round++) {
            int done = 0;
            if (server != null) server.runAllTasks();
            done += NetworkRegistry.drainToServer();
            done += NetworkRegistry.drainToClient();
            if (client != null) done += client.runTasks();
            if (done == 0) return;
        }
    }

    /** Advances the game by n ticks: the server ticks, then the client. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (server != null) server.tickServer();
            pump();
            if (client != null) client.tick();
            pump();
        }
    }

    /** One console line. */
    public void exec(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (line.equals("quit")) {
                quit = true;
                return;
            }
            if (line.equals("start")) {
                startServer();
                return;
            }
            if (line.equals("stop")) {
                stopServer();
                return;
            }
            if (server == null) {
                out().println("[host] no world is open (start opens it)");
                return;
            }
            if (!Verbs.run(this, line)) out().println("[host] unknown verb: " + line.split(" ")[0] + " (help lists them)");
        } catch (RuntimeException e) {
            out().println("[host] " + e);
        }
        pump();
    }

    public ServerPlayer playerNamed(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    /** Logs in a second player (no client of its own, op level 0). */
    public ServerPlayer login(String name) {
        ServerPlayer p = server.addPlayer(name, offlineId(name), 0);
        pump();
        return p;
    }

    /** The id an offline-mode server gives a player name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public static PrintStream out() {
        return System.out;
    }

    /** Parses the start's arguments: {@code --mods a,b}, {@code --run <dir>}, {@code --name <player>}. */
    public static Host fromArgs(String[] args) {
        Set<String> mods = new LinkedHashSet<>();
        Path run = Path.of(System.getProperty("velvevo.run", "run"));
        String name = "Dev";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mods" -> mods.addAll(Arrays.stream(args[++i].split(",")).map(String::strip)
                        .filter(s -> !s.isEmpty()).toList());
                case "--run" -> run = Path.of(args[++i]);
                case "--name" -> name = args[++i];
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        return boot(run, mods, Dist.CLIENT, name);
    }

    static String itemId(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }
}
