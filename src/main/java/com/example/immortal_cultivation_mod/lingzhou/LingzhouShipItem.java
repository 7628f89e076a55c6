/*
 * Item that places a ship entity built from the structure stored on its stack. Using it on a block
 * targets the space next to the clicked face; using it in the air ray-traces up to 20 blocks and,
 * on a miss, picks a spot 7 blocks along the player's look direction. Both paths run deploy on the
 * server only. deploy puts a premade low-tier structure on the stack when it has none or an empty
 * one, then creates the entity, claims it for the player, checks the space and spawns it. The
 * tooltip and the foil check read the same stored structure.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.entity.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipItem extends Item {
    public LingzhouShipItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // On the client the click succeeds without deploying; the server side does the work.
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Targets the block next to the clicked face, centred horizontally: clicking the top of
        // (3,64,-2) gives (3.5,65.0,-1.5).
        Vec3 position = Vec3.m_272021_(context.m_8083_().m_121945_(context.m_43719_()), 0.5, 0.0, 0.5);
        // A failed deploy returns FAIL, and the stack is not reduced.
        return deploy(level, context.m_43723_(), context.m_43722_(), position)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client only hands back the stack; deployment happens on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        HitResult hit = player.m_19907_(20.0D, 0.0F, false);
        Vec3 position;
        // A ray that misses falls through to the fixed-distance placement below.
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() != HitResult.Type.MISS) {
            position = Vec3.m_272021_(blockHit.m_82425_().m_121945_(blockHit.m_82434_()), 0.5, 0.0, 0.5);
        } else {
            // A point 7 blocks from the eyes along the look vector, snapped to a block centre:
            // (10.3,70.8,-4.2) becomes (10.5,70.0,-4.5).
            Vec3 target = player.m_146892_().m_82549_(player.m_20154_().m_82490_(7.0));
            position = new Vec3(Math.floor(target.f_82479_) + 0.5, Math.floor(target.f_82480_), Math.floor(target.f_82481_) + 0.5);
        }
        return deploy((ServerLevel) level, player, stack, position) ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    private static boolean deploy(ServerLevel level, Player player, ItemStack stack, Vec3 position) {
        CompoundTag structure = LingzhouShipData.structureFromItem(stack);
        // A missing or empty structure is replaced, and the replacement is written back to the
        // stack even if deployment later fails.
        if (structure == null || LingzhouShipData.blockCount(structure) == 0) {
            structure = LingzhouShipData.createPremadeLowTier(level);
            LingzhouShipData.setStructureOnItem(stack, structure);
        }
        LingzhouShipEntity ship = ModEntities.LINGZHOU_SHIP.get().m_20615_(level);
        // Entity creation can return null; nothing is consumed in that case.
        if (ship == null) return false;
        ship.setStructure(structure);
        // Ownership and core activation happen only for server players; a null player leaves the
        // ship unclaimed.
        if (player instanceof ServerPlayer serverPlayer) {
            ship.claim(serverPlayer);
            if (ship.coreActive()) ship.activateCore(serverPlayer);
        }
        ship.m_146884_(position);
        ship.m_146922_(player == null ? 0.0F : player.m_146908_());
        // The space check uses the position and yaw just set, so the ship's facing affects whether
        // it fits.
        if (!ship.canOccupy(position, ship.m_146908_())) {
            if (player != null) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.deploy_blocked"), true);
            }
            return false;
        }
        if (!level.m_7967_(ship)) {
            if (player != null) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            }
            return false;
        }
        // One item is used up only after a successful spawn, and not when the player's abilities
        // flag is set.
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        level.m_5594_(null, ship.m_20183_(), SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 0.9F);
        return true;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return LingzhouShipData.structureFromItem(stack) != null;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag structure = LingzhouShipData.structureFromItem(stack);
        // A stored structure shows its tier and block count; otherwise the premade line is shown.
        if (structure != null) {
            int tier = structure.m_128451_("Tier");
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.lingzhou.tier", tier).m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.lingzhou.blocks", LingzhouShipData.blockCount(structure)).m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.lingzhou.premade").m_130940_(ChatFormatting.AQUA));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }
}
