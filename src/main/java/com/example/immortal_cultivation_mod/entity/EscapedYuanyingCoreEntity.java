package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The Nascent Soul core that escapes a slain beast's body, where the body fell. It keeps, through
 * saves, whose soul it is, so that only those who saw that body die know it for what it is (see
 * NpcCombatKnowledge.witnessedCore). How it flees comes with the beasts area.
 */
public class EscapedYuanyingCoreEntity extends PathfinderMob {
    private UUID originalDragon;

    public EscapedYuanyingCoreEntity(EntityType<? extends EscapedYuanyingCoreEntity> type, Level level) {
        super(type, level);
    }

    /** The soul leaving the body. */
    public EscapedYuanyingCoreEntity(Level level, LivingEntity body) {
        this(ModEntities.ESCAPED_YUANYING_CORE.get(), level);
        originalDragon = body.m_20148_();
        m_146884_(body.m_20182_());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22279_, 0.35D);
    }

    /** The id of the body it escaped; null for a core of no known body. */
    public UUID originalDragon() {
        return originalDragon;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (originalDragon != null) tag.m_128362_("OriginalDragon", originalDragon);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        originalDragon = tag.m_128403_("OriginalDragon") ? tag.m_128342_("OriginalDragon") : null;
    }
}
