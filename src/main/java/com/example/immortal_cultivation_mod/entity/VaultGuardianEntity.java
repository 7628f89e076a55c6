package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.event.SmallSectProtection;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The guardian of a small sect's vault, a Golden Core cultivator NPC: while a guardian bound to the
 * sect lives, the sect's terrain stays locked (see SmallSectProtection), and the last one's death
 * opens it.
 */
public class VaultGuardianEntity extends JindanCultivatorEntity {
    private static final String SECT_KEY = "SmallSectKey";
    private String sectKey = "";

    public VaultGuardianEntity(EntityType<? extends VaultGuardianEntity> type, Level level) {
        super(type, level);
    }

    /** Binds the guardian to the sect of this key (see SmallSectProtection). */
    public void configureAsSmallSectGuardian(String key) {
        this.sectKey = key == null ? "" : key;
    }

    /** The key of the sect it guards; "" for none. */
    public String sectKey() {
        return sectKey;
    }

    /** Its profile's stage; "" before it has a profile. */
    public String cultivationRealm() {
        return npcRealm();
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
