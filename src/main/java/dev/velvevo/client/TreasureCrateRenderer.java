package dev.velvevo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.velvevo.registry.ModComponents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the treasure crate: draws the crate model from the
 * {@code velvevo:item/treasure_crate_base} standalone model, and - when the stack carries a
 * {@link ModComponents.TreasureRef} with a non-empty icon - that icon stack on the front face,
 * so crates are told apart. With no icon the bare base model renders alone.
 */
public class TreasureCrateRenderer extends BlockEntityWithoutLevelRenderer {

    /** The crate base, standalone so it can be fetched from the model manager. */
    public static final ModelResourceLocation BASE =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("velvevo", "item/treasure_crate_base"));

    // (in model pixels) target near front face center, slightly lower
    private static final float CENTER_X = 7.5f;
    private static final float CENTER_Y = 11.0f;   // measured from the top (+Y is down here)
    private static final float ICON = 5.5f;        // small inset stamp size
    private static final float TILT = -8f;   // mild, near front

    public TreasureCrateRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    // renderer hook has context, stack and buffers - splitting adds noise
    @SuppressWarnings({"checkstyle:ParameterNumber", "checkstyle:LocalVariableName"})
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
                             PoseStack m, MultiBufferSource buf, int light, int overlay) {
        var mc = Minecraft.getInstance();
        var items = mc.getItemRenderer();
        var base = mc.getModelManager().getModel(BASE);
        // Left-hand contexts are passed on so that both render calls mirror the model the same
        // way.
        boolean left = ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

        m.pushPose();
        m.translate(0.5, 0.5, 0.5); // item space -> entity-model space, for both sub-models
        items.render(stack, ctx, left, m, buf, light, overlay, base); // render() applies the display transform itself

        var ref = stack.get(ModComponents.TREASURE.get());
        // With no reference or an empty icon, only the base model renders.
        if (ref != null && !ref.icon().isEmpty()) {
            m.pushPose();
            // re-apply the SAME display transform for our own geometry so the stamp stays seated
            // on the front face in every context, then restore entity space
            base.applyTransform(ctx, m, left);
            m.translate(-0.5, -0.5, -0.5);

            // entity space: +Y up, +Z toward viewer. Map model-px center onto the inset center.
            m.translate(CENTER_X / 16f, 1f - CENTER_Y / 16f, 0.53325f);  //forward toward front face
            m.mulPose(Axis.ZP.rotationDegrees(TILT));
            m.translate(0, 0, 0.003);                  // tiny offset avoid z-fighting
            // Shrinks the icon to 5.5/16 of a block and flattens its depth to 0.02, so it lies
            // like a stamp on the face.
            m.scale(ICON / 16f, ICON / 16f, 0.02f);

            var inner = ref.icon();
            var model = items.getModel(inner, mc.level, null, 0);
            // The GUI context draws the icon flat and facing forward, like an inventory slot.
            items.render(inner, ItemDisplayContext.GUI, false, m, buf, light, overlay, model);
            m.popPose();
        }
        m.popPose();
    }
}
