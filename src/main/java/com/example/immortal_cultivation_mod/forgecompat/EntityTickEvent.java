/*
 * Hands Forge event listeners the entity being ticked, through two subclasses: Pre, which
 * listeners may cancel, and Post. The entity is fixed at construction and shared by both through
 * getEntity.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted around every entity's tick, by EntityTickEventMixin.
 */
public abstract class EntityTickEvent extends Event {
    private final Entity entity;

    protected EntityTickEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Before the tick; canceled, the entity skips it.
     */
    @Cancelable
    public static class Pre extends EntityTickEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
