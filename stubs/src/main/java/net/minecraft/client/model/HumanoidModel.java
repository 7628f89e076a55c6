// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The two-armed, two-legged model; its parts are fresh, unbaked parts at the origin. */
public class HumanoidModel<T extends LivingEntity> {
    /** riding (the host keeps it on EntityModel) */
    public boolean f_102609_;
    /** crouching */
    public boolean f_102817_;
    /** head */
    public final ModelPart f_102808_ = new ModelPart();
    /** hat */
    public final ModelPart f_102809_ = new ModelPart();
    /** body */
    public final ModelPart f_102810_ = new ModelPart();
    /** rightArm */
    public final ModelPart f_102811_ = new ModelPart();
    /** leftArm */
    public final ModelPart f_102812_ = new ModelPart();
    /** rightLeg */
    public final ModelPart f_102813_ = new ModelPart();
    /** leftLeg */
    public final ModelPart f_102814_ = new ModelPart();

    public HumanoidModel(ModelPart root) {
    }
}
