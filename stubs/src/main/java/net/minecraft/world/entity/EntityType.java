// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player", new EntityType<>(null));
    /** ITEM */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item", new EntityType<>(null));
    /** ARROW */
    public static final EntityType<Arrow> f_20548_ = register("arrow", new EntityType<>(Arrow::new));

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), type);
        return type;
    }

    /** create: null for a type that cannot be made from a level alone */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** is: this type is in the tag */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id != null && tag.contains(id);
    }
}
