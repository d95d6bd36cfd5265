// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: a humanoid model with arm poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    protected final ModelPart root;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Only two poses here; Minecraft's enum has more.
     */
    public enum ArmPose {
        EMPTY, ITEM
    }
}
