// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }

    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final java.util.List<net.minecraft.core.BlockPos> toBlow = new java.util.ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius,
            boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /**
     * The damage source and calculator are ignored in this stub.
     */
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this(level, source, x, y, z, radius, fire, blockInteraction);
    }

    /** getIndirectSourceEntity: the living entity behind the explosion */
    public LivingEntity m_252906_() {
        // Only a living direct source counts here; the real method also gives the owner of primed
        // TNT or of a projectile.
        return source instanceof LivingEntity living ? living : null;
    }

    /** getToBlow: the blocks it breaks */
    public java.util.List<net.minecraft.core.BlockPos> m_46081_() {
        return toBlow;
    }

    /** getDirectSourceEntity */
    public Entity m_253049_() {
        return source;
    }

    /** interactsWithBlocks */
    public boolean m_254884_() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public float getRadius() {
        return radius;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public Vec3 getPosition() {
        return center;
    }
}
