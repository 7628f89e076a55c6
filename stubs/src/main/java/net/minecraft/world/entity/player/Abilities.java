// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.player;

public class Abilities {
    /** flying */
    public boolean f_35935_;
    /** mayfly: the player may start flying */
    public boolean f_35936_;
    /** instabuild: creative building, nothing used up */
    public boolean f_35937_;
    /** mayBuild: the player may place and break blocks */
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05F;

    /** getFlyingSpeed */
    public float m_35942_() {
        return flyingSpeed;
    }

    /** setFlyingSpeed */
    public void m_35943_(float speed) {
        flyingSpeed = speed;
    }
}
