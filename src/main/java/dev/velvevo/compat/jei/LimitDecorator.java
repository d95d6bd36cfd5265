/*
 * For crafting recipes that have a limit known on the client, draws a small "N×" badge over the
 * top right of the output slot and adds limit lines to the tooltip when the mouse is on that
 * badge. Both draw and decorateTooltips rebuild the badge rectangle from outputRect and badge with
 * the same text, so the hover area matches what was drawn. The limit and remaining count both come
 * from ClientRecipeStatus.
 */
package dev.velvevo.compat.jei;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.recipe.RecipeLimits;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Draws a remaining-crafts badge over the output slot of limited crafting
 * recipes in JEI, with a tooltip on the badge.
 */
public class LimitDecorator implements IRecipeCategoryDecorator<RecipeHolder<CraftingRecipe>> {

	private static Rect2i outputRect(IRecipeSlotsView slots) {
		for (IRecipeSlotView v : slots.getSlotViews(RecipeIngredientRole.OUTPUT)) {
			if (v instanceof IRecipeSlotDrawable d) return d.getRect();
		}
		// Used only when no output slot view is drawable, so the badge still gets a position.
		return new Rect2i(94, 18, 18, 18); // stock crafting layout
	}

	/** the "3×" style badge hangs over the output slot's top right */
	private static Rect2i badge(Rect2i slot, String text) {
		// Three pixels of padding on each side of the text; the rectangle then sticks out 3 px
		// past the slot's right edge and 5 px above its top. Example: slot x 94, width 18, text
		// width 12 gives w 18 and x = 94 + 18 - 18 + 3 = 97.
		int w = Minecraft.getInstance().font.width(text) + 6;
		return new Rect2i(slot.getX() + slot.getWidth() - w + 3, slot.getY() - 5, w, 11);
	}

	@Override
	public void draw(RecipeHolder<CraftingRecipe> recipe, IRecipeCategory<RecipeHolder<CraftingRecipe>> category,
			IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
		if (ClientRecipeStatus.limitOf(recipe) == null) return;
		int left = ClientRecipeStatus.remaining(recipe);
		String text = left + "×";
		Rect2i b = badge(outputRect(slots), text);
		int color = left == 0 ? Ui.RED : Ui.ACCENT;
		g.pose().pushPose();
		g.pose().translate(0, 0, 200); // over the slot item itself
		Ui.round(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), 3, 0xe00b0e17);
		// One-pixel underline inset 3 px on each side; OR-ing 0xff000000 makes the colour fully
		// opaque.
		Ui.fill(g, b.getX() + 3, b.getY() + b.getHeight() - 1, b.getWidth() - 6, 1, 0xff000000 | color);
		g.drawString(Minecraft.getInstance().font, text, b.getX() + 3, b.getY() + 2, 0xff000000 | color, false);
		g.pose().popPose();
	}

	@Override
	public void decorateTooltips(ITooltipBuilder tooltip, RecipeHolder<CraftingRecipe> recipe,
			IRecipeCategory<RecipeHolder<CraftingRecipe>> category, IRecipeSlotsView slots, double mx, double my) {
		RecipeLimits.Limit limit = ClientRecipeStatus.limitOf(recipe);
		if (limit == null) return;
		int left = ClientRecipeStatus.remaining(recipe);
		Rect2i slot = outputRect(slots);
		Rect2i b = badge(slot, left + "×");
		// Half-open hit test over the same rectangle that draw fills, so a point on the right or
		// bottom edge counts as outside.
		boolean overBadge = mx >= b.getX() && mx < b.getX() + b.getWidth()
			&& my >= b.getY() && my < b.getY() + b.getHeight();
		if (!overBadge) return;
		tooltip.add(Component.translatable("velvevo.jei.limit_tip", limit.count()));
		// Masking with 0xFFFFFF drops the alpha byte, leaving the plain RGB that the text style
		// takes.
		tooltip.add(Component.translatable("velvevo.jei.limit_left", left)
			.withStyle(s -> s.withColor(left == 0 ? (Ui.RED & 0xFFFFFF) : (Ui.GREEN & 0xFFFFFF))));
		// The reset line appears only when the limit has a positive reset time.
		if (limit.resetHours() > 0) {
			tooltip.add(Component.translatable("velvevo.jei.limit_reset", limit.resetHours())
				.withStyle(s -> s.withColor(Ui.TEXT_DIM & 0xFFFFFF)));
		}
	}
}
