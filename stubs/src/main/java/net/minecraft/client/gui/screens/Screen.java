// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: widget lists, focus, init/rebuild lifecycle and input dispatch to children.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps children and renderables in insertion order and passes input to them as Minecraft's screen
 * does, but focus moves only with Tab and there is no narration.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens/sizes the screen: the first call runs {@link #init()}, later calls rebuild the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
            ScreenEvent.Init.Pre pre = new ScreenEvent.Init.Pre(this);
            if (!NeoForge.EVENT_BUS.post(pre).isCanceled()) {
                init();
                setInitialFocus();
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
        } else {
            rebuildWidgets();
        }
    }

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        ScreenEvent.Init.Pre pre = new ScreenEvent.Init.Pre(this);
        if (!NeoForge.EVENT_BUS.post(pre).isCanceled()) {
            init();
            setInitialFocus();
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void clearFocus() {
        setFocused(null);
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Files dropped onto the window (the host may call this). */
    public void onFilesDrop(List<Path> files) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
        if (focused == listener) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener l : children) if (l.isMouseOver(mouseX, mouseY)) return Optional.of(l);
        return Optional.empty();
    }

    // ---- focus ----

    @Nullable
    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.mouseClicked(mouseX, mouseY, button)) {
                setFocused(l);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        return getChildAt(mouseX, mouseY).filter(l -> l.mouseReleased(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY).filter(l -> l.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Only Tab moves focus here, in children order, and only among active, visible
        // AbstractWidgets; Minecraft's screen also moves focus with the arrow keys.
        if (keyCode == 258) return moveFocus((modifiers & 1) != 0 ? -1 : 1);
        return false;
    }

    /** Tab: focus the next (or previous) active, visible widget. */
    private boolean moveFocus(int dir) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener l : children) if (l instanceof AbstractWidget w && w.active && w.visible) widgets.add(w);
        if (widgets.isEmpty()) return false;
        int i = focused instanceof AbstractWidget w ? widgets.indexOf(w) : -1;
        int next = i < 0 ? (dir > 0 ? 0 : widgets.size() - 1) : Math.floorMod(i + dir, widgets.size());
        setFocused(widgets.get(next));
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    // ---- helpers ----

    public static boolean hasShiftDown() {
        return (Minecraft.getInstance().keyboardHandler.modifiers() & 1) != 0;
    }

    public static boolean hasControlDown() {
        return (Minecraft.getInstance().keyboardHandler.modifiers() & 2) != 0;
    }

    public static boolean hasAltDown() {
        return (Minecraft.getInstance().keyboardHandler.modifiers() & 4) != 0;
    }

    /** The tooltip lines of a stack: its hover name, the item's own lines, then whatever ItemTooltipEvent listeners add. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        // This stub always uses TooltipFlag.NORMAL and lists only the hover name and the item's
        // own lines. Minecraft builds the lines from the stack's full tooltip and uses ADVANCED
        // when advanced tooltips are on.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, net.minecraft.world.item.Item.TooltipContext.of(minecraft.level), lines, TooltipFlag.NORMAL);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, minecraft.player, lines, TooltipFlag.NORMAL));
        return lines;
    }
}
