// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A snowball thrown by its owner, from the owner's eyes. */
public class Snowball extends Projectile {
    public Snowball(Level level, LivingEntity owner) {
        super(EntityType.SNOWBALL, level);
        m_5602_(owner);
        m_6034_(owner.m_20185_(), owner.m_146892_().f_82480_ - 0.1D, owner.m_20189_());
    }
}
