package com.example.immortal_cultivation_mod.magicritual.center;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a magic center's effects do to those near it. Forcefields are raised by defense centers,
 * which come with the magic ritual area; until then no route is blocked.
 */
public final class CenterEffectSupport {
    /** The caster of the spell being cast on this thread, and its element. */
    private static final ThreadLocal<Entity> CASTER = new ThreadLocal<>();
    private static final ThreadLocal<String> ELEMENT = new ThreadLocal<>();

    private CenterEffectSupport() {
    }

    /**
     * Marks the caster's spell of this element as being cast until endSpellCast, and records it
     * with its time on the caster as the last one cast.
     */
    public static void beginSpellCast(Entity caster, String element) {
        CASTER.set(caster);
        ELEMENT.set(element);
        caster.getPersistentData().m_128359_("MagicCenterLastSpellElement", element);
        caster.getPersistentData().m_128356_("MagicCenterLastSpellTime", caster.m_9236_().m_46467_());
    }

    public static void endSpellCast() {
        CASTER.remove();
        ELEMENT.remove();
    }

    /** The element of the spell the entity is casting now, or "". */
    public static String currentSpellElement(Entity entity) {
        return entity != null && entity == CASTER.get() ? ELEMENT.get() : "";
    }

    /** Whether a forcefield the actor may not pass stands between from and to. */
    public static boolean isForcefieldRouteBlocked(LivingEntity actor, Vec3 from, Vec3 to) {
        return false;
    }
}
