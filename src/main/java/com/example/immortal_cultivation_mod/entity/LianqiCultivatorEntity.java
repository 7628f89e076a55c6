package com.example.immortal_cultivation_mod.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A Qi Refining cultivator NPC, of the archetype "lianqi", with synced cultivation state, cast
 * countdown and skin id. Its profile, combat brain and goals come with the NPC cultivators; until
 * then it is a plain mob that keeps these, carries effects such as wind riding, and stands still.
 */
public class LianqiCultivatorEntity extends PathfinderMob implements CultivationNpc {
    private static final EntityDataAccessor<Integer> CULTIVATION_STATE =
            SynchedEntityData.m_135353_(LianqiCultivatorEntity.class, EntityDataSerializers.f_135028_);
    /** Counts down by one per tick; 0 means no cast is running. */
    private static final EntityDataAccessor<Integer> CAST_TICKS =
            SynchedEntityData.m_135353_(LianqiCultivatorEntity.class, EntityDataSerializers.f_135028_);
    /** Never null: a null skin id is kept as "". */
    private static final EntityDataAccessor<String> NPC_SKIN =
            SynchedEntityData.m_135353_(LianqiCultivatorEntity.class, EntityDataSerializers.f_135030_);

    public LianqiCultivatorEntity(EntityType<? extends LianqiCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CAST_TICKS, 0);
        this.f_19804_.m_135372_(NPC_SKIN, "");
        this.f_19804_.m_135372_(CULTIVATION_STATE, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (npcCastingTicks() > 0) {
            f_19804_.m_135381_(CAST_TICKS, npcCastingTicks() - 1);
        }
    }

    @Override
    public String npcArchetype() {
        return "lianqi";
    }

    @Override
    public int npcCultivationState() {
        return f_19804_.m_135370_(CULTIVATION_STATE);
    }

    @Override
    public void setNpcCultivationState(int state) {
        f_19804_.m_135381_(CULTIVATION_STATE, state);
    }

    @Override
    public String getNpcSkinId() {
        return f_19804_.m_135370_(NPC_SKIN);
    }

    @Override
    public void setNpcSkinId(String skinId) {
        f_19804_.m_135381_(NPC_SKIN, skinId == null ? "" : skinId);
    }

    /** A zero or negative length still starts a one-tick cast. */
    @Override
    public void beginNpcCast(int ticks) {
        f_19804_.m_135381_(CAST_TICKS, Math.max(1, ticks));
    }

    @Override
    public void endNpcCast() {
        f_19804_.m_135381_(CAST_TICKS, 0);
    }

    @Override
    public int npcCastingTicks() {
        return f_19804_.m_135370_(CAST_TICKS);
    }
}
