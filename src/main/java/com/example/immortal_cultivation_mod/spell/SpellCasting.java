package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.fate.FateTechniques;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The start of a player's spells: a cast the client sends (ModPayloads.ServerboundCastSpellPayload)
 * goes to the class of the spell, if the player knows it and stands at its stage. The sustained
 * spells run with the player's ticks and end on death and logout. The clients around a player
 * learn when it starts and stops casting: holding a time domain or realm pressure, or channelling
 * a fate technique.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellCasting {
    /** The players the clients around were last told cast. */
    private static final Set<UUID> CASTING = new HashSet<>();

    private SpellCasting() {
    }

    /**
     * Casts, or switches, the spell of the id, or the frost glide of the cold-body method. Refused
     * for a spell the player does not know or whose stage they lack, and for an id no case below
     * names. Returns what the spell returns.
     */
    public static boolean cast(ServerPlayer player, String spellId) {
        String id = ModSpells.normalizeId(spellId);
        // The frost glide is the cold-body method's own art, which checks that method itself.
        if ("hanti_bingqin".equals(id)) {
            return HantiBingqin.toggleFrostFlight(player);
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if ((!data.knownSpells().contains(id) && !ModSpells.isInnateKnown(id, data))
                || !ModSpells.meetsRequirement(data.cultivationLevel(), ModSpells.get(id))) {
            return false;
        }
        // One case per spell a cast starts.
        return switch (id) {
            case "shixu_chiliu" -> ShixuChiliu.toggle(player);
            case "weiya" -> Weiya.toggle(player);
            case "yufeng_jue" -> YufengJue.toggle(player);
            case FateTechniques.THEFT, FateTechniques.AVOIDANCE -> FateTechniques.start(player, id);
            default -> false;
        };
    }

    /** Each sustained spell's tick. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            ShixuChiliu.tick(player);
            Weiya.tick(player);
            FateTechniques.tick(player);
            boolean casting = player.m_21023_(ModEffects.SHIXU_CHILIU.get()) || player.m_21023_(ModEffects.WEIYA.get())
                    || LuckSystem.data(player).m_128441_("Channel");
            if (casting ? CASTING.add(player.m_20148_()) : CASTING.remove(player.m_20148_())) {
                SpellVfxPayloads.sendNear(player.m_284548_(), player.m_20182_(),
                        new ModPayloads.ClientboundCastingPayload(player.m_20148_(), casting));
            }
        }
    }

    /** Runs after every other death handler, so a death they prevent ends nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /** Each sustained spell's end. */
    private static void clear(ServerPlayer player) {
        ShixuChiliu.clear(player);
        Weiya.clear(player);
    }
}
