package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.event.SmallSectProtection;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The guardian of a small sect's vault: while a guardian bound to the sect lives, the sect's
 * terrain stays locked (see SmallSectProtection), and the last one's death opens it. In the full
 * game it is a Golden Core cultivator NPC; the NPC cultivators come later, so for now it is a plain
 * mob with a Golden Core's health and armour that stands its ground.
 */
public class VaultGuardianEntity extends Mob {
    private static final String SECT_KEY = "SmallSectKey";
    private String sectKey = "";

    public VaultGuardianEntity(EntityType<? extends VaultGuardianEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1500.0D)
                .m_22268_(Attributes.f_22284_, 14.0D);
    }

    /** Binds the guardian to the sect of this key (see SmallSectProtection). */
    public void configureAsSmallSectGuardian(String key) {
        this.sectKey = key == null ? "" : key;
    }

    /** The key of the sect it guards; "" for none. */
    public String sectKey() {
        return sectKey;
    }

    public String cultivationRealm() {
        return "金丹前期";
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_6084_() && m_9236_() instanceof ServerLevel level) {
            SmallSectProtection.guardianDefeated(level, this);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_(SECT_KEY, sectKey);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sectKey = tag.m_128461_(SECT_KEY);
    }
}
