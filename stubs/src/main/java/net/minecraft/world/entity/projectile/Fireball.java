// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Fireball extends Projectile {
    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }
}
