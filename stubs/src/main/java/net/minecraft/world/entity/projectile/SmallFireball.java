// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A blaze's small fireball, shot by its owner toward a direction. The stand-in keeps its owner and
 * place; it has no flight and so hits nothing.
 */
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    /** Shot by the shooter, from where it stands, toward the direction. */
    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        this(EntityType.f_20527_, level);
        m_5602_(shooter);
        m_6034_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_());
    }
}
