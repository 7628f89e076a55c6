package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A vessel that holds one spirit flame: its kind and the UUID the flame had, so a released flame is
 * the same entity that was captured. The data sits in the stack's custom data under its own
 * compound, beside whatever else the stack carries.
 */
public class FlameVesselItem extends Item {
    private static final String DATA = "immortal_cultivation_mod.flame_vessel";
    private static final String KIND = "kind";
    private static final String IDENTITY = "id";
    /** How far from the player's eyes a flame can be taken. */
    private static final double REACH = 6.0D;
    /** A shot's Qi, by flame from crimson to heavenly: a tenth of its grade's base maximum Qi. */
    private static final int[] SHOT_COSTS = {50, 150, 300, 500, 800, 1500, 2500, 4000};
    private static final int USE_DURATION = 72000;
    /** A hold up to TAP_TICKS fires a plain shot; the charge fills up to FULL_CHARGE_TICKS, where it flies by itself. */
    private static final int TAP_TICKS = 4;
    private static final int FULL_CHARGE_TICKS = 90;
    /** The charge shows, and its Qi is checked, from this many ticks on. */
    private static final int EFFECT_TICKS = 6;
    private static final int COOLDOWN_TICKS = 20;
    private static final double LAUNCH_SPEED = 1.5D;

    public FlameVesselItem(Properties properties) {
        super(properties);
    }

    /** The held flame; null when the vessel is empty or holds an id no flame has. */
    public static FlameKind flame(ItemStack stack) {
        String id = data(stack).m_128461_(KIND);
        for (FlameKind kind : FlameKind.values()) {
            if (kind.special() && kind.id().equals(id)) return kind;
        }
        return null;
    }

    /** The UUID of the captured flame; null when there is none. */
    public static UUID identity(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.m_128403_(IDENTITY) ? data.m_128342_(IDENTITY) : null;
    }

    /** Stores a flame, or empties the vessel with a null kind; other custom data stays. */
    public static void fill(ItemStack stack, FlameKind kind, UUID identity) {
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
        if (kind == null) {
            tag.m_128473_(DATA);
        } else {
            CompoundTag data = new CompoundTag();
            data.m_128359_(KIND, kind.id());
            if (identity != null) data.m_128362_(IDENTITY, identity);
            tag.m_128365_(DATA, data);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, tag.m_128456_() ? null : CustomData.of(tag));
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData custom = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag().m_128469_(DATA);
    }

    private static boolean held(ServerPlayer player, ItemStack stack) {
        return player.m_21205_() == stack || player.m_21206_() == stack;
    }

    /**
     * Takes the flame into the vessel: the vessel must be held and empty, the player no spectator,
     * the flame alive, within reach and in sight. The flame leaves the level.
     */
    public static boolean capture(ServerPlayer player, ItemStack stack, SpiritFlameEntity flame) {
        if (!held(player, stack) || flame(stack) != null || player.m_5833_() || !flame.m_6084_()
                || player.m_146892_().m_82557_(flame.m_20182_()) > REACH * REACH
                || !player.m_142582_(flame)) {
            return false;
        }
        fill(stack, flame.kind(), flame.m_20148_());
        flame.m_146870_();
        DaoGuidanceObservations.record(player, "flame_captured");
        return true;
    }

    /**
     * Lets the held flame out at the position with its kind and UUID; the vessel is emptied only
     * once the level has taken the flame.
     */
    public static boolean release(ServerPlayer player, ItemStack stack, Vec3 position) {
        FlameKind kind = flame(stack);
        if (kind == null) return false;
        SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), player.m_284548_());
        flame.setKind(kind);
        UUID identity = identity(stack);
        if (identity != null) flame.m_20084_(identity);
        flame.m_146884_(position);
        if (!player.m_284548_().m_7967_(flame)) return false;
        fill(stack, null, null);
        return true;
    }

    public static int shotCost(FlameKind kind) {
        return kind.special() ? SHOT_COSTS[kind.modelIndex() - 1] : 0;
    }

    /** 0 for a tap, rising evenly to 1 at a full charge. */
    public static float chargeFraction(int held) {
        return Math.max(0.0F, Math.min(1.0F, (held - TAP_TICKS) / (float) (FULL_CHARGE_TICKS - TAP_TICKS)));
    }

    /** A charged shot costs as many shots as its power: up to three at a full charge. */
    public static int chargedShotCost(FlameKind kind, float charge) {
        return Math.round(shotCost(kind) * (1.0F + 2.0F * charge));
    }

    /** Whether a charge held this long shows: only from EFFECT_TICKS on, and only while its shot is affordable. */
    public static boolean chargeEffectsReady(FlameKind kind, int held, int qi, boolean creative) {
        return held >= EFFECT_TICKS && (creative || qi >= chargedShotCost(kind, chargeFraction(held)));
    }

    /** Fires a plain shot of the held flame; the flame stays in the vessel. */
    public static boolean shoot(ServerPlayer player, ItemStack stack) {
        return fire(player, stack, 0.0F);
    }

    /**
     * Fires the vessel's flame with the charge: once per cooldown, paid in Qi outside creative,
     * refused for a spectator, a dead player or too little Qi, which then costs nothing.
     */
    private static boolean fire(ServerPlayer player, ItemStack stack, float charge) {
        FlameKind kind = flame(stack);
        if (kind == null || player.m_5833_() || !player.m_6084_() || player.m_36335_().m_41519_(stack.m_41720_())) {
            return false;
        }
        boolean creative = player.m_150110_().f_35937_;
        int cost = chargedShotCost(kind, charge);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!creative && data.qi() < cost) return false;
        FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), player.m_284548_());
        shot.m_5602_(player);
        shot.setKind(kind);
        shot.setCharge(charge);
        shot.m_146884_(player.m_146892_().m_82520_(0.0D, -0.1D, 0.0D));
        // A charge launches slower, down to the shot's slow launch at full charge, and speeds up in flight.
        shot.m_20256_(player.m_20154_().m_82490_(LAUNCH_SPEED - (LAUNCH_SPEED - FlameShotEntity.SLOW_LAUNCH) * charge));
        if (!player.m_284548_().m_7967_(shot)) return false;
        if (!creative) ModAttachments.setData(player, data.withQi(data.qi() - cost));
        player.m_36335_().m_41524_(stack.m_41720_(), COOLDOWN_TICKS);
        if (charge > 0.0F) DaoGuidanceObservations.record(player, "flame_charged");
        return true;
    }

    /** Whether the player is still using this very stack from the hand it was raised in. */
    private static boolean using(LivingEntity entity, ItemStack stack) {
        return entity.m_6117_() && entity.m_21211_() == stack && entity.m_21120_(entity.m_7655_()) == stack;
    }

    /** A full vessel is raised to charge; nothing is paid until it fires. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (flame(stack) == null) return InteractionResultHolder.m_19098_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return USE_DURATION;
    }

    /** A charge the player can no longer pay for ends at once; a full one flies by itself. */
    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof ServerPlayer player) || !using(player, stack)) return;
        int held = m_8105_(stack) - remaining;
        FlameKind kind = flame(stack);
        if (kind != null && held >= FULL_CHARGE_TICKS) {
            fire(player, stack, 1.0F);
            player.m_5810_();
        } else if (kind == null || held >= EFFECT_TICKS && !chargeEffectsReady(kind, held,
                ModAttachments.getData(player).qi(), player.m_150110_().f_35937_)) {
            player.m_5810_();
        }
    }

    /** Letting go fires once with the charge held so far. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof ServerPlayer player && using(player, stack)) {
            fire(player, stack, chargeFraction(m_8105_(stack) - remaining));
        }
    }

    /** Used on a block while sneaking, a full vessel lets its flame out above the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!context.m_43723_().m_6144_() || flame(context.m_43722_()) == null) return InteractionResult.PASS;
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        Vec3 position = Vec3.m_82539_(context.m_8083_().m_121945_(context.m_43719_()));
        return release(player, context.m_43722_(), position) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }
}
