// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton — player, level, screen, options, HUD, input and the host's tick/render hooks.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.ClasspathPackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    private final Thread thread = Thread.currentThread();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Window window = new Window();
    public final Font font = new Font();
    public final Options options;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public HitResult hitResult;
    private final ToastComponent toasts;
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final SkinManager skinManager = new SkinManager();
    private final ItemColors itemColors = new ItemColors();
    @Nullable private ClientPacketListener connection;
    @Nullable private IntegratedServer singleplayerServer;
    @Nullable private ResourceManager resourceManager;

    public Minecraft() {
        instance = this;
        options = new Options(this);
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        toasts = new ToastComponent(this);
    }

    /** The client; made on first use when the host has not made one. */
    public static Minecraft getInstance() {
        // Minecraft's getInstance only returns the instance its constructor stored and never
        // builds one itself.
        if (instance == null) new Minecraft();
        return instance;
    }

    // ---- host set-up ----

    /** Host: the client's view of the integrated server's connection (null = not connected). */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** Host: the resource manager over the client assets (default: the class path's assets/). */
    public void setResourceManager(@Nullable ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Host: one client tick — runs queued tasks, the player follows its server player, ClientTickEvent.Pre,
     * refreshes hitResult, ticks the open screen and the HUD, then ClientTickEvent.Post.
     */
    public void tick() {
        runTasks();
        if (player != null) player.syncFromSource();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && level != null) pick();
        if (screen != null) screen.tick();
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        runTasks();
    }

    /** What the crosshair is on: the nearest entity within entity reach, else the block within block reach. */
    private void pick() {
        LocalPlayer p = player;
        HitResult block = p.pick(p.blockInteractionRange(), 1.0F, false);
        Vec3 eye = p.getEyePosition(1.0F);
        Vec3 view = p.getViewVector(1.0F);
        double reach = Math.max(p.blockInteractionRange(), p.entityInteractionRange());
        double maxSqr = block.getType() != HitResult.Type.MISS ? eye.distanceToSqr(block.getLocation()) : reach * reach;
        AABB area = p.getBoundingBox().expandTowards(view.scale(reach)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(p, eye, eye.add(view.scale(reach)), area,
                e -> e != p.source() && !e.isSpectator() && e.isPickable(), maxSqr);
        double entityReach = p.entityInteractionRange();
        hitResult = entity != null && eye.distanceToSqr(entity.getLocation()) <= entityReach * entityReach ? entity : block;
    }

    /** Host: runs every queued task (execute/tell). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /**
     * Host: draws one frame — HUD layers (unless hidden), the open screen at the pointer, then
     * toasts — and returns the text that was drawn.
     */
    public List<GuiGraphics.DrawnText> renderFrame() {
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        int mx = (int) mouseHandler.guiX(), my = (int) mouseHandler.guiY();
        if (level != null) gui.render(g, DeltaTracker.ONE);
        if (screen != null) screen.render(g, mx, my, 1.0F);
        toasts.render(g);
        return g.texts();
    }

    /** Host: leaves the world — posts ClientPlayerNetworkEvent.LoggingOut and drops player, level and connection. */
    public void disconnect() {
        if (player != null || connection != null)
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, connection));
        setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        connection = null;
        singleplayerServer = null;
    }

    // ---- mod side ----

    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        // Null is stored as given, whereas Minecraft replaces a null screen with the title screen
        // when no level is loaded, or with a death screen when the player is dying.
        screen = next;
        if (next != null) {
            mouseHandler.moveTo(mouseHandler.guiX(), mouseHandler.guiY());
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    /** Runs {@code task} now on the client thread, else queues it. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tell(task);
    }

    /** Queues {@code task} for the next {@link #runTasks()}. */
    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public DeltaTracker getTimer() {
        // This is always the fixed tracker with partial tick 1, whereas Minecraft returns its live
        // frame timer.
        return DeltaTracker.ONE;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    @Nullable
    public ServerData getCurrentServer() {
        // This is always null here, whereas Minecraft returns the data of the multiplayer server
        // being played on, if there is one.
        return null;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isEnforceUnicode() {
        // This is always false here, whereas Minecraft reads the force-Unicode-font option.
        return false;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Any id gives a new sprite on each lookup, whereas Minecraft looks the sprite up in the
        // named atlas that the model manager has already stitched.
        return id -> new TextureAtlasSprite(atlas, id);
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    /** The host's resource manager, else one over the class path's assets/. */
    public ResourceManager getResourceManager() {
        if (resourceManager == null)
            resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(new ClasspathPackResources("vanilla")));
        return resourceManager;
    }

    /** Nothing to reload without real resource packs. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }
}
