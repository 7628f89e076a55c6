// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A blaze: 20 health, and fire cannot hurt it. */
public class Blaze extends Mob implements Enemy {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22276_).m_22100_(20.0D);
        m_21153_(20.0F);
    }

    @Override
    public boolean m_5825_() {
        return true;
    }
}
