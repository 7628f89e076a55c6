/*
 * Turns gameplay state and events into guidance observations, discoveries and hints. The tick
 * method polls the player's inventory, curio slots, open menu, cultivation data and nearby spirit
 * flames, and two event handlers cover crafting a vessel and finishing a pill. Every path sends
 * bare action names through record, which adds the guide_ prefix before forwarding to
 * DaoGuidanceSystem. The notice method maps already-prefixed actions to hint keys or accessory
 * notices, and observed compares the prefixed counters stored under Observed against a target.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceObservations {
    private DaoGuidanceObservations() {
    }

    /**
     * Callers pass bare action names, and the prefix is added here, so names reaching
     * DaoGuidanceSystem carry the same guide_ prefix that observed requires; record(player,
     * "pill_used") forwards guide_pill_used.
     */
    public static void record(ServerPlayer player, String action) {
        DaoGuidanceSystem.record(player, "guide_" + action);
    }

    /**
     * Unlike record, this takes names that already carry the guide_ prefix. Two independent
     * lookups run, one to a hint key and one to an accessory item, and an action matching neither
     * sends nothing; guide_life_settled maps to the life_finished hint.
     */
    public static void notice(ServerPlayer player, String action) {
        var hint = switch (action) {
            case "guide_flame_seen" -> "new_flame";
            case "guide_special_forge" -> "forge_recorded";
            case "guide_restriction_cycle" -> "cycle_complete";
            case "guide_weapon_trial_started" -> "trial_coming";
            case "guide_core_failed" -> "core_failed";
            case "guide_core_ready" -> "core_ready";
            case "guide_control_pressure" -> "thought_resisting";
            case "guide_thought_restored" -> "thought_restoring";
            case "guide_life_started" -> "life_started";
            case "guide_life_choice" -> "life_choice";
            case "guide_life_settled" -> "life_finished";
            case "guide_reforge_ready" -> "reforge_ready";
            default -> "";
        };
        // Unmatched actions fall to the empty default, which is skipped.
        if (!hint.isBlank()) {
            DaoGuidanceSystem.hint(player, hint);
        }
        var accessory = switch (action) {
            case "guide_ring_triggered" -> ModItems.SHIELD_BREAKER_RING.get();
            case "guide_pendant_triggered" -> ModItems.BLOOD_FANG_PENDANT.get();
            case "guide_leaf_triggered" -> ModItems.ENLIGHTENMENT_LEAF.get();
            default -> null;
        };
        // Only the three trigger actions yield an item, and its m_41466_ value is passed along
        // with the shared accessory_triggered key.
        if (accessory != null) {
            DaoGuidanceSystem.notice(player, "accessory_triggered",
                    accessory.m_41466_());
        }
    }

    /**
     * Reads the counter under Observed, where a missing counter reads as 0. For example, two
     * guide_life_event entries against a target of 3 give false, and a third gives true. Names
     * without the prefix always give false, and a target of 0 or less holds for any prefixed name.
     */
    public static boolean observed(CompoundTag state, String action, int target) {
        return action.startsWith("guide_")
                && state.m_128469_("Observed").m_128451_(action) >= target;
    }

    /**
     * Polls current state rather than reacting to events, so each record below repeats on every
     * call for as long as its condition holds.
     */
    public static void tick(ServerPlayer player) {
        // Copies references from two inventory lists into one list; the stacks themselves stay
        // shared, which the identity check against the held stacks depends on.
        var items = new ArrayList<>(player.m_150109_().f_35974_);
        items.addAll(player.m_150109_().f_35976_);
        for (var stack : items) {
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_41720_() instanceof FlameVesselItem) {
                record(player, "vessel_obtained");
                // A vessel that holds a flame also counts as a seen flame and reveals the fireball
                // chapter.
                if (FlameVesselItem.flame(stack) != null) {
                    record(player, "flame_seen");
                    DaoGuidanceSystem.discover(player, "giant_fireball");
                }
            }
            if (WeaponRestrictionSystem.isWeapon(stack)) {
                DaoGuidanceSystem.discover(player, "weapon_growth");
            }
            if (stack.m_41720_() instanceof AlchemyPillItem
                    || stack.m_41720_() instanceof LegacyPillItem) {
                record(player, "pill_obtained");
            }
            if (WeaponShardSystem.populated(stack)) {
                record(player, "shard_obtained");
            }
            if (WeaponRestrictionSystem.isEquipment(stack)) {
                // Only an exact progress value of 72 counts as a finished cycle.
                if (WeaponRestrictionSystem.tierProgress(stack) == 72) {
                    record(player, "restriction_cycle");
                }
                // This is an identity comparison, so the stack must be the very one in either
                // hand, not merely an equal copy.
                if (WeaponTribulation.active(stack)
                        && (stack == player.m_21205_()
                        || stack == player.m_21206_())) {
                    record(player, "weapon_trial_held");
                }
            }
        }
        // Only the first populated shard's source is checked, so shards from other sources in the
        // inventory are ignored.
        items.stream().filter(WeaponShardSystem::populated).findFirst()
                .ifPresent(first -> {
                    var source = WeaponShardSystem.data(first).m_128342_("source");
                    var set = items.stream().filter(part ->
                            WeaponShardSystem.populated(part)
                                    && source.equals(WeaponShardSystem.data(part)
                                    .m_128342_("source"))).toList();
                    var payload = WeaponShardSystem.data(first);
                    // A set is complete when its size equals the declared part count, the part
                    // indices all differ, each stack holds exactly one shard declaring that same
                    // count, and every shard carries an equal weapon tag. With parts 3, indices 0,
                    // 1, 2 pass, while 0, 1, 1 give only 2 distinct values and fail.
                    if (set.size() == payload.m_128451_("parts")
                            && set.stream().map(part -> WeaponShardSystem.data(part)
                                            .m_128451_("index")).distinct().count()
                                    == set.size()
                            && set.stream().allMatch(part ->
                                    part.m_41613_() == 1
                                            && WeaponShardSystem.data(part)
                                            .m_128451_("parts")
                                            == payload.m_128451_("parts"))
                            && set.stream().allMatch(part ->
                                    payload.m_128423_("weapon").equals(
                                            WeaponShardSystem.data(part).m_128423_("weapon")))) {
                        record(player, "shards_complete");
                        // Spirit stones from the scanned lists are added so the reforge check sees
                        // the shards together with the materials the player carries.
                        var withStones = new ArrayList<>(set);
                        withStones.addAll(items.stream()
                                .filter(ForgingSystem::isRecipeSpiritStone).toList());
                        if (WeaponShardSystem.canReforge(withStones)) {
                            record(player, "reforge_ready");
                        }
                    }
                });
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
                handler.getCurios().values().forEach(slots -> {
                    for (var i = 0; i < slots.getStacks().getSlots(); i++) {
                        var stack = slots.getStacks().getStackInSlot(i);
                        // Only the path of the item's registry id is matched, so the namespace is
                        // not checked.
                        var action = switch (BuiltInRegistries.f_257033_.m_7981_(
                                stack.m_41720_()).m_135815_()) {
                            case "fortune_guard_coin" -> "coin_equipped";
                            case "shield_breaker_ring" -> "ring_equipped";
                            case "blood_fang_pendant" -> "pendant_equipped";
                            case "enlightenment_leaf" -> "leaf_equipped";
                            default -> "";
                        };
                        // Any of the four items discovers the accessories chapter and records the
                        // shared equip action, but only the coin also records its own action.
                        if (!action.isBlank()) {
                            DaoGuidanceSystem.discover(player, "accessories");
                            record(player, "accessory_equipped");
                            if (action.equals("coin_equipped")) {
                                record(player, action);
                            }
                        }
                    }
                }));
        // This fires on every call while that menu is the player's open container.
        if (player.f_36096_ instanceof HairMenu) {
            record(player, "hair_opened");
        }
        var data = ModAttachments.getData(player);
        // The level is compared against a fixed name, and being at that level records core_failed
        // on every call.
        if (data.cultivationLevel().equals("半步金丹")) {
            record(player, "core_failed");
            // Ready means cultivation progress has reached the level's total and qi has reached
            // the level's cap plus the player's bonus; with maxQi 1000 and bonus 200, qi must be
            // at least 1200.
            if (data.cultivationProgress() >= CultivationLevels.getTotalQiNeeded(
                    data.cultivationLevel())
                    && data.qi() >= CultivationLevels.getLevelDef(
                    data.cultivationLevel()).maxQi() + data.maxQiBonus()) {
                record(player, "core_ready");
            }
        }
        // The entity search runs only when the tick count is a multiple of 40. It looks for spirit
        // flames that pass the filter inside the player's bounding box grown by 8 blocks on every
        // side.
        if (player.f_19797_ % 40 == 0 && !player.m_284548_().m_6443_(
                SpiritFlameEntity.class, player.m_20191_().m_82400_(8.0),
                entity -> entity.m_6084_() && player.m_142582_(entity))
                .isEmpty()) {
            record(player, "flame_seen");
        }
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Only server-side players are recorded, because a client copy of the event fails the
        // ServerPlayer check.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getCrafting().m_41720_() instanceof FlameVesselItem) {
            record(player, "vessel_obtained");
        }
    }

    @SubscribeEvent
    public static void consumed(LivingEntityUseItemEvent.Finish event) {
        // Records pill_used when a server player finishes using either pill type.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getItem().m_41720_() instanceof LegacyPillItem
                || event.getItem().m_41720_() instanceof AlchemyPillItem)) {
            record(player, "pill_used");
        }
    }
}
