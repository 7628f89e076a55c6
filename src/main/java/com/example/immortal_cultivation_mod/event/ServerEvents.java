package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side upkeep of a player's cultivation: syncing it to the client, paying for spells,
 * Thoughts, meditation, breakthroughs and the Golden Core, and what a respawned player keeps.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ServerEvents {
    private static final String JINDAN_QUALITY = "ImmortalCultivationJindanQuality";
    private static final String PENDING_JINDAN = "ImmortalCultivationPendingJindanBreakthrough";
    private static final String EARLY_JINDAN = "金丹前期";
    private static final String MEDITATION_FRACTION = "ImmortalCultivationMeditationFraction";
    private static final double MEDITATION_TICKS_PER_NEED = 72000.0D;
    /**
     * The keys of the player's own data that a respawned player keeps.
     */
    private static final List<String> PERSISTED_KEYS = List.of(JINDAN_QUALITY,
            PENDING_JINDAN, "ImmortalCultivationDebugEyeEnabled", "ImmortalCultivationOuterSystem",
            "ImmortalCultivationFate", "immortal_cultivation_mod:five_mountains_luck", "ImmortalCultivationDaoGuidance",
            "ImmortalCultivationHairColor");

    private ServerEvents() {
    }

    /**
     * Sends the player's data to their client. A fake player has no client, so nothing is sent.
     */
    public static void syncPlayerData(ServerPlayer player) {
        if (player instanceof FakePlayer || player.f_8906_ == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundSyncCultivationPayload(
                player.m_20148_(), ModAttachments.getData(player)));
    }

    /**
     * A player who logs in is sent their data and their terrain-damage choices.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPlayerData(player);
            CombatPayloads.syncBlockBreaking(player);
        }
    }

    /**
     * Pays a spell's Qi, 30% more under a spirit seal; see spendQiOrBlood. A pill's next-spell
     * discount takes its share off that cost and is spent only when the spell is paid. Nothing is
     * paid, and the spell is not cast, while the player's spellcasting is blocked.
     */
    public static boolean spendSpellQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data,
            int cost) {
        if (CombatStateManager.isSpellcastingBlocked(player)) {
            return false;
        }
        int sealed = SpiritSealSystem.adjustSpellQiCost(player, cost);
        double discount = AlchemyEffects.spellDiscount(player);
        if (!spendQiOrBlood(player, data, sealed - (int) Math.floor(sealed * discount))) {
            return false;
        }
        if (discount > 0) {
            AlchemyEffects.spendSpellDiscount(player);
        }
        return true;
    }

    /**
     * Pays one period of a sustained spell's Qi, 20% more under a spirit seal; see spendQiOrBlood.
     */
    public static boolean spendSustainedQiOrBlood(ServerPlayer player,
            ModAttachments.CultivationData data, int cost) {
        return spendQiOrBlood(player, data, SpiritSealSystem.adjustSustainQiCost(player, cost));
    }

    /**
     * Takes the cost from the player's Qi. A cultivator of a blood demon method who lacks Qi pays
     * the missing share of max Qi as the same share of max health, and may not pay with the last
     * point of it. Nothing is taken when the cost cannot be paid; what is paid may break a spirit
     * seal.
     */
    private static boolean spendQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data,
            int cost) {
        if (data.qi() >= cost) {
            ModAttachments.setData(player, data.withQi(data.qi() - cost));
            SpiritSealSystem.onQiSpent(player, cost);
            return true;
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(data.activeCultivationMethod());
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        if (method == null || !method.bloodDemon() || maxQi <= 0) {
            return false;
        }
        float blood = (float) (cost - data.qi()) / maxQi * player.m_21233_();
        if (player.m_21223_() - blood < 1.0F) {
            return false;
        }
        player.m_21153_(player.m_21223_() - blood);
        ModAttachments.setData(player, data.withQi(0));
        SpiritSealSystem.onQiSpent(player, cost);
        return true;
    }

    /**
     * Changes the player's Thoughts, never below zero nor, when raising them, above the maximum.
     * At zero the player is dazed by exhaustion; rising from zero lifts the control that took hold,
     * a broken posture and a repel stun among it.
     */
    public static void adjustThoughts(ServerPlayer player, int delta) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int before = data.thoughts();
        int after = Math.max(0, Math.min(before + delta, Math.max(before, data.maxThoughts())));
        ModAttachments.setData(player, data.withThoughts(after));
        if (after == 0) {
            ThoughtControlGuard.applyExhaustion(player);
        } else if (before == 0) {
            ThoughtControlGuard.recover(player);
            CombatStateManager.liftPostureBreak(player);
            UndeadControl.liftRepelStun(player);
            DaoGuidanceObservations.record(player, "thought_restored");
        }
        syncPlayerData(player);
    }

    public static void setJindanQuality(ServerPlayer player, String quality) {
        player.getPersistentData().m_128359_(JINDAN_QUALITY, quality);
    }

    /**
     * "" before the player forms a Golden Core.
     */
    public static String getJindanQuality(ServerPlayer player) {
        return player.getPersistentData().m_128461_(JINDAN_QUALITY);
    }

    /**
     * Breaks through to the next stage once the progress covers the stage's need. The step into the
     * Golden Core realm is only marked pending here; completeJindanBreakthrough takes it. Nothing
     * happens during a tribulation.
     */
    public static void tryBreakthrough(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        String level = data.cultivationLevel();
        String next = CultivationLevels.getNextStage(level);
        if (JindanTribulation.isActive(player) || next.equals(level)
                || data.cultivationProgress() < CultivationLevels.getTotalQiNeeded(level)) {
            return;
        }
        if (next.equals(EARLY_JINDAN)) {
            player.getPersistentData().m_128379_(PENDING_JINDAN, true);
            return;
        }
        ModAttachments.setData(player, data.withCultivationLevel(next).withCultivationProgress(0L));
        syncPlayerData(player);
    }

    /**
     * The player's own breakthrough: a pending Golden Core is condensed in one round, its purity
     * the player's Qi over their maximum Qi; otherwise tryBreakthrough.
     */
    public static void playerBreakthrough(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(PENDING_JINDAN)) {
            tryBreakthrough(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        completeJindanBreakthrough(player, (float) data.qi() / maxQi, 0, 1);
    }

    /**
     * Condenses the pending Golden Core and starts its tribulation. The core's grade is its purity
     * (0 to 1) times the share of condensation rounds that did not crack: from 0.9 "jipin", from
     * 0.7 "shangpin", from 0.4 "zhongpin", else "xiapin".
     */
    public static void completeJindanBreakthrough(ServerPlayer player, float purity, int cracks,
            int rounds) {
        if (!player.getPersistentData().m_128471_(PENDING_JINDAN)) {
            return;
        }
        player.getPersistentData().m_128473_(PENDING_JINDAN);
        float score = rounds > 0 ? purity * Math.max(0, rounds - cracks) / rounds : purity;
        String quality = score >= 0.9F ? "jipin" : score >= 0.7F ? "shangpin"
                : score >= 0.4F ? "zhongpin" : "xiapin";
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel(EARLY_JINDAN).withCultivationProgress(0L));
        setJindanQuality(player, quality);
        JindanTribulation.start(player, quality);
        syncPlayerData(player);
    }

    /**
     * A meditating player gains a 72000th of their stage's need a tick, up to the need, the
     * fraction kept in their data as the NPCs' meditation keeps it.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        long need = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
        if (data.isMeditating() && data.cultivationProgress() < need) {
            double gained = player.getPersistentData().m_128459_(MEDITATION_FRACTION) + need / MEDITATION_TICKS_PER_NEED;
            player.getPersistentData().m_128347_(MEDITATION_FRACTION, gained - Math.floor(gained));
            ModAttachments.setData(player, data.withCultivationProgress(Math.min(need,
                    data.cultivationProgress() + (long) gained)));
        }
    }

    /**
     * Shows the spirit seal on a sealed entity, and its break once it ends.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        SpiritSealSystem.tick(event.getEntity());
    }

    /**
     * A player who dies in the Golden Core tribulation fails it. Runs after every other death
     * handler, so a death they prevent fails nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            JindanTribulation.failOnDeath(player);
        }
    }

    /**
     * Copies the persisted keys of the player's own data to the respawned player.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag copy = event.getEntity().getPersistentData();
        for (String key : PERSISTED_KEYS) {
            if (original.m_128441_(key)) {
                copy.m_128365_(key, original.m_128423_(key).m_6426_());
            }
        }
    }
}
