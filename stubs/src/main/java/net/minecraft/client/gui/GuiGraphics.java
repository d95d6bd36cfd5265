// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: records every piece of text drawn (text, x, y, colour); all other drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ItemDecoratorHandler;

import org.joml.Vector3f;

public class GuiGraphics {
    /**
     * One drawn piece of text. x/y are screen (GUI) coordinates after the pose transform;
     * {@code visible} is false when it lies outside the active scissor area.
     */
    public record DrawnText(String text, int x, int y, int color, boolean visible) {}

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Everything drawn as text since creation or the last {@link #clearTexts()}. */
    public List<DrawnText> texts() {
        return texts;
    }

    public void clearTexts() {
        texts.clear();
    }

    private void record(String text, int x, int y, int color) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        int px = Math.round(p.x), py = Math.round(p.y);
        boolean visible = true;
        int[] s = scissors.peek();
        if (s != null) visible = px >= s[0] && px < s[2] && py >= s[1] && py < s[3];
        texts.add(new DrawnText(text, px, py, color, visible));
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void setColor(float r, float g, float b, float a) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] r = {minX, minY, maxX, maxY};
        int[] outer = scissors.peek();
        if (outer != null) r = new int[]{Math.max(minX, outer[0]), Math.max(minY, outer[1]),
                Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        scissors.push(r);
    }

    public void disableScissor() {
        // Popping with no scissor active is ignored here; Minecraft throws an
        // IllegalStateException on that underflow.
        if (!scissors.isEmpty()) scissors.pop();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, FormattedCharSequence.toPlainString(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, FormattedCharSequence.toPlainString(text), x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /** Draws the stack count (when not 1) and every registered item decorator. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        if (stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            pose.pushPose();
            pose.translate(0.0F, 0.0F, 200.0F);
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
            pose.popPose();
        }
        // The durability bar and cooldown overlay, which Minecraft draws before the decorators,
        // are absent here.
        ItemDecoratorHandler.render(this, font, stack, x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        // Lines are recorded from mouseX + 12, mouseY - 12 with no background and no shift to keep
        // them on screen, which Minecraft applies near the edges.
        int y = mouseY - 12;
        for (int i = 0; i < lines.size(); i++) {
            record(lines.get(i).getString(), mouseX + 12, y, 0xFFFFFFFF);
            y += i == 0 ? 12 : 10;
        }
    }
}
