package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The spells of the NPC cultivators. */
public final class NpcSpellcasting {
    private NpcSpellcasting() {
    }

    /**
     * The spirit collapse (lingbeng) the NPC holds charged bursts into the being it struck: magic
     * damage of its attack damage once for each level of the charge, which is spent.
     */
    public static void releaseLingbeng(PathfinderMob mob, LivingEntity target) {
        MobEffectInstance charge = mob.m_21124_(ModEffects.LINGBENG.get());
        if (charge == null) return;
        mob.m_21195_(ModEffects.LINGBENG.get());
        // The blow just landed left the target invulnerable for a moment; the burst is a hit of its own.
        target.f_19802_ = 0;
        target.m_6469_(mob.m_269291_().m_269104_(mob, mob),
                (float) (mob.m_21133_(Attributes.f_22281_) * (charge.m_19564_() + 1)));
    }
}
