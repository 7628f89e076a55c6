package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's effects. Each entry comes in with its class.
 */
public final class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "immortal_cultivation_mod");
    public static final RegistryObject<MobEffect> DAZE =
            MOB_EFFECTS.register("daze", () -> new ControlEffect(0xC9B26B));
    public static final RegistryObject<MobEffect> DINGSHEN =
            MOB_EFFECTS.register("dingshen", () -> new ControlEffect(0xD4A017));
    public static final RegistryObject<MobEffect> FROZEN =
            MOB_EFFECTS.register("frozen", () -> new ControlEffect(0x9FD8F0));
    public static final RegistryObject<MobEffect> FROZEN_QI =
            MOB_EFFECTS.register("frozen_qi", () -> new ControlEffect(0x5C8FD6));
    /** Raises the sealed player's Qi costs; see SpiritSealSystem. */
    public static final RegistryObject<MobEffect> SPIRIT_SEAL =
            MOB_EFFECTS.register("spirit_seal", () -> new ControlEffect(0x875C14));
    /** The solar body; around its holder's first-person camera its sun-fire particles thin out. */
    public static final RegistryObject<MobEffect> SOLAR_BODY =
            MOB_EFFECTS.register("solar_body", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFB340) {
            });
    /** Marks the caster of the time domain; ShixuChiliu gives the speed. */
    public static final RegistryObject<MobEffect> SHIXU_CHILIU =
            MOB_EFFECTS.register("shixu_chiliu", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x8FB8E8) { });
    /** Marks a caster of realm pressure; its amplifier is the caster's stage, which gives the radius. */
    public static final RegistryObject<MobEffect> WEIYA =
            MOB_EFFECTS.register("weiya", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xB08D57) { });
    public static final RegistryObject<MobEffect> WEIYA_SUPPRESSED =
            MOB_EFFECTS.register("weiya_suppressed", WeiyaSuppressedEffect::new);
    /** Wind riding: its holder flies; see YufengJue. */
    public static final RegistryObject<MobEffect> YUFENG_JUE =
            MOB_EFFECTS.register("yufeng_jue", () -> new FlightEffect(0xB8F2C8));
    /** The frost glide of the cold body method; see HantiBingqin. */
    public static final RegistryObject<MobEffect> FROST_FLIGHT =
            MOB_EFFECTS.register("frost_flight", () -> new FlightEffect(0x91E9FF));
    /** A charged spirit collapse: its holder's next blow releases it; see NpcSpellcasting.releaseLingbeng. */
    public static final RegistryObject<MobEffect> LINGBENG =
            MOB_EFFECTS.register("lingbeng", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xE8D8A0) { });
    /** An NPC's raised weapon guard; see NpcCombatReactions. */
    public static final RegistryObject<MobEffect> NPC_WEAPON_GUARD =
            MOB_EFFECTS.register("npc_weapon_guard", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xB8C4CC) { });

    /** Qi fire's burn: above amplifier 0 it drains 2% of max Qi a second; see QiFireBurnEffect. */
    public static final RegistryObject<MobEffect> QI_FIRE_BURN =
            MOB_EFFECTS.register("qi_fire_burn", QiFireBurnEffect::new);
    /** A special flame's lingering burn; its amplifier is the flame's model index. */
    public static final RegistryObject<MobEffect> SPIRIT_FLAME_BURN =
            MOB_EFFECTS.register("spirit_flame_burn", SpiritFlameBurnEffect::new);


    private ModEffects() {
    }

    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
    }
}
