// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player", new EntityType<>(null));
    /** ITEM */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item",
            Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(null, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item"));
    /** ARROW */
    public static final EntityType<Arrow> f_20548_ = register("arrow",
            Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("arrow"));

    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt",
            Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("lightning_bolt"));

    /** COW */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ = register("cow",
            Builder.<net.minecraft.world.entity.animal.Cow>m_20704_(net.minecraft.world.entity.animal.Cow::new,
                    MobCategory.CREATURE).m_20699_(0.9F, 1.4F).m_20712_("cow"));
    /** WOLF */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> f_20499_ = register("wolf",
            Builder.<net.minecraft.world.entity.animal.Wolf>m_20704_(net.minecraft.world.entity.animal.Wolf::new,
                    MobCategory.CREATURE).m_20699_(0.6F, 0.85F).m_20712_("wolf"));
    /** BLAZE */
    public static final EntityType<net.minecraft.world.entity.monster.Blaze> f_20551_ = register("blaze",
            Builder.<net.minecraft.world.entity.monster.Blaze>m_20704_(net.minecraft.world.entity.monster.Blaze::new,
                    MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20712_("blaze"));
    /** PIG */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = register("pig",
            Builder.<net.minecraft.world.entity.animal.Pig>m_20704_(net.minecraft.world.entity.animal.Pig::new,
                    MobCategory.CREATURE).m_20699_(0.9F, 0.9F).m_20712_("pig"));
    /** ZOMBIE */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = register("zombie",
            Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new,
                    MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("zombie"));
    /** SKELETON */
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> f_20524_ = register("skeleton",
            Builder.<net.minecraft.world.entity.monster.Skeleton>m_20704_(net.minecraft.world.entity.monster.Skeleton::new,
                    MobCategory.MONSTER).m_20699_(0.6F, 1.99F).m_20712_("skeleton"));
    /** SMALL_FIREBALL */
    public static final EntityType<net.minecraft.world.entity.projectile.SmallFireball> f_20527_ = register("small_fireball",
            Builder.<net.minecraft.world.entity.projectile.SmallFireball>m_20704_(
                    net.minecraft.world.entity.projectile.SmallFireball::new, MobCategory.MISC)
                    .m_20699_(0.3125F, 0.3125F).m_20712_("small_fireball"));
    /**
     * No factory is given, so m_20615_ gives null for snowballs here, where the game creates one.
     */
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> SNOWBALL = register("snowball",
            Builder.<net.minecraft.world.entity.projectile.Snowball>m_20704_(null, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20712_("snowball"));

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory) {
        this(factory, EntityDimensions.m_20395_(0.6F, 1.8F));
    }

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    /** getDimensions */
    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The category is dropped here, unlike the game, where the built type keeps it for its
            // category getter.
            return new Builder<>(factory);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange: the stand-in tracks nothing */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, dimensions);
        }
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), type);
        return type;
    }

    /** is: whether the tag holds this type */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return tag.contains(ForgeRegistries.ENTITY_TYPES.getKey(this));
    }

    /** create: null for a type that cannot be made from a level alone */
    public T m_20615_(Level level) {
        // There is no feature-flag check, unlike the game, which gives null when the features the
        // type needs are off in the level.
        return factory == null ? null : factory.m_20721_(this, level);
    }
}
