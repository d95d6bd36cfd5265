package dev.velvevo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import dev.velvevo.client.screen.Theme;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The player's local UI settings, kept in velvevo_client.json in the config directory, plus theme
 * and GUI-scale handling.
 */
public final class ClientSettings {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvevo_client.json");

    private ClientSettings() {}

    /**
     * Empty means no local pick, so applyTheme() falls back to serverTheme.
     */
    public static String theme = "";
    public static int guiScale = 0; // 0 = vanilla slider; otherwise the VelveVo UI's own scale
    public static boolean animatedBackgrounds = true;
    public static boolean uiAnimations = true;
    public static boolean reduceFlashing = false;
    /** In-world quest tracker: shown by default. */
    public static boolean trackerShown = true;
    /** Where the tracker sits, e.g. top_right. */
    public static String trackerPos = "top_right";
    /** Tracker scale % (50–200) and background opacity % (0–100). */
    public static int trackerScale = 100;
    public static int trackerOpacity = 55;
    /** Job HUD toggle. */
    public static boolean jobHud = true;
    public static boolean questToasts = true;
    /** Velvevo event announcements ({@link dev.velvevo.client.EventAnnounceHud}). */
    public static boolean eventAnnouncements = true;
    /** Sound for event announcements. */
    public static boolean eventSounds = true;
    /** Stored keybind-defaults version. */
    public static String keybindDefaultsVersion = "";
    /** Look-at card: shown, scale %, HUD position, background opacity %. */
    public static boolean lookAtShown = true;
    public static int lookAtScale = 100;
    public static String lookAtPos = "top_center";
    public static int lookAtOpacity = 55;
    /** Materials checklist HUD: shown, scale %, position, opacity %. */
    public static boolean materialsShown = true;
    public static int materialsScale = 100;
    public static String materialsPos = "middle_right";
    public static int materialsOpacity = 55;
    /** Pinned notes HUD: shown, scale %, position, opacity %. */
    public static boolean notesShown = true;
    public static int notesScale = 100;
    public static String notesPos = "top_left";
    public static int notesOpacity = 55;
    /** Notices: chat line, popups, popup scale % and opacity %. */
    public static boolean noticeChat = true;
    public static boolean noticePopups = true;
    public static int noticeScale = 100;
    public static int noticeOpacity = 90;
    /** Territory border walls in the world. */
    public static boolean territoryBorders = false;
    /** Waypoint markers in the world. */
    public static boolean waypointsShown = true;

    /** Extra factor on popup toasts' scale. */
    public static float toastFactor() {
        return 1f;
    }

    /** The server's theme; a local choice overrides it. */
    public static String serverTheme = "cosmic";

    public static void setServerTheme(String id) {
        serverTheme = id;
        applyTheme();
    }

    /** The palette Theme resolves with: the player's local pick, or the server's when left empty. */
    public static void applyTheme() {
        Theme.apply(Theme.byId(theme.isEmpty() ? serverTheme : theme));
    }

    /** Whether the screen is one of this mod's (its class lives under dev.velvevo.). */
    public static boolean isVelvevoScreen(net.minecraft.client.gui.screens.Screen s) {
        // A null screen is never counted as one of ours.
        return s != null && s.getClass().getName().startsWith("dev.velvevo.");
    }

    /** Largest integer GUI scale that fits the window. */
    public static int maxScale() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // A requested scale of 0 asks calculateScale for the largest scale that fits the window.
        return mc.getWindow().calculateScale(0, mc.isEnforceUnicode());
    }

    /** The GUI scale to show right now: the VelveVo slider on our menus, the desktop's elsewhere. */
    public static int wantedScale(net.minecraft.client.gui.screens.Screen s) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int vanilla = mc.getWindow().calculateScale(mc.options.guiScale().get(), mc.isEnforceUnicode());
        // The custom scale applies only on our screens and is capped to fit; e.g. guiScale 6 on a
        // window fitting 4 gives 4.
        if (guiScale > 0 && isVelvevoScreen(s)) return Math.min(guiScale, maxScale());
        return vanilla;
    }

    /** Call right before a menu inits: applies the wanted scale and sizes the screen to the scaled window. */
    public static void beforeInit(net.minecraft.client.gui.screens.Screen s) {
        Window win = net.minecraft.client.Minecraft.getInstance().getWindow();
        int want = wantedScale(s);
        // Set only when it differs, to avoid re-scaling on every init.
        if (win.getGuiScale() != want) win.setGuiScale(want);
        // Sized from the window after the scale may have just changed, so the layout matches it.
        s.width = win.getGuiScaledWidth();
        s.height = win.getGuiScaledHeight();
    }

    /** The slider also drives the game's real scale while the user is on our menus; leaving them
     *  restores the desktop's setting on the next tick. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Window win = mc.getWindow();
        int want = wantedScale(mc.screen);
        if (win.getGuiScale() != want) {
            win.setGuiScale(want);
            // After a scale change the open screen is resized to the new scaled size, or its
            // layout keeps the old one.
            if (mc.screen != null) mc.screen.resize(mc, win.getGuiScaledWidth(), win.getGuiScaledHeight());
        }
    }

    public static void load() {
        try {
            // A missing file, or any read or parse error, leaves the defaults in place.
            if (!Files.exists(FILE)) return;
            fromJson(JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception ignored) {
            // keep defaults
        }
    }

    /** Parse a settings blob; missing fields keep their current value. */
    public static void fromJson(JsonObject o) {
        // Fields are read in order; a wrong-typed value throws, so earlier fields keep their new
        // values and later ones their old. trackerScale is clamped to 50–200 and trackerOpacity to
        // 0–100, e.g. 300 becomes 200.
        try {
            theme = str(o, "theme", theme);
            guiScale = num(o, "guiScale", guiScale);
            animatedBackgrounds = bool(o, "animatedBackgrounds", animatedBackgrounds);
            uiAnimations = bool(o, "uiAnimations", uiAnimations);
            reduceFlashing = bool(o, "reduceFlashing", reduceFlashing);
            trackerShown = bool(o, "trackerShown", trackerShown);
            trackerPos = str(o, "trackerPos", trackerPos);
            trackerScale = Math.max(50, Math.min(200, num(o, "trackerScale", trackerScale)));
            trackerOpacity = Math.max(0, Math.min(100, num(o, "trackerOpacity", trackerOpacity)));
            jobHud = bool(o, "jobHud", jobHud);
            questToasts = bool(o, "questToasts", questToasts);
            eventAnnouncements = bool(o, "eventAnnouncements", eventAnnouncements);
            eventSounds = bool(o, "eventSounds", eventSounds);
            keybindDefaultsVersion = str(o, "keybindDefaultsVersion", keybindDefaultsVersion);
        } catch (Exception ignored) {
            // malformed blob: keep what parsed so far
        }
    }

    public static void save() {
        try {
            // Write errors are swallowed; the settings then live only in memory until the next
            // save.
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(toJson()),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public static JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("theme", theme);
        o.addProperty("guiScale", guiScale);
        o.addProperty("animatedBackgrounds", animatedBackgrounds);
        o.addProperty("uiAnimations", uiAnimations);
        o.addProperty("reduceFlashing", reduceFlashing);
        o.addProperty("trackerShown", trackerShown);
        o.addProperty("trackerPos", trackerPos);
        o.addProperty("trackerScale", trackerScale);
        o.addProperty("trackerOpacity", trackerOpacity);
        o.addProperty("jobHud", jobHud);
        o.addProperty("questToasts", questToasts);
        o.addProperty("eventAnnouncements", eventAnnouncements);
        o.addProperty("eventSounds", eventSounds);
        o.addProperty("keybindDefaultsVersion", keybindDefaultsVersion);
        return o;
    }

    /** Back to the default settings. */
    public static void reset() {
        // keybindDefaultsVersion is left as is and nothing is saved here; applyTheme() runs
        // because theme went back to empty.
        theme = "";
        guiScale = 0;
        uiAnimations = true;
        animatedBackgrounds = true;
        reduceFlashing = false;
        trackerShown = true;
        trackerPos = "top_right";
        trackerScale = 100;
        trackerOpacity = 55;
        eventSounds = true;
        eventAnnouncements = true;
        questToasts = true;
        jobHud = true;
        applyTheme();
    }

    private static String str(JsonObject o, String k, String d) {
        // A wrong-typed value throws here; fromJson catches it.
        return o.has(k) ? o.get(k).getAsString() : d;
    }

    private static int num(JsonObject o, String k, int d) {
        return o.has(k) ? o.get(k).getAsInt() : d;
    }

    private static boolean bool(JsonObject o, String k, boolean d) {
        return o.has(k) ? o.get(k).getAsBoolean() : d;
    }
}
