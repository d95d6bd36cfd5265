// Stand-in host, client half: the client mod-bus events, the local player's client, and the verbs for keys, mouse and screens.
package standin;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientHost {

    private final Host host;
    public final Minecraft mc;
    /** JEI, when it counts as installed (else null). */
    public final JeiHost jei = JeiHost.start();
    private ServerPlayer source;
    /** The server menu the client shows, to notice when the server opens another. */
    private AbstractContainerMenu shownMenu;
    /** The widgets as listed by the last screen verb, for click. */
    private List<AbstractWidget> widgets = List.of();

    private ClientHost(Host host, Minecraft mc) {
        this.host = host;
        this.mc = mc;
    }

    /** Posts the client's mod-bus events, as the game does while it starts. */
    static ClientHost create(Host host) {
        Minecraft mc = Minecraft.getInstance();
        var bus = host.modBus;
        bus.post(new RegisterKeyMappingsEvent(mc.options));
        mc.options.load();
        bus.post(new RegisterGuiLayersEvent(mc.gui.layers()));
        bus.post(new RegisterMenuScreensEvent());
        bus.post(new EntityRenderersEvent.RegisterRenderers(mc));
        bus.post(new RegisterItemDecorationsEvent());
        bus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        bus.post(new ModelEvent.RegisterAdditional(mc.getModelManager()));
        bus.post(new RegisterClientExtensionsEvent());
        bus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, pack -> { }));
        bus.post(new FMLClientSetupEvent());
        return new ClientHost(host, mc);
    }

    /** The local player's client joins the integrated server. */
    void join(ServerPlayer player) {
        MinecraftServer server = host.server;
        source = player;
        ClientPacketListener conn = new ClientPacketListener(server.registryAccess(), server.getRecipeManager(),
                new ClientAdvancements(server.getAdvancements().tree()));
        conn.setCommandHandler(cmd -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), cmd));
        conn.setOnlinePlayers(() -> server.getPlayerList().getPlayers().stream().map(ServerPlayer::getGameProfile).toList());
        conn.setLevels(server.levelKeys());
        mc.setConnection(conn);
        mc.setSingleplayerServer(server instanceof net.minecraft.client.server.IntegratedServer i ? i : null);
        mc.level = new ClientLevel(player.level().dimension(), player.level());
        LocalPlayer local = new LocalPlayer(mc, mc.level, conn, player.getGameProfile());
        local.setSource(player);
        mc.player = local;
        mc.gameMode = new MultiPlayerGameMode(mc);
        NetworkRegistry.setLocalPlayer(player);
        NetworkRegistry.setClientPlayer(local);
        NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent(server.getRecipeManager()));
        if (jei != null) jei.joined();
    }

    void leave() {
        if (jei != null) jei.left();
        mc.disconnect();
        NetworkRegistry.setClientPlayer(null);
        source = null;
        shownMenu = null;
    }

    int runTasks() {
        mc.runTasks();
        followServer();
        return 0;
    }

    /** One client tick. */
    void tick() {
        followServer();
        mc.tick();
    }

    /** The client follows its player into another dimension and shows menus the server opens. */
    private void followServer() {
        if (source == null || mc.player == null) return;
        if (mc.level.source() != source.level()) {
            mc.level = new ClientLevel(source.level().dimension(), source.level());
            LocalPlayer local = new LocalPlayer(mc, mc.level, mc.getConnection(), source.getGameProfile());
            local.setSource(source);
            mc.player = local;
            NetworkRegistry.setClientPlayer(local);
        }
        AbstractContainerMenu menu = source.containerMenu;
        if (menu != source.inventoryMenu && menu != shownMenu) MenuScreens.open(menu.getType(), menu, source.getMenuTitle());
        // The server closed the menu shown (the game's container-close packet): its screen closes.
        if (menu == source.inventoryMenu && shownMenu != null && shownMenu != menu
                && mc.screen instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> ma && ma.getMenu() == shownMenu) {
            mc.player.containerMenu = mc.player.inventoryMenu;
            mc.setScreen(null);
        }
        shownMenu = menu;
    }

    /** The client's half of a right-click in the air. */
    void useItem() {
        mc.player.syncFromSource();
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
    }

    /** The client's verbs; false when the verb is unknown. */
    boolean verb(String[] a, String line) {
        switch (a[0]) {
            case "key" -> {
                KeyMapping k = KeyMapping.get(a[1]);
                if (k == null) k = KeyMapping.get("key.velvevo." + a[1]);
                if (k == null) throw new IllegalArgumentException("No key mapping " + a[1]);
                k.press();
                tick();
            }
            case "screen" -> printScreen();
            case "click" -> {
                int n = Integer.parseInt(a[1]);
                if (n < 0 || n >= widgets.size()) throw new IllegalArgumentException("No widget " + n + " (screen lists them)");
                AbstractWidget w = widgets.get(n);
                double[] p = point(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
                mc.mouseHandler.moveTo(p[0], p[1]);
                settle();
                mc.mouseHandler.click(p[0], p[1], 0);
            }
            case "mouse" -> {
                double[] p = point(a, 1);
                // The pointer gets there first, so the frame drawn before the click hovers what it clicks.
                mc.mouseHandler.moveTo(p[0], p[1]);
                settle();
                hold(a, 4);
                mc.mouseHandler.click(p[0], p[1], a.length > 3 ? Integer.parseInt(a[3]) : 0);
                mc.keyboardHandler.setHeldModifiers(0);
            }
            case "drag" -> {
                mc.renderFrame();
                double[] p = point(a, 1), q = point(a, 3);
                hold(a, 5);
                mc.mouseHandler.moveTo(p[0], p[1]);
                mc.mouseHandler.press(0);
                // The pointer passes every GUI pixel on the way, as a real mouse reports its moves.
                int steps = (int) Math.ceil(Math.max(Math.abs(q[0] - p[0]), Math.abs(q[1] - p[1])));
                for (int i = 1; i <= steps; i++) {
                    mc.mouseHandler.moveTo(p[0] + (q[0] - p[0]) * i / steps, p[1] + (q[1] - p[1]) * i / steps, 0);
                }
                mc.mouseHandler.release(0);
                mc.keyboardHandler.setHeldModifiers(0);
            }
            case "scroll" -> {
                double[] p = point(a, 1);
                mc.renderFrame();
                mc.mouseHandler.moveTo(p[0], p[1]);
                mc.renderFrame(); // a frame at the pointer, so the screen knows what it hovers
                mc.mouseHandler.scroll(Double.parseDouble(a[3]));
            }
            // The pointer rests at x y without a click (tooltips show on the next screen).
            case "hover" -> {
                double[] p = point(a, 1);
                mc.mouseHandler.moveTo(p[0], p[1]);
            }
            case "type" -> mc.keyboardHandler.type(line.substring(line.indexOf(' ') + 1));
            case "press" -> press(a[1]);
            case "esc" -> press("escape");
            default -> {
                return false;
            }
        }
        followServer();
        return true;
    }

    /** The GUI point at a[i], a[i + 1]; a real pointer can't leave the window, so points outside the GUI are refused. */
    private double[] point(String[] a, int i) {
        return point(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]));
    }

    private double[] point(double x, double y) {
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) throw new IllegalArgumentException("Point " + x + "," + y + " is outside the GUI (" + w + "x" + h + ")");
        return new double[]{x, y};
    }

    /** Holds the modifier keys named at a[i] (shift, ctrl, alt, joined by +) for the mouse input that follows. */
    private void hold(String[] a, int i) {
        int mods = 0;
        if (a.length > i) {
            for (String m : a[i].toLowerCase(java.util.Locale.ROOT).split("\\+")) {
                mods |= switch (m) {
                    case "shift" -> 1;
                    case "ctrl" -> 2;
                    case "alt" -> 4;
                    default -> throw new IllegalArgumentException("No modifier " + m + " (shift, ctrl, alt)");
                };
            }
        }
        mc.keyboardHandler.setHeldModifiers(mods);
    }

    /** Presses a key by name (enter, escape, tab, backspace, up, a, f1 …), with shift+/ctrl+/alt+ in front if held. */
    private void press(String spec) {
        int mods = 0;
        String name = spec.toLowerCase(java.util.Locale.ROOT);
        for (String[] m : new String[][]{{"shift+", "1"}, {"ctrl+", "2"}, {"alt+", "4"}}) {
            if (name.startsWith(m[0])) {
                mods |= Integer.parseInt(m[1]);
                name = name.substring(m[0].length());
            }
        }
        int code = com.mojang.blaze3d.platform.InputConstants.getKey("key.keyboard." + name).getValue();
        mc.keyboardHandler.setHeldModifiers(mods);
        mc.keyboardHandler.keyPress(code, 0, mods);
        mc.keyboardHandler.keyRelease(code, 0, mods);
        mc.keyboardHandler.setHeldModifiers(0);
    }

    /** Draws frames for a fifth of a second, as the game keeps drawing while the user looks: wall-clock animations settle. */
    private List<GuiGraphics.DrawnText> settle() {
        long end = System.nanoTime() + 200_000_000L;
        List<GuiGraphics.DrawnText> texts = mc.renderFrame();
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            texts = mc.renderFrame();
        }
        return texts;
    }

    /** Prints the open screen (or the HUD): its widgets, numbered for click, and the text of one frame. */
    private void printScreen() {
        List<GuiGraphics.DrawnText> texts = settle();
        Screen s = mc.screen;
        Host.out().println(s == null ? "[screen] none (HUD)" : "[screen] " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"");
        widgets = new java.util.ArrayList<>();
        if (s != null) {
            for (GuiEventListener l : s.children()) {
                if (!(l instanceof AbstractWidget w) || !w.visible) continue;
                Host.out().println("  #" + widgets.size() + " " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString()
                        + "\" at " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " (inactive)"));
                widgets.add(w);
            }
        }
        for (GuiGraphics.DrawnText t : texts) {
            if (t.visible() && !t.text().isBlank()) Host.out().println("  " + t.x() + "," + t.y() + " " + t.text());
        }
    }
}
