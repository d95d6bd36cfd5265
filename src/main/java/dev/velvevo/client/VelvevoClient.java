/*
 * Sets up the mod's client side. NeoForge constructs this class with the mod event bus, and the
 * constructor registers item properties, HUD layers, key mappings, models, renderers, slot badges
 * and tint handlers there. It also adds game-bus listeners for screen init, client ticks, logout,
 * recipe syncs and tooltips. It installs a ClientHooks implementation into Velvevo.clientHooks so
 * shared code can reach client state held in ClientQuestData and ClientRecipeStatus. Settings are
 * loaded before the saved theme is applied. On each tick, key presses open screens only when no
 * screen is open and a player exists. Logging out clears every client cache listed below.
 */
package dev.velvevo.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.velvevo.Velvevo;
import dev.velvevo.client.npc.JobHud;
import dev.velvevo.client.npc.NpcRenderer;
import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.QuestBookScreen;
import dev.velvevo.client.screen.RecipeEditorScreen;
import dev.velvevo.client.screen.SettingsScreen;
import dev.velvevo.client.screen.Theme;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.client.territory.TerritoryScreen;
import dev.velvevo.compat.Compat;
import dev.velvevo.registry.ModComponents;
import dev.velvevo.registry.ModEntities;
import dev.velvevo.registry.ModItems;
import dev.velvevo.registry.ModMenus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.lwjgl.glfw.GLFW;

/** Client-only wiring: key mappings, screens, item colors, tick handling, cache resets. */
@Mod(value = "velvevo", dist = Dist.CLIENT)
public final class VelvevoClient {

    /**
     * The defaults are K for quests, M for territory and J for the tracker, and all three share
     * the velvevo controls category.
     */
    public static final KeyMapping OPEN_QUESTS = new KeyMapping(
            "key.velvevo.open_quests", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K,
            "key.categories.velvevo");
    public static final KeyMapping OPEN_TERRITORY = new KeyMapping(
            "key.velvevo.territory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M,
            "key.categories.velvevo");
    public static final KeyMapping TOGGLE_TRACKER = new KeyMapping(
            "key.velvevo.toggle_tracker", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
            "key.categories.velvevo");
    /** Unbound by default. */
    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.velvevo.settings", InputConstants.Type.KEYSYM, -1,
            "key.categories.velvevo");
    /** Materials list, notices and waypoint quick-add: created, unbound and not registered. */
    public static final KeyMapping OPEN_MATERIALS = new KeyMapping(
            "key.velvevo.materials", InputConstants.Type.KEYSYM, -1,
            "key.categories.velvevo");
    public static final KeyMapping OPEN_NOTICES = new KeyMapping(
            "key.velvevo.notices", InputConstants.Type.KEYSYM, -1,
            "key.categories.velvevo");
    public static final KeyMapping WAYPOINT_ADD = new KeyMapping(
            "key.velvevo.waypoint_add", InputConstants.Type.KEYSYM, -1,
            "key.categories.velvevo");

    /**
     * Everything here only attaches listeners. The mod-bus listeners fire during loading, and the
     * NeoForge.EVENT_BUS listeners fire for the rest of the session.
     */
    public VelvevoClient(IEventBus modBus) {
        // This runs before applyTheme and the per-screen hook further down, so both see the saved
        // settings.
        ClientSettings.load();
        // enqueueWork runs the registration on the main thread after parallel setup.
        // progress(stack) is divided by 100, so a stack whose progress is 75 reports 0.75 to the
        // book's model overrides.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() ->
                ItemProperties.register(
                        ModItems.QUEST_BOOK.get(),
                        ResourceLocation.fromNamespaceAndPath("velvevo", "progress"),
                        (stack, level, entity, seed) -> ModItems.QuestBookItem.progress(stack) / 100f)));
        // Theme property: quest book model varies by the selected book theme.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() ->
                ItemProperties.register(
                        ModItems.QUEST_BOOK.get(),
                        ResourceLocation.fromNamespaceAndPath("velvevo", "theme"),
                        new ClampedItemPropertyFunction() {
                            // The ordinal is returned as is, not limited to 0..1, so each theme
                            // keeps its own value.
                            @Override
                            public float unclampedCall(ItemStack stack,
                                    net.minecraft.client.multiplayer.ClientLevel level,
                                    net.minecraft.world.entity.LivingEntity entity, int seed) {
                                // The value comes from the global current theme, not from the
                                // stack, so every quest book switches model together.
                                return Theme.current().ordinal();
                            }
                            @Override
                            public float call(ItemStack stack,
                                    net.minecraft.client.multiplayer.ClientLevel level,
                                    net.minecraft.world.entity.LivingEntity entity, int seed) {
                                // call is overridden as well because ClampedItemPropertyFunction's
                                // default call clamps unclampedCall to 0..1. That would fold every
                                // theme after the second into the value 1.
                                return unclampedCall(stack, level, entity, seed);
                            }
                        })));
        // Apply the saved book theme once at startup.
        ClientSettings.applyTheme();
        // Let the settings hook into every screen before it initializes.
        NeoForge.EVENT_BUS.addListener(
                (ScreenEvent.Init.Pre e) -> ClientSettings.beforeInit(e.getScreen()));

        // Client-side hooks for common entity/item classes.
        Velvevo.clientHooks = new Velvevo.ClientHooks() {
            // Empty stacks, creative players and the moments when no player exists are never
            // blocked. Otherwise any use state other than NONE blocks the item.
            @Override public boolean itemBlocked(ItemStack stack) {
                LocalPlayer p = Minecraft.getInstance().player;
                if (stack.isEmpty() || p == null || p.isCreative()) return false;
                return ClientRecipeStatus.useState(stack.getItem()) != ClientRecipeStatus.ItemState.NONE;
            }
            @Override public void openQuestBook() {
                // The book opens if it is enabled or edit mode is on. Otherwise the disabled
                // notice goes to the action bar (the true flag) and no screen opens.
                if (!ClientQuestData.questBookEnabled && !ClientQuestData.editMode) {
                    LocalPlayer p = Minecraft.getInstance().player;
                    if (p != null) {
                        p.displayClientMessage(Component.translatable("velvevo.questbook.disabled"), true);
                    }
                    return;
                }
                Minecraft.getInstance().setScreen(new QuestBookScreen());
            }
            // The checks run in this order: edit mode overrides everything, then an away NPC is
            // hidden, then an NPC with no definition in the synced book is shown. Only a defined
            // NPC has its visibleIf requirements checked against the client's progress.
            @Override public boolean npcVisible(dev.velvevo.npc.NpcEntity npc) {
                if (ClientQuestData.editMode) return true; // edit mode: always visible
                if (npc.isAway()) return false; // while away from its location, invisible
                dev.velvevo.quest.npc.NpcDef def = ClientQuestData.book.npc(npc.npcId());
                if (def == null) return true;
                return dev.velvevo.quest.Requirements.all(def.visibleIf(), ClientQuestData.book,
                        ClientQuestData.progress);
            }
            // Shared code passes payloads through here to ClientQuestData, which holds the book
            // and progress read by the methods above.
            @Override public void handlePayload(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
                ClientQuestData.handle(payload);
            }
        };

        // Each layer is registered above every vanilla layer, so these HUDs draw over the vanilla
        // HUD.
        modBus.addListener((RegisterGuiLayersEvent e) -> {
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("velvevo", "jobs"),
                    JobHud::render);
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("velvevo", "event_announce"),
                    EventAnnounceHud::render);
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("velvevo", "quest_tracker"),
                    QuestTracker::render);
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("velvevo", "scan"),
                    ScanHud::render);
        });
        // Create compatibility (optional mod).
        if (Compat.create()) {
            // CreateCompatClient is only reached when Compat.create() returns true, so its code
            // never runs without that mod.
            dev.velvevo.compat.create.CreateCompatClient.init(modBus);
        }
        // Only these four mappings are passed to the event, so only they appear in the controls
        // screen.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(OPEN_QUESTS);
            e.register(OPEN_TERRITORY);
            e.register(TOGGLE_TRACKER);
            e.register(OPEN_SETTINGS);
        });
        // The crate's base model is registered as an additional model so it is loaded for
        // TreasureCrateRenderer to use.
        modBus.addListener((ModelEvent.RegisterAdditional e) ->
                e.register(TreasureCrateRenderer.BASE));
        modBus.addListener((RegisterClientExtensionsEvent e) ->
                e.registerItem(new IClientItemExtensions() {
                    // The renderer is created lazily on the first request and then reused for
                    // every later render of the crate item.
                    private TreasureCrateRenderer renderer;
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (renderer == null) renderer = new TreasureCrateRenderer();
                        return renderer;
                    }
                }, ModItems.TREASURE_CRATE.get()));
        // Recipe/item/block lock badge on slots while a container screen is open.
        // Registered for every registered item.
        modBus.addListener((RegisterItemDecorationsEvent e) -> {
            // The decorator draws nothing outside container screens. Inside one, it badges only
            // stacks that lie outside the container's own box.
            IItemDecorator status = (g, font, stack, x, y) -> {
                net.minecraft.client.gui.screens.Screen s = Minecraft.getInstance().screen;
                if (s instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> cs) {
                    // slots inside the container's own area get no badge
                    int gx = cs.getGuiLeft(), gy = cs.getGuiTop();
                    // The box is widened four pixels up and left. With guiLeft 100 and xSize 176,
                    // any x from 96 to 275 counts as inside and gets no badge.
                    if (x >= gx - 4 && x < gx + cs.getXSize()
                            && y >= gy - 4 && y < gy + cs.getYSize()) return false;
                    // combinedState merges the item's states into one. NONE means nothing is
                    // locked or disabled, so no badge is drawn.
                    ClientRecipeStatus.ItemState state = ClientRecipeStatus.combinedState(stack.getItem());
                    if (state == ClientRecipeStatus.ItemState.NONE) return false;
                    g.pose().pushPose();
                    g.pose().translate(0, 0, 300); // above item + count
                    if (state == ClientRecipeStatus.ItemState.DISABLED)
                        Icon.DISABLED.drawOutlined(g, x + 8, y, Ui.RED);
                    else
                        Icon.LOCK.drawOutlined(g, x + 8, y, Ui.GOLD);
                    g.pose().popPose();
                }
                return false; // render state is left as it was
            };
            // One shared decorator instance is registered for every item, so it runs for every
            // stack drawn in any slot, and the screen check keeps that cheap.
            for (Item item : BuiltInRegistries.ITEM) e.register(item, status);
        });
        // Tint the crate by its stored color (only tint index 0).
        modBus.addListener((RegisterColorHandlersEvent.Item e) ->
                e.register((stack, tint) -> {
                    // Returning -1 for any other tint index leaves that layer untinted.
                    if (tint != 0) return -1;
                    var ref = stack.get(ModComponents.TREASURE.get());
                    // A missing component or a negative stored color falls back to the default
                    // color. The alpha byte is then forced to opaque, so a stored 0x3366AA becomes
                    // 0xFF3366AA.
                    int c = (ref == null || ref.color() < 0) ? dev.velvevo.quest.Treasure.DEFAULT_COLOR : ref.color();
                    return 0xFF000000 | c;
                }, ModItems.TREASURE_CRATE.get()));
        modBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(ModMenus.RECIPE_EDITOR.get(), RecipeEditorScreen::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(ModEntities.NPC.get(), NpcRenderer::new);
            e.registerEntityRenderer(ModEntities.THROWN_ITEM.get(), ThrownItemRenderer::new);
        });

        // Each key is drained with a while loop so every press queued since the last tick is
        // consumed. Presses made while a screen is open or before a player exists are thrown away
        // rather than kept for later.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            while (OPEN_TERRITORY.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new TerritoryScreen(null));
                }
            }
            ClientSettings.tick();
            ScanHud.tick();
            // This is called on every tick, so any one-time behaviour must come from
            // checkOnStartup itself.
            KeybindDefaults.checkOnStartup();
            while (OPEN_SETTINGS.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new SettingsScreen(null));
                }
            }
            while (TOGGLE_TRACKER.consumeClick()) {
                // Each press toggles the tracker, so two presses queued in one tick leave it as it
                // was.
                if (mc.screen == null && mc.player != null) QuestTracker.toggleHidden();
            }
            while (OPEN_QUESTS.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    // Opening through the hook applies the same enabled and edit-mode check used
                    // everywhere else.
                    Velvevo.clientHooks.openQuestBook();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
                    // All client quest, tracker, recipe-status and icon state is cleared on logout
                    // so the next world or server starts empty.
                    ClientQuestData.clear();
                    QuestTracker.reset();
                    ClientRecipeStatus.clear();
                    EntityIcon.clearCache();
                    // drop the client territory caches so a new world rebuilds them
                    TerritoryScreen.clearCaches();
                });
        // Rebuild the client-side lock status when recipes sync; the tooltip
        // shows whether an item is disabled or locked.
        NeoForge.EVENT_BUS.addListener((RecipesUpdatedEvent e) -> ClientRecipeStatus.rebuild());
        // The method reference is bound once, so every tooltip built in the game passes through
        // onTooltip.
        NeoForge.EVENT_BUS.addListener(VelvevoClient::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        // Tooltips built with no player attached get no status lines.
        if (event.getEntity() == null) return;
        net.minecraft.world.item.Item item = event.getItemStack().getItem();
        // Three independent checks follow, for the recipe, the item's use and its block. Each adds
        // at most one line, red for disabled or gold for locked, so one item can show up to three
        // lines.
        switch (ClientRecipeStatus.state(item)) {
            case DISABLED -> event.getToolTip().add(Component.translatable("velvevo.tooltip.disabled")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            case LOCKED -> {
                // The item's lock is looked up only in the locked case and turned into readable
                // text by describe.
                String lock = ClientRecipeStatus.lockOf(item);
                event.getToolTip().add(Component.translatable("velvevo.tooltip.locked",
                        ClientRecipeStatus.describe(lock))
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
            default -> {}
        }
        // The use state is the same one itemBlocked checks, so this line explains why the item is
        // blocked.
        switch (ClientRecipeStatus.useState(item)) {
            case DISABLED -> event.getToolTip().add(Component.translatable("velvevo.tooltip.item_disabled")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            case LOCKED -> event.getToolTip().add(Component.translatable("velvevo.tooltip.item_locked",
                    ClientRecipeStatus.describe(ClientRecipeStatus.useLockOf(item)))
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            default -> {}
        }
        // The block state is checked separately from the use state, so an item can show a block
        // line even when its use is allowed.
        switch (ClientRecipeStatus.blockState(item)) {
            case DISABLED -> event.getToolTip().add(Component.translatable("velvevo.tooltip.block_disabled")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            case LOCKED -> event.getToolTip().add(Component.translatable("velvevo.tooltip.block_locked",
                    ClientRecipeStatus.describe(ClientRecipeStatus.blockLockOf(item)))
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            default -> {}
        }
    }
}
