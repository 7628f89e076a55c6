package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.flame.FlameAcquisition;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A weapon's tribulation: a weapon whose restriction tier is full breaks through only by lasting
 * through heaven's lightning. The trial marks its weapon with a token and follows it, on the
 * ground, in a player's inventory or on a cursor. Its strikes come evenly over its duration: while
 * the owner holds the weapon the owner takes them, else the weapon loses a tenth of its durability
 * to each. A weapon that lasts to the end evolves; one that breaks shatters into its shards. Death
 * and logout drop the weapon, and the trial goes on with it on the ground. The trials are kept in
 * {@link WeaponTribulationData}.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class WeaponTribulation {
    private static final String KEY = "immortal_cultivation_mod.weapon_tribulation";
    private static final int STRIKE_INTERVAL = 65;
    /** Ticks a weapon may be nowhere to be found before its trial fails. */
    private static final int MISSING_LIMIT = 100;

    /** Where a trial's weapon is: as an item on the ground, or with a player, and how to take it away. */
    private record Place(ItemStack stack, ItemEntity item, ServerPlayer carrier, Runnable remove) {
        Entity at() {
            return item != null ? item : carrier;
        }
    }

    private WeaponTribulation() {
    }

    /** The id of the trial the weapon is in, or null; an emptied stack keeps its tag but is in none. */
    public static UUID token(ItemStack stack) {
        if (stack.m_41619_()) return null;
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? null : data.copyTag();
        return tag != null && tag.m_128403_(KEY) ? tag.m_128342_(KEY) : null;
    }

    /** Whether the weapon is in a trial. */
    public static boolean active(ItemStack stack) {
        return token(stack) != null;
    }

    private static void setToken(ItemStack stack, UUID id) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (id != null) tag.m_128362_(KEY, id); else tag.m_128473_(KEY);
        StackData.set(stack, DataComponents.CUSTOM_DATA, tag.m_128456_() ? null : CustomData.of(tag));
    }

    /**
     * The weapon's power: its main-hand attack damage as its modifiers give it to a wielder of base
     * 1, times its durability, scaled so that a plain iron dao (7 damage, 250 durability) has 100;
     * a forged fire affinity raises it by its percent.
     */
    public static double power(ItemStack stack) {
        double add = 1.0D;
        double base = 1.0D;
        double total = 1.0D;
        for (ItemAttributeModifiers.Entry entry : StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).modifiers()) {
            if (entry.attribute() != Attributes.f_22281_ || entry.slot() != EquipmentSlotGroup.MAINHAND) continue;
            double amount = entry.modifier().m_22218_();
            switch (entry.modifier().m_22217_()) {
                case ADDITION -> add += amount;
                case MULTIPLY_BASE -> base += amount;
                case MULTIPLY_TOTAL -> total *= 1.0D + amount;
            }
        }
        return Math.max(0.0D, add * base * total) * stack.m_41776_() / 17.5D
                * (1.0D + ForgingSystem.forgedStat(stack, "flame_fire_affinity_percent") / 100.0D);
    }

    /** A strike's damage at this power: 4 + 1.3 per square root of power, at most 2000. */
    public static float strikeDamage(double power) {
        return (float) Math.min(2000.0D, 4.0D + 1.3D * Math.sqrt(Math.max(0.0D, power)));
    }

    /** A strike's damage doubled once for each rank (0 to 6) the weapon had when its trial began. */
    public static float strikeDamage(double power, int rank) {
        return Math.min(128000.0F, Math.scalb(strikeDamage(power), GameApi.clamp(rank, 0, 6)));
    }

    /** Six strikes and one more for each tenfold of power, up to sixteen: eight at power 100. */
    public static int strikeCount(double power) {
        return GameApi.clamp(6 + (int) Math.floor(Math.log10(Math.max(1.0D, power))), 6, 16);
    }

    /** The trial's length in ticks, a strike every 65 of them. */
    public static int duration(double power) {
        return strikeCount(power) * STRIKE_INTERVAL;
    }

    /** A weapon takes less from the lightning by its forged tribulation resistance: 15% for a thunder-forged one. */
    public static float flameResistanceMultiplier(ItemStack stack) {
        return 1.0F - ForgingSystem.forgedStat(stack, "tribulation_resistance_percent") / 100.0F;
    }

    /**
     * A strike on the weapon itself: a tenth of its durability, less for a thunder-forged one.
     * False when that breaks it, which leaves the stack as it was.
     */
    public static boolean damageWeapon(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (!stack.m_41763_()) return true;
        int damage = stack.m_41773_() + (int) Math.ceil(stack.m_41776_() * 0.1D * flameResistanceMultiplier(stack));
        if (damage >= stack.m_41776_()) return false;
        stack.m_41721_(damage);
        return true;
    }

    /**
     * Starts the trial of a weapon with a full tier below the last rank. A weapon the player does not
     * carry is laid on the ground at the player. False for anything else, or a weapon already in one.
     */
    public static boolean start(ServerPlayer player, ItemStack stack) {
        int tier = WeaponRestrictionSystem.tier(stack);
        if (!WeaponRestrictionSystem.isWeapon(stack) || active(stack) || tier >= WeaponRestrictionSystem.MAX_TIER
                || WeaponRestrictionSystem.tierProgress(stack) < WeaponRestrictionSystem.LAYERS_PER_TIER) {
            return false;
        }
        WeaponTribulationData.Trial trial = new WeaponTribulationData.Trial(UUID.randomUUID(), player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(), player.m_20182_());
        trial.originalTier = tier;
        trial.power = power(stack);
        trial.damage = strikeDamage(trial.power, tier);
        trial.strikes = strikeCount(trial.power);
        trial.duration = duration(trial.power);
        setToken(stack, trial.id);
        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        data.trials.put(trial.id, trial);
        if (find(player, trial.id) == null) {
            trial.entity = drop(player, stack).m_20148_();
        }
        data.m_77762_();
        DaoGuidanceObservations.record(player, "weapon_trial_started");
        return true;
    }

    /** The weapon as an item at the player; joining the level, it is followed ({@link #itemJoined}). */
    private static ItemEntity drop(ServerPlayer player, ItemStack stack) {
        ItemEntity item = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack);
        player.m_9236_().m_7967_(item);
        return item;
    }

    /**
     * Runs every trial one tick: finds its weapon, ages it and strikes when a strike is due. It ends
     * once its time is up and every strike has fallen; a strike taken back falls after the time.
     */
    public static void tick(MinecraftServer server) {
        WeaponTribulationData data = WeaponTribulationData.get(server);
        if (data.trials.isEmpty()) return;
        for (WeaponTribulationData.Trial trial : new ArrayList<>(data.trials.values())) {
            Place place = find(server, trial);
            if (place == null) {
                if (++trial.missingTicks >= MISSING_LIMIT) data.trials.remove(trial.id);
                continue;
            }
            trial.missingTicks = 0;
            trial.entity = place.item() == null ? null : place.item().m_20148_();
            trial.dimension = place.at().m_9236_().m_46472_().m_135782_();
            trial.position = place.at().m_20182_();
            if (place.carrier() != null && place.carrier().m_20148_().equals(trial.owner)) trial.groundOnly = false;
            trial.age++;
            if (trial.hits < trial.strikes && trial.age >= (trial.hits + 1) * trial.duration / trial.strikes
                    && !strike(trial, place)) {
                data.trials.remove(trial.id);
            } else if (trial.age >= trial.duration && trial.hits >= trial.strikes) {
                release(place);
                WeaponRestrictionSystem.evolve(place.stack());
                data.trials.remove(trial.id);
                // A trial its owner lived through may leave the Heavenly Flame behind.
                if (!trial.ownerDied) {
                    FlameAcquisition.onPowerfulTribulationSurvived(server.m_6846_().m_11259_(trial.owner),
                            trial.position, trial.id, trial.originalTier, trial.power);
                }
            }
        }
        data.m_77762_();
    }

    /**
     * One strike: on the owner holding the weapon, unless the owner has given it up by death or
     * logout, else on the weapon. False when it breaks the weapon, which then shatters.
     */
    private static boolean strike(WeaponTribulationData.Trial trial, Place place) {
        trial.hits++;
        // Lightning falling by heat may leave the Thunder Flame there.
        FlameAcquisition.onWeaponLightning((ServerLevel) place.at().m_9236_(), place.at().m_20182_());
        ServerPlayer holder = place.carrier();
        if (holder != null && !trial.groundOnly && holder.m_20148_().equals(trial.owner)
                && (place.stack() == holder.m_21205_() || place.stack() == holder.m_21206_())) {
            holder.m_6469_(holder.m_269291_().m_269548_(), trial.damage * flameResistanceMultiplier(place.stack()));
            return true;
        }
        if (damageWeapon(place.stack())) return true;
        place.remove().run();
        setToken(place.stack(), null);
        Entity at = place.at();
        ServerLevel level = (ServerLevel) at.m_9236_();
        for (ItemStack shard : WeaponShardSystem.split(place.stack(), GameApi.registryAccess(level))) {
            level.m_7967_(new ItemEntity(level, at.m_20185_(), at.m_20186_(), at.m_20189_(), shard));
        }
        return false;
    }

    /** Ends the trial without advancing the weapon; its weapon, where it can be found, is freed. */
    public static void abort(MinecraftServer server, UUID id) {
        WeaponTribulationData data = WeaponTribulationData.get(server);
        WeaponTribulationData.Trial trial = data.trials.remove(id);
        if (trial == null) return;
        Place place = find(server, trial);
        if (place != null) release(place);
        data.m_77762_();
    }

    private static void release(Place place) {
        setToken(place.stack(), null);
        if (place.item() != null) place.item().m_20331_(false);
    }

    /**
     * Lays every trial weapon the player carries on the ground at the player; its lightning then
     * strikes the weapon alone. Dying takes back the strike that killed the player, for the weapon
     * to take it again.
     */
    public static void forceDrop(ServerPlayer player, boolean death) {
        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        for (WeaponTribulationData.Trial trial : data.trials.values()) {
            Place place = find(player, trial.id);
            if (place == null) continue;
            place.remove().run();
            trial.entity = drop(player, place.stack()).m_20148_();
            trial.groundOnly = true;
            if (death) trial.hits = Math.max(0, trial.hits - 1);
            data.m_77762_();
        }
    }

    /** The owner's death marks its trials and drops their weapons; it runs after every other death handler. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        for (WeaponTribulationData.Trial trial : data.trials.values()) {
            if (trial.owner.equals(player.m_20148_())) trial.ownerDied = true;
        }
        data.m_77762_();
        forceDrop(player, true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceDrop(player, false);
    }

    /** The weapons a player carries go with the player to the new dimension. */
    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        for (WeaponTribulationData.Trial trial : data.trials.values()) {
            if (find(player, trial.id) != null) {
                trial.dimension = event.getTo().m_135782_();
                trial.position = player.m_20182_();
            }
        }
        data.m_77762_();
    }

    /**
     * A trial weapon that comes into a level as an item (laid down, thrown, or back with its chunk)
     * is followed there and cannot be hurt; one whose trial has ended loses its token.
     */
    @SubscribeEvent
    public static void itemJoined(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item) || event.getLevel().f_46443_) return;
        UUID id = token(item.m_32055_());
        if (id == null) return;
        WeaponTribulationData data = WeaponTribulationData.get(item.m_20194_());
        WeaponTribulationData.Trial trial = data.trials.get(id);
        if (trial == null) {
            setToken(item.m_32055_(), null);
            return;
        }
        trial.entity = item.m_20148_();
        item.m_20331_(true);
        data.m_77762_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) tick(event.getServer());
    }

    /** The trial's weapon: first its item on the ground, then in the players' inventories and on their cursors. */
    private static Place find(MinecraftServer server, WeaponTribulationData.Trial trial) {
        for (ServerLevel level : server.m_129785_()) {
            if (trial.entity != null && level.m_8791_(trial.entity) instanceof ItemEntity item && item.m_6084_()
                    && trial.id.equals(token(item.m_32055_()))) {
                return new Place(item.m_32055_(), item, null, item::m_146870_);
            }
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Place place = find(player, trial.id);
            if (place != null) return place;
        }
        return null;
    }

    private static Place find(ServerPlayer player, UUID id) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            int index = slot;
            if (id.equals(token(inventory.m_8020_(slot)))) {
                return new Place(inventory.m_8020_(slot), null, player, () -> inventory.m_6836_(index, ItemStack.f_41583_));
            }
        }
        for (AbstractContainerMenu menu : List.of(player.f_36095_, player.f_36096_)) {
            if (id.equals(token(menu.m_142621_()))) {
                return new Place(menu.m_142621_(), null, player, () -> menu.m_142503_(ItemStack.f_41583_));
            }
        }
        return null;
    }
}
