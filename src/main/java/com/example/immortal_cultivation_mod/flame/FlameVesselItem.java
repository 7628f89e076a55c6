package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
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

    /** Used on a block while sneaking, a full vessel lets its flame out above the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!context.m_43723_().m_6144_() || flame(context.m_43722_()) == null) return InteractionResult.PASS;
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        Vec3 position = Vec3.m_82539_(context.m_8083_().m_121945_(context.m_43719_()));
        return release(player, context.m_43722_(), position) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }
}
