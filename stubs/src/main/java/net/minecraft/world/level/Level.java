// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;

public class Level {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess() { };
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        entity.m_284535_(this);
        entities.add(entity);
        return true;
    }

    /** guardEntityTick: runs one entity's tick */
    public <T extends Entity> void m_46653_(Consumer<T> tick, T entity) {
        tick.accept(entity);
    }

    /** Ticks every entity still present, then advances the game time. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_()) {
                m_46653_(Entity::m_8119_, entity);
            }
        }
        entities.removeIf(Entity::m_213877_);
        gameTime++;
    }
}
