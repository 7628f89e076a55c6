/*
 * Applies alchemy pill doses to living entities and runs them over time from each entity's
 * persistent data. consume turns a pill's effects into instant cures, vanilla status effects,
 * instant restores or timed entries in the list stored under ACTIVE. The per-tick loop counts
 * those entries down, spreads recovery over their duration and drops finished or malformed ones.
 * bonus and hasActive read the live entries for the damage, knockback, speed, spell and
 * cultivation-gain hooks, and the one-shot melee and spell entries are removed on first use.
 * Emergency regeneration is armed at consume time and turned into a health entry by the tick loop
 * once health falls below a fifth of max. Plant items also get tooltips listing their alchemy
 * data.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class AlchemyEffects {

    /**
     * Persistent-data key of the dose list; each entry holds Effect (enum name), Amount, Ticks,
     * Elapsed and, for recovery effects, RecoveryTotal.
     */
    public static final String ACTIVE = "CultivationPillDoses";
    /**
     * Boolean flag set by an EMERGENCY_REGEN dose and cleared when the tick loop fires it or the
     * entity dies; REGEN_DOSE holds the total and duration it will use.
     */
    private static final String REGEN_ARMED = "CultivationPillEmergencyRegen";
    private static final String REGEN_DOSE = "CultivationPillEmergencyDose";
    /**
     * Fixed id so syncSpeed can find, compare and replace its own modifier instead of stacking a
     * new one each tick.
     */
    private static final ResourceLocation SPEED_ID =
            new ResourceLocation("immortal_cultivation_mod", "pill_speed");

    /**
     * Returns true only when the pill was applied; the caller sees false for client-side calls,
     * non-pill or empty stacks, dead entities, an active cooldown or a pill with no effects.
     */
    public static boolean consume(LivingEntity player, net.minecraft.world.item.ItemStack pill) {
        if (player.m_9236_().f_46443_ || !(pill.m_41720_() instanceof AlchemyPillItem)
                || pill.m_41619_() || !player.m_6084_()) return false;
        long now = player.m_9236_().m_46467_();
        // Cooldown gate: a successful use stores now + 20 below, so pills can be taken at most
        // once every 20 game ticks.
        if (player.getPersistentData().m_128454_("NextCultivationPill") > now) return false;

        Map<AlchemyChemistry.Effect, AlchemyChemistry.Dose> effects = PillData.effects(pill);
        if (effects.isEmpty()) return false;

        // The same list object is edited for every effect and written back after the loop, so
        // several effects of one pill land in a single save.
        ListTag active = player.getPersistentData().m_128437_(ACTIVE, Tag.TAG_COMPOUND);

        effects.forEach((effect, dose) -> {
            // Activation effects are rolled: they apply with a chance of Amount percent, e.g.
            // Amount 30 applies when the roll in [0, 100) is below 30, and Amount 100 or more
            // always applies.
            if (AlchemyChemistry.activation(effect)
                    && player.m_217043_().m_188500_() * 100.0
                    >= Math.min(100.0, dose.amount())) return;

            if (effect == AlchemyChemistry.Effect.CLEAR_FIRE) { player.m_20095_(); return; }
            if (effect == AlchemyChemistry.Effect.DETOX) {
                player.m_21195_(MobEffects.f_19614_);
                player.m_21195_(MobEffects.f_19615_);
                return;
            }
            if (effect == AlchemyChemistry.Effect.CLEAR_MIND) {
                player.m_21195_(MobEffects.f_19604_);
                return;
            }
            if (effect == AlchemyChemistry.Effect.TOXICITY) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19614_,
                        Math.max(20, dose.ticks()), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.NIGHT_VISION) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, dose.ticks(), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.WATER_BREATHING) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, dose.ticks(), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.IRON_BONES) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dose.ticks(), 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dose.ticks(), 1));
                return;
            }
            // Unlike the cures above, the two shield effects do not return, so they also fall
            // through to the timed-entry code; that entry is what effectApplicable checks to keep
            // the removed effects off for the dose's duration.
            if (effect == AlchemyChemistry.Effect.MIND_SHIELD) {
                player.m_21195_(MobEffects.f_19597_);
                player.m_21195_(MobEffects.f_19613_);
            }
            if (effect == AlchemyChemistry.Effect.WITHER_SHIELD) {
                player.m_21195_(MobEffects.f_19615_);
            }
            // Arms the emergency dose instead of healing now; the total is sized against max
            // health, e.g. 40 max health and Amount 25 store 10, and the tick loop releases it
            // later.
            if (effect == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
                player.getPersistentData().m_128379_(REGEN_ARMED, true);
                CompoundTag emergency = new CompoundTag();
                emergency.m_128347_("RecoveryTotal",
                        recoveryAmount(player, AlchemyChemistry.Effect.HEALTH, dose.amount()));
                // A zero-duration emergency dose falls back to 900 ticks so the later heal is
                // still spread out.
                emergency.m_128405_("Ticks",
                        dose.ticks() > 0 ? dose.ticks() : 900);
                player.getPersistentData().m_128365_(REGEN_DOSE, emergency);
                return;
            }

            // Zero-tick doses are instant: the scaled amount is restored at once and nothing is
            // stored.
            if (dose.ticks() == 0) {
                restore(player, effect, recoveryAmount(player, effect, dose.amount()));
                return;
            }
            // Any earlier entry of the same effect is removed first, so a new dose replaces rather
            // than stacks; iterating backwards keeps indices valid while removing.
            for (int i = active.size() - 1; i >= 0; i--)
                if (active.m_128728_(i).m_128461_("Effect").equals(effect.name()))
                    active.remove(i);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Effect", effect.name());
            tag.m_128347_("Amount", dose.amount());
            tag.m_128405_("Ticks", dose.ticks());
            tag.m_128405_("Elapsed", 0);
            active.add(tag);
            // Recovery effects store the absolute total computed now, so later changes to the
            // entity's maximums do not alter what this dose delivers.
            if (AlchemyChemistry.recovery(effect)) {
                tag.m_128347_("RecoveryTotal",
                        recoveryAmount(player, effect, dose.amount()));
            }
        });
        // Writing the list back also stores it when the read above produced a new empty list
        // because the key was absent.
        player.getPersistentData().m_128365_(ACTIVE, active);
        if (player instanceof ServerPlayer server) {
            DaoGuidanceObservations.record(server, "pill_used");
        }
        // Speed is resynced at once so a SPEED dose takes effect without waiting for the next
        // tick.
        player.getPersistentData().m_128356_("NextCultivationPill", now + 20);
        syncSpeed(player);
        if (player instanceof ServerPlayer p) ServerEvents.syncPlayerData(p);
        return true;
    }

    /**
     * Returns the strongest unexpired dose of the effect as a fraction, e.g. Amount 50 gives 0.5;
     * doses are not summed. Resistances cap at 0.8 and everything else at 3.0, dead entities give
     * 0, and a non-finite result gives 0.
     */
    public static double bonus(LivingEntity p, AlchemyChemistry.Effect effect) {
        if (!p.m_6084_()) return 0;
        double value = 0;
        ListTag active = p.getPersistentData().m_128437_(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.m_128728_(i);
            if (tag.m_128461_("Effect").equals(effect.name())
                    && tag.m_128451_("Elapsed") < tag.m_128451_("Ticks"))
                value = Math.max(value, tag.m_128459_("Amount") / 100.0);
        }
        return Double.isFinite(value)
                ? Math.max(0, Math.min(effect == AlchemyChemistry.Effect.DEFENSE
                || effect == AlchemyChemistry.Effect.FIRE_RESIST
                || effect == AlchemyChemistry.Effect.COLD_RESIST ? 0.8 : 3.0, value)) : 0;
    }

    /**
     * Scales a cultivation gain by the active bonus and rounds, e.g. base 10 with bonus 0.25 gives
     * 12.5, rounded to 13; the result is never negative.
     */
    public static int cultivationGain(Player player, int base) {
        return Math.max(0, (int) Math.round(base
                * (1.0 + bonus(player, AlchemyChemistry.Effect.CULTIVATION_GAIN))));
    }

    /**
     * Runs once per player tick, at the END phase only, and only for server players.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) tickPlayer(player);
    }

    public static void tickPlayer(ServerPlayer player) {
        tickLiving(player);
    }

    /**
     * Advances every stored dose of the entity by one tick; server players reach it through tick,
     * and other living entities are passed in directly.
     */
    public static void tickLiving(LivingEntity player) {
        if (player.m_9236_().f_46443_) return;
        ListTag active = player.getPersistentData().m_128437_(ACTIVE, Tag.TAG_COMPOUND);
        // Death clears all dose state, and the speed resync then removes the modifier because
        // bonus returns 0 for dead entities.
        if (!player.m_6084_()) {
            player.getPersistentData().m_128473_(ACTIVE);
            player.getPersistentData().m_128473_(REGEN_ARMED);
            player.getPersistentData().m_128473_(REGEN_DOSE);
            syncSpeed(player);
            return;
        }
        // Emergency trigger: while armed and below 20% of max health, the flag is cleared so it
        // fires once, and the stored dose becomes a normal timed HEALTH entry.
        if (player.getPersistentData().m_128471_(REGEN_ARMED)
                && player.m_21223_() < player.m_21233_() * 0.2F) {
            player.getPersistentData().m_128473_(REGEN_ARMED);
            CompoundTag emergency = player.getPersistentData().m_128469_(REGEN_DOSE);
            CompoundTag regen = new CompoundTag();
            regen.m_128359_("Effect", AlchemyChemistry.Effect.HEALTH.name());
            regen.m_128347_("Amount", 20.0);
            // Falls back to 20% of max health and 900 ticks when the stored dose lacks either
            // value.
            regen.m_128347_("RecoveryTotal", emergency.m_128441_("RecoveryTotal")
                    ? emergency.m_128459_("RecoveryTotal") : player.m_21233_() * 0.2);
            regen.m_128405_("Ticks", emergency.m_128441_("Ticks")
                    ? emergency.m_128451_("Ticks") : 900);
            regen.m_128405_("Elapsed", 0);
            active.add(regen);
            player.getPersistentData().m_128473_(REGEN_DOSE);
        }
        boolean changed = false;
        // Runs backwards so entries removed during the pass do not shift the ones still to visit.
        for (int i = active.size() - 1; i >= 0; i--) {
            CompoundTag tag = active.m_128728_(i);
            int ticks = tag.m_128451_("Ticks");
            int elapsed = tag.m_128451_("Elapsed");
            // Entries without RecoveryTotal use Amount as their total; only HEALTH and the three
            // resource effects below use it, the rest only count down.
            double total = tag.m_128441_("RecoveryTotal")
                    ? tag.m_128459_("RecoveryTotal") : tag.m_128459_("Amount");
            AlchemyChemistry.Effect effect;
            try {
                effect = AlchemyChemistry.Effect.valueOf(tag.m_128461_("Effect"));
            } catch (IllegalArgumentException ignored) {
                active.remove(i);
                continue;
            }
            // Drops malformed or out-of-range entries: duration 1 to 72000 ticks, elapsed below
            // duration, and a finite total from 0 to 1E22.
            if (ticks <= 0 || ticks > 72000 || elapsed < 0 || elapsed >= ticks
                    || !Double.isFinite(total) || total < 0 || total > 1E22) {
                active.remove(i);
                continue;
            }
            int next = elapsed + 1;
            // Health is healed fractionally each tick, e.g. total 5 over 100 ticks heals 0.05 per
            // tick.
            if (effect == AlchemyChemistry.Effect.HEALTH) {
                restore(player, effect, total / ticks);
                changed = true;
            } else if (effect == AlchemyChemistry.Effect.QI
                    || effect == AlchemyChemistry.Effect.SENSE
                    || effect == AlchemyChemistry.Effect.CULTIVATION) {
                // Integer resources are paid as differences of floors so the per-tick parts add up
                // to floor(total) exactly, e.g. total 10 over 4 ticks pays 2, 3, 2, 3.
                double turn = Math.floor(total * next / ticks)
                        - Math.floor(total * elapsed / ticks);
                if (turn > 0) {
                    restore(player, effect, turn);
                    changed = true;
                }
            }
            // Each tick of a live entry records an observation for server players; the one-shot
            // entries are left out here and recorded when they are spent.
            if (player instanceof ServerPlayer dao
                    && effect != AlchemyChemistry.Effect.NEXT_QI_SPELL
                    && effect != AlchemyChemistry.Effect.NEXT_MELEE) {
                DaoGuidanceObservations.record(dao, "pill_effect");
            }
            tag.m_128405_("Elapsed", next);
            // The entry is removed on the tick its elapsed count reaches its duration, so a dose
            // of N ticks acts on exactly N ticks.
            if (next >= ticks) active.remove(i);
        }
        player.getPersistentData().m_128365_(ACTIVE, active);
        syncSpeed(player);
        // Player data is sent only when a resource changed, and at most on every twentieth tick of
        // the entity's tick counter.
        if (changed && player.f_19797_ % 20 == 0
                && player instanceof ServerPlayer server) ServerEvents.syncPlayerData(server);
    }

    /**
     * Adds a restored amount to the entity: health heals directly, while Qi, sense and cultivation
     * are capped at the remaining room below their maximum, and a negative room counts as zero.
     */
    private static void restore(LivingEntity entity, AlchemyChemistry.Effect effect, double amount) {
        if (effect == AlchemyChemistry.Effect.HEALTH) {
            entity.m_5634_((float) amount);
            return;
        }

        // Cultivation NPCs keep their resources in NpcProfile, keyed by their archetype, so they
        // take this branch instead of the player attachment.
        if (entity instanceof net.minecraft.world.entity.PathfinderMob mob
                && entity instanceof CultivationNpc npc) {
            String role = npc.npcArchetype();
            switch (effect) {
                case QI -> NpcProfile.restoreQi(mob, role, (int) Math.min(amount,
                        Math.max(0, NpcProfile.maxQi(mob, role) - NpcProfile.qi(mob, role))));
                case SENSE -> NpcProfile.adjustThoughts(mob, role, (int) Math.min(amount,
                        Math.max(0, NpcProfile.maxThoughts(mob, role)
                                - NpcProfile.thoughts(mob, role))));
                case CULTIVATION -> NpcProfile.restoreCultivationProgress(
                        mob, role, (long) Math.min(amount, Math.max(0,
                                com.example.immortal_cultivation_mod.attachment.CultivationLevels
                                        .getTotalQiNeeded(NpcProfile.realm(mob, role))
                                        - NpcProfile.cultivationProgress(mob, role))));
                default -> {}
            }
            return;
        }
        // Living entities that are neither cultivation NPCs nor server players gain nothing from
        // non-health effects.
        if (!(entity instanceof ServerPlayer player)) return;

        // Amounts are cast to int or long after capping, so fractional parts are dropped, e.g. 3.9
        // Qi adds 3.
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        switch (effect) {
            case QI -> ModAttachments.setData(player, data.withQi(data.qi() + (int) Math.min(amount,
                    Math.max(0, com.example.immortal_cultivation_mod.attachment.CultivationLevels
                            .getLevelDef(data.cultivationLevel()).maxQi()
                            + data.maxQiBonus() - data.qi()))));
            case SENSE -> ServerEvents.adjustThoughts(player,
                    (int) Math.min(amount, Math.max(0, data.maxThoughts() - data.thoughts())));
            case CULTIVATION -> ModAttachments.setData(player,
                    data.withCultivationProgress(data.cultivationProgress()
                            + (long) Math.min(amount, Math.max(0,
                                    com.example.immortal_cultivation_mod.attachment
                                            .CultivationLevels.getTotalQiNeeded(
                                                    data.cultivationLevel())
                                            - data.cultivationProgress()))));
            case HEALTH -> player.m_5634_((float) amount);
            default -> {}
        }
    }

    /**
     * Converts a dose percentage into an absolute amount from the entity's maximum, e.g. 25% of 40
     * Qi gives 10. Non-recovery effects return the percentage unchanged, and entities with no
     * matching maximum get 0.
     */
    public static double recoveryAmount(
            LivingEntity entity, AlchemyChemistry.Effect effect, double percentage) {
        if (!AlchemyChemistry.recovery(effect)) return percentage;
        double max = 0;
        if (effect == AlchemyChemistry.Effect.HEALTH
                || effect == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
            max = entity.m_21233_();
        } else if (entity instanceof net.minecraft.world.entity.PathfinderMob mob
                && entity instanceof CultivationNpc npc) {
            String role = npc.npcArchetype();
            max = switch (effect) {
                case QI -> NpcProfile.maxQi(mob, role);
                case SENSE -> NpcProfile.maxThoughts(mob, role);
                case CULTIVATION -> com.example.immortal_cultivation_mod.attachment
                        .CultivationLevels.getTotalQiNeeded(NpcProfile.realm(mob, role));
                default -> 0;
            };
        } else if (entity instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            max = switch (effect) {
                case QI -> (double) com.example.immortal_cultivation_mod.attachment.CultivationLevels
                        .getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
                case SENSE -> data.maxThoughts();
                case CULTIVATION -> com.example.immortal_cultivation_mod.attachment
                        .CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
                default -> 0;
            };
        }
        // A negative maximum is treated as zero, so the result is never negative for a
        // non-negative percentage.
        return Math.max(0, max) * percentage / 100.0;
    }

    /**
     * Keeps exactly one multiplier on the attribute, equal to the current SPEED bonus; it is
     * called every tick, so the equality check avoids replacing an unchanged modifier.
     */
    private static void syncSpeed(LivingEntity player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        double value = bonus(player, AlchemyChemistry.Effect.SPEED);
        AttributeModifier current = AttributeBridge.getModifier(attr, SPEED_ID);
        if (current != null && current.m_22218_() == value) return;
        AttributeBridge.removeModifier(attr, SPEED_ID);
        // MULTIPLY_TOTAL scales the final value, e.g. a bonus of 0.3 makes it 1.3 times as large;
        // with no bonus the modifier stays removed.
        if (value > 0) attr.m_22118_(AttributeBridge.modifier(
                SPEED_ID, value, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Rescales incoming damage on the server: the attacker's bonuses add to a base factor of 1,
     * and the target's resistances each multiply it down.
     */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Example: attack 0.5 and defense 0.4 give 1.5 × 0.6 = 0.9 times the damage. Since
        // resistances cap at 0.8, each leaves at least a fifth.
        double outgoing = 1.0;
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            outgoing += bonus(attacker, AlchemyChemistry.Effect.ATTACK);
            if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
                outgoing += bonus(attacker, AlchemyChemistry.Effect.FIRE_DAMAGE);
            }
        }

        // Attacker bonuses only apply when the damage source has a living causing entity, while
        // the target's resistances apply to all damage.
        LivingEntity body = event.getEntity();
        outgoing *= 1.0 - bonus(body, AlchemyChemistry.Effect.DEFENSE);
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            outgoing *= 1.0 - bonus(body, AlchemyChemistry.Effect.FIRE_RESIST);
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268419_)) {
            outgoing *= 1.0 - bonus(body, AlchemyChemistry.Effect.COLD_RESIST);
        }
        // Replaces the amount, so later listeners see the scaled damage.
        event.setAmount((float) (event.getAmount() * outgoing));
    }

    /**
     * True while any entry of the effect still has ticks left; unlike bonus it does not check
     * whether the entity is alive.
     */
    public static boolean hasActive(LivingEntity source, AlchemyChemistry.Effect effect) {
        ListTag active = source.getPersistentData().m_128437_(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.m_128728_(i);
            if (tag.m_128461_("Effect").equals(effect.name())
                    && tag.m_128451_("Ticks") > tag.m_128451_("Elapsed")) return true;
        }
        return false;
    }

    /**
     * Removes every entry of the effect and writes the list back, which is how the one-shot
     * effects are spent.
     */
    private static void removeActive(Player player, AlchemyChemistry.Effect effect) {
        ListTag active = player.getPersistentData().m_128437_(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = active.size() - 1; i >= 0; i--) {
            if (active.m_128728_(i).m_128461_("Effect").equals(effect.name()))
                active.remove(i);
        }
        player.getPersistentData().m_128365_(ACTIVE, active);
    }

    /**
     * Fraction taken off the next Qi spell, capped at 0.95, e.g. Amount 40 gives 0.4; it is 0 when
     * no such dose is active.
     */
    public static double spellDiscount(Player player) {
        return hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)
                ? Math.min(0.95, bonus(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)) : 0;
    }

    /**
     * Records the observation only if a discount was active, then drops the entry so it covers a
     * single spell.
     */
    public static void spendSpellDiscount(Player player) {
        if (hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)
                && player instanceof ServerPlayer dao) {
            DaoGuidanceObservations.record(dao, "pill_effect");
        }
        removeActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL);
    }

    /**
     * Boosts one hit from a server player holding a NEXT_MELEE dose, then spends the dose.
     */
    @SubscribeEvent
    public static void meleeDamage(LivingDamageEvent event) {
        // The negated comparison also rejects NaN amounts; only the one damage type checked here
        // counts as a melee hit.
        if (!(event.getAmount() > 0.0F) || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !hasActive(player, AlchemyChemistry.Effect.NEXT_MELEE)) return;
        // Example: Amount 50 gives a bonus of 0.5, so a 6-damage hit becomes 9.
        event.setAmount((float) (event.getAmount()
                * (1 + bonus(player, AlchemyChemistry.Effect.NEXT_MELEE))));
        DaoGuidanceObservations.record(player, "pill_effect");
        removeActive(player, AlchemyChemistry.Effect.NEXT_MELEE);
    }

    /**
     * Denies the two effects cleared by MIND_SHIELD, and the one cleared by WITHER_SHIELD, while
     * that shield's timed entry is active.
     */
    @SubscribeEvent
    public static void effectApplicable(
            net.minecraftforge.event.entity.living.MobEffectEvent.Applicable event) {
        LivingEntity player = event.getEntity();
        var effect = event.getEffectInstance().m_19544_();
        if ((hasActive(player, AlchemyChemistry.Effect.MIND_SHIELD)
                && (effect.equals(MobEffects.f_19597_) || effect.equals(MobEffects.f_19613_)))
                || (hasActive(player, AlchemyChemistry.Effect.WITHER_SHIELD)
                && effect.equals(MobEffects.f_19615_))) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Reduces knockback on the server by the KNOCKBACK_RESIST bonus.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        LivingEntity p = event.getEntity();
        // The bonus can reach 3.0, so it is clamped to 1 to keep the factor from going negative;
        // Amount 100 or more removes knockback entirely.
        if (!p.m_9236_().f_46443_) event.setStrength((float) (event.getStrength()
                * (1 - Math.min(1, bonus(p, AlchemyChemistry.Effect.KNOCKBACK_RESIST)))));
    }

    /**
     * Adds alchemy data to tooltips of this mod's items that have an entry in
     * AlchemyChemistry.PLANTS.
     */
    @SubscribeEvent
    public static void plantTooltip(ItemTooltipEvent event) {
        ResourceLocation key = BuiltInRegistries.f_257033_
                .m_7981_(event.getItemStack().m_41720_());
        // Only items registered under this mod's namespace are looked up, by their registry path.
        if (!key.m_135827_().equals("immortal_cultivation_mod")) return;
        var plant = AlchemyChemistry.PLANTS.get(key.m_135815_());
        if (plant == null) return;
        List<net.minecraft.network.chat.Component> lines = event.getToolTip();
        // Always true here, so every line goes through the colour styling in plantLine.
        boolean renderAtom = true;
        for (AlchemyChemistry.Element element : AlchemyChemistry.Element.values()) {
            double value = plant.elements().getOrDefault(element, 0.0);
            if (value == 0) continue;
            var line = net.minecraft.network.chat.Component
                    .m_237115_("alchemy.element." + element.name())
                    .m_130946_(": " + PillData.number(value));
            // Non-zero elements are listed in enum order, each with a fixed colour; the switch has
            // no default, so it must name every element.
            lines.add(plantLine(line, renderAtom,
                    switch (element) {
                        case FIRE -> 0xCC9C88;
                        case WOOD -> 0x9DBE93;
                        case WATER, ICE -> 0x91BBC9;
                        case METAL, EARTH -> 0xC3B58C;
                        case WIND -> 0xA3C6BC;
                        case THUNDER, DARK -> 0xB2A0C7;
                        case LIGHT -> 0xD0C69E;
                    }));
        }
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            double value = plant.effects().getOrDefault(effect, 0.0);
            if (value == 0) continue;
            var line = net.minecraft.network.chat.Component
                    .m_237115_("alchemy.effect." + effect.name())
                    .m_130946_(": +"
                            + PillData.number(AlchemyChemistry.percentAmount(effect, value))
                            + "%");
            // Effect values are shown as percentages through percentAmount; TOXICITY gets its own
            // colour, and every other effect shares one.
            lines.add(plantLine(line, renderAtom, effect == AlchemyChemistry.Effect.TOXICITY
                    ? 0xCC9C88 : 0xA7BFA0));
        }
        lines.add(plantLine(net.minecraft.network.chat.Component.m_237115_("alchemy.strength")
                .m_130946_(": " + PillData.number(plant.strength())), renderAtom, 0xADB4BC));
        lines.add(plantLine(net.minecraft.network.chat.Component.m_237115_("alchemy.stability")
                .m_130946_(": " + PillData.number(plant.stability())), renderAtom, 0xADB4BC));
        // Traits are listed in enum order rather than in the plant's own order, so the tooltip
        // order stays stable.
        for (AlchemyChemistry.Trait trait : AlchemyChemistry.Trait.values()) {
            if (plant.traits().contains(trait))
                lines.add(plantLine(net.minecraft.network.chat.Component
                        .m_237115_("alchemy.trait." + trait.name()), renderAtom, 0xC9B78D));
        }
    }

    /**
     * Applies the colour through RenderText.withColor when styling is requested, or returns the
     * line unchanged.
     */
    private static net.minecraft.network.chat.MutableComponent plantLine(
            net.minecraft.network.chat.MutableComponent line, boolean renderAtom, int color) {
        return renderAtom
                ? line.m_130938_(style -> com.example.immortal_cultivation_mod.forgecompat
                        .RenderText.withColor(style, color))
                : line;
    }
}
