/*
 * Two server events share static state here: an explosion detonation records, for each affected
 * entity, the blast radius and its tick, and a living damage event uses that record when the
 * damage lands in the same tick. For a damage event the code credits the attack to a mod and folds
 * the hit into a burst per attack, attacker and target. It turns both into an Observation, takes
 * the shared analyzer's cached estimate, lets a hand-set override replace its tiers, then rewrites
 * the event amount. The override map is read only once, when the class initializes.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scales damage from other mods' attacks by the attack's estimated tier against the target's
 * realm: the amount after armor is multiplied by the settings' multiplier of the tier difference
 * (tier 0 against 筑基 keeps 5%, against 化神 0.1%). Hand-set tiers from
 * data/immortal_cultivation_mod/external_power/overrides.json win over the estimate.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ExternalPowerSystem {
    static final String OVERRIDES_FILE = "data/immortal_cultivation_mod/external_power/overrides.json";
    /** Hits of one attacker on one target further apart than this many ticks start a new burst. */
    private static final int BURST_GAP = 10;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalPowerSystem.class);
    private static final ExternalAttackAnalyzer ANALYZER = new ExternalAttackAnalyzer();
    /**
     * Final and filled once from loadOverrides; any failure there leaves it empty instead of
     * stopping the class from loading.
     */
    private static final Map<ResourceLocation, ExternalPowerOverrides.Override> OVERRIDES = loadOverrides();
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used burst once more than 512
     * keys are held; it is read and written only inside the synchronized block in damage.
     */
    private static final Map<ExternalAttackBurst.Key, ExternalAttackBurst> BURSTS = new LinkedHashMap<>(16, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ExternalAttackBurst.Key, ExternalAttackBurst> eldest) {
            return size() > ExternalAttackAnalyzer.CACHE_SIZE;
        }
    };
    /** Blast radius an explosion reached each entity with, and the tick it went off. */
    private static final Map<UUID, double[]> BLASTS = new HashMap<>();

    private ExternalPowerSystem() {
    }

    private static Map<ResourceLocation, ExternalPowerOverrides.Override> loadOverrides() {
        try (InputStream in = ExternalPowerSystem.class.getClassLoader().getResourceAsStream(OVERRIDES_FILE)) {
            return in == null ? Map.of() : ExternalPowerOverrides.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot read {}; no external power overrides", OVERRIDES_FILE, e);
            return Map.of();
        }
    }

    /**
     * The mod an attack is credited to, or null when it is not scaled: null whenever any id is this
     * mod's; else the first namespace other than minecraft among damage type, mob, projectile and
     * weapon; else "minecraft" only with vanilla opted in.
     */
    @Nullable
    public static String resolveMod(@Nullable ResourceLocation damageType, @Nullable ResourceLocation mob,
            @Nullable ResourceLocation projectile, @Nullable ResourceLocation weapon, boolean vanilla) {
        ResourceLocation[] ids = {damageType, mob, projectile, weapon};
        for (ResourceLocation id : ids) {
            // All four ids are checked first, so one id in this mod's namespace excludes the hit
            // even when another id belongs to an external mod.
            if (id != null && ImmortalCultivationMod.MODID.equals(id.m_135827_())) {
                return null;
            }
        }
        for (ResourceLocation id : ids) {
            // The order damage type, mob, projectile, weapon picks the credit: a minecraft damage
            // type dealt by a mob of mod a is credited to a.
            if (id != null && !"minecraft".equals(id.m_135827_())) {
                return id.m_135827_();
            }
        }
        return vanilla ? "minecraft" : null;
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        long tick = event.getLevel().m_46467_();
        // Entries from earlier ticks are dropped, so a radius counts only in the tick its
        // explosion went off; for an entity reached by two explosions in one tick, the later
        // radius is kept.
        BLASTS.values().removeIf(blast -> blast[1] != tick);
        for (Entity entity : event.getAffectedEntities()) {
            BLASTS.put(entity.m_20148_(), new double[] {event.getExplosion().getRadius(), tick});
        }
    }

    /**
     * LOW priority runs this after handlers of normal or higher priority, so it scales the amount
     * they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent event) {
        if (!ExternalPowerConfig.ENABLED.get()) {
            return;
        }
        LivingEntity target = event.getEntity();
        int realm = ExternalPowerTargets.realm(target);
        if (realm < 0) {
            return;
        }
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        ResourceLocation type = source.m_269150_().m_203543_().map(ResourceKey::m_135782_).orElse(null);
        // A player attacker gives no mob id, so a player's hit is credited only through its damage
        // type, projectile or weapon.
        ResourceLocation mob = attacker == null || attacker instanceof net.minecraft.world.entity.player.Player
                ? null : ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        ResourceLocation projectile = direct == null || direct == attacker ? null : ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
        // The held stack counts as the weapon only when the living attacker dealt the hit
        // directly; projectile hits have no weapon id.
        ItemStack held = attacker instanceof LivingEntity living && direct == attacker ? living.m_21205_() : ItemStack.f_41583_;
        ResourceLocation weapon = held.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(held.m_41720_());
        String mod = resolveMod(type, mob, projectile, weapon, ExternalPowerConfig.VANILLA.get());
        if (mod == null) {
            return;
        }
        long tick = target.m_9236_().m_46467_();
        // remove consumes the record, so only the first damage to this entity in the explosion's
        // tick sees the radius; later hits get -1.
        double[] blast = BLASTS.remove(target.m_20148_());
        double radius = blast != null && blast[1] == tick ? blast[0] : -1.0;
        ExternalAttackProfile.Key key = new ExternalAttackProfile.Key(mod, type, mob, projectile, weapon, null);
        float amount = event.getAmount();
        ExternalAttackBurst.Key burstKey = new ExternalAttackBurst.Key(key, attacker == null ? null : attacker.m_20148_(), target.m_20148_());
        ExternalAttackBurst burst;
        synchronized (BURSTS) {
            burst = ExternalAttackBurst.observe(BURSTS.get(burstKey), tick, amount, BURST_GAP);
            BURSTS.put(burstKey, burst);
        }
        // Only explosion, fire, ranged and physical can be set here, so the penetration stays 0
        // unless an override sets it, and a hit that is neither explosion nor fire stays under the
        // damage-only cap.
        ExternalAttackProfile.Traits traits = new ExternalAttackProfile.Traits(
                radius > 0 || source.m_269533_(DamageTypeTags.f_268415_), false,
                source.m_269533_(DamageTypeTags.f_268745_), projectile != null, false, false,
                projectile == null, false, false, false, false, false);
        // The analyzer scores the larger of hit and burst total: with default thresholds one
        // 50-damage hit scores log10(50) + 1 = 2.7, which is tier 0, while a burst totalling 1000
        // scores 4, which is tier 1.
        ExternalAttackProfile.Observation observation = new ExternalAttackProfile.Observation(key, traits,
                amount, amount, 0.0, direct == null || projectile == null ? 0.0 : direct.m_20184_().m_82553_(),
                radius, 0.0, attacker == null ? -1.0 : attacker.m_20270_(target),
                burst.hits(), burst.totalDamage(), (int) (burst.lastTick() - burst.firstTick()));
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        ExternalAttackProfile.Estimate estimate = ANALYZER.analyze(observation, settings);
        // The first id in the order type, mob, projectile, weapon that has an override decides;
        // overrides on later ids are not applied.
        for (ResourceLocation id : new ResourceLocation[] {type, mob, projectile, weapon}) {
            ExternalPowerOverrides.Override override = id == null ? null : OVERRIDES.get(id);
            if (override != null) {
                estimate = applyOverride(estimate, override);
                break;
            }
        }
        // With the defaults, tier 0 against realm 2 gives below[2] = 0.05, and tier 4 against
        // realm 1 gives 1 + 0.5 × 3 = 2.5. Penetration takes no part in the multiplier.
        event.setAmount(adjustDamage(amount, settings.multiplier(estimate.powerTier() - realm)));
    }

    /** The hit times the multiplier: no cap, each hit on its own. */
    public static float adjustDamage(float amount, double multiplier) {
        return (float) (amount * multiplier);
    }

    /** Hand-set tiers replace the estimate's, with full confidence. */
    public static ExternalAttackProfile.Estimate applyOverride(ExternalAttackProfile.Estimate estimate,
            @Nullable ExternalPowerOverrides.Override override) {
        if (override == null) {
            return estimate;
        }
        // Any non-null override sets confidence to 1.0, even one that gives neither tier.
        return new ExternalAttackProfile.Estimate(
                override.powerTier() == null ? estimate.powerTier() : override.powerTier(),
                override.penetrationTier() == null ? estimate.penetrationTier() : override.penetrationTier(),
                1.0);
    }
}
