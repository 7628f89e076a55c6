/*
 * Stores the active weapon tribulation trials as server saved data, keyed by trial id in insertion
 * order. get fetches or creates the instance named immortal_weapon_tribulations, load rebuilds it
 * from a trials list tag, and the save override writes each trial back into that list. Each Trial
 * writes its own fields and bounds them again on load, so out-of-range stored values are brought
 * back into range when read.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class WeaponTribulationData extends SavedData {
    public static final class Trial {
        public UUID id, owner;
        public UUID entity;
        public ResourceLocation dimension;
        public Vec3 position;
        public int originalTier, age, hits, strikes, duration, missingTicks;
        public double power;
        public float damage;
        public boolean groundOnly, ownerDied;

        /**
         * Only id, owner, dimension and position are set here; all other fields keep their
         * defaults until the caller sets them.
         */
        public Trial(UUID id, UUID owner, ResourceLocation d, Vec3 p) {
            this.id = id;
            this.owner = owner;
            dimension = d;
            position = p;
        }

        /**
         * entity is written only when it is set. missingTicks is not written, so a reloaded trial
         * starts it at 0. damage_version 2 marks a damage value that load may keep.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128362_("owner", owner);
            if (entity != null) t.m_128362_("entity", entity);
            t.m_128359_("dimension", dimension.toString());
            t.m_128347_("x", position.f_82479_);
            t.m_128347_("y", position.f_82480_);
            t.m_128347_("z", position.f_82481_);
            t.m_128405_("tier", originalTier);
            t.m_128405_("age", age);
            t.m_128405_("hits", hits);
            t.m_128405_("strikes", strikes);
            t.m_128405_("duration", duration);
            t.m_128347_("power", power);
            t.m_128350_("damage", damage);
            t.m_128379_("groundOnly", groundOnly);
            t.m_128379_("ownerDied", ownerDied);
            t.m_128405_("damage_version", 2);
            return t;
        }

        /**
         * Bounds are applied in order: strikes first to the range 6 to 16, then hits to the range
         * 0 up to that strike count, so stored strikes of 20 and hits of 18 load as 16 and 16.
         * Tier is held to 0 to 6, age to at least 0, and duration to 200 to 2400.
         */
        static Trial load(CompoundTag t) {
            Trial trial = new Trial(t.m_128342_("id"), t.m_128342_("owner"),
                new ResourceLocation(t.m_128461_("dimension")),
                new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z")));
            if (t.m_128403_("entity")) trial.entity = t.m_128342_("entity");
            trial.originalTier = GameApi.clamp(t.m_128451_("tier"), 0, 6);
            trial.age = Math.max(0, t.m_128451_("age"));
            trial.strikes = GameApi.clamp(t.m_128451_("strikes"), 6, 16);
            trial.hits = GameApi.clamp(t.m_128451_("hits"), 0, trial.strikes);
            trial.duration = GameApi.clamp(t.m_128451_("duration"), 200, 2400);
            trial.power = t.m_128459_("power");
            // A kept damage value is still bounded to 4 to 128000, so a stored 2.0 loads as 4.0.
            float savedDamage = t.m_128457_("damage");
            // Records older than damage_version 2, or with an invalid damage value,
            // recompute the damage from power and tier.
            trial.damage = t.m_128451_("damage_version") >= 2
                && Float.isFinite(savedDamage) && savedDamage > 0.0F
                ? GameApi.clamp(savedDamage, 4.0F, 128000.0F)
                : WeaponTribulation.strikeDamage(trial.power, trial.originalTier);
            trial.groundOnly = t.m_128471_("groundOnly");
            trial.ownerDied = t.m_128471_("ownerDied");
            return trial;
        }
    }

    /**
     * LinkedHashMap keeps the trials in insertion order, so save writes them in the order load put
     * them in. A repeated id in stored data replaces the earlier entry's values.
     */
    public final Map<UUID, Trial> trials = new LinkedHashMap<>();

    /**
     * Fetches the saved data by name from the server's data storage; load is used when stored data
     * exists, and the no-argument constructor creates an empty instance otherwise.
     */
    public static WeaponTribulationData get(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(
            WeaponTribulationData::load, WeaponTribulationData::new,
            "immortal_weapon_tribulations");
    }

    public static WeaponTribulationData load(CompoundTag t) {
        WeaponTribulationData d = new WeaponTribulationData();
        // Only compound entries of the trials list are read.
        for (Tag e : t.m_128437_("trials", Tag.TAG_COMPOUND)) {
            Trial x = Trial.load((CompoundTag) e);
            d.trials.put(x.id, x);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        ListTag list = new ListTag();
        trials.values().forEach(x -> list.add(x.save()));
        t.m_128365_("trials", list);
        return t;
    }
}
