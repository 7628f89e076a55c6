// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A cow, with its 10 health. */
public class Cow extends Mob {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22276_).m_22100_(10.0D);
        m_21153_(10.0F);
    }
}
