// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player's model, with wide or slim arms, and the outer layer over its parts. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve */
    public final ModelPart f_103374_ = new ModelPart();
    /** rightSleeve */
    public final ModelPart f_103375_ = new ModelPart();
    /** leftPants */
    public final ModelPart f_103376_ = new ModelPart();
    /** rightPants */
    public final ModelPart f_103377_ = new ModelPart();
    /** jacket */
    public final ModelPart f_103378_ = new ModelPart();

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }
}
