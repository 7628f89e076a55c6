// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(Entity value) {
        owner = value;
    }

    /** getOwner */
    public Entity m_19749_() {
        return owner;
    }

    /** onHit: passes an entity or block hit on */
    protected void m_6532_(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            m_5790_(entityHit);
        } else if (result instanceof BlockHitResult blockHit && result.m_6662_() == HitResult.Type.BLOCK) {
            m_8060_(blockHit);
        }
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult result) {
    }

    /** onHitBlock */
    protected void m_8060_(BlockHitResult result) {
    }

    /** canHitEntity: a living, pickable thing that is not the owner's mount */
    protected boolean m_5603_(Entity target) {
        return target.m_6084_() && target.m_6087_() && (owner == null || owner.m_20202_() != target);
    }
}
