// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** getEntity: the entity that caused the damage */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity: the entity that dealt the hit, such as a projectile */
    public Entity m_7640_() {
        return directEntity;
    }

    /** is: whether the damage is of this type */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    /** is: whether the damage's type is in this tag */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }

    /** getMsgId: the type's message id */
    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    /** typeHolder */
    public Holder<DamageType> m_269150_() {
        return type;
    }
}
