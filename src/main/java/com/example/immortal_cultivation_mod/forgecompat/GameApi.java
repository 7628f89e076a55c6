/*
 * Gathers static helpers that give the mod's code newer-style calls on top of the Forge 1.20.1
 * game, many of them a direct pass-through to a list, deque, number or game call. hurtAndBreak is
 * the one with its own logic: it chains the stack's wear callback into WeaponShardSystem.split,
 * spawning the shards before the slot's break is shown. No state is kept besides the UNDEAD tag
 * key.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.example.immortal_cultivation_mod.item.WeaponShardSystem;

import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Newer game and JDK calls, carried onto Forge 1.20.1 and Java 17.
 */
public final class GameApi {
    /**
     * Entity types counted as undead; the members are listed in the mod's entity type tag.
     */
    public static final TagKey<EntityType<?>> UNDEAD = TagKey.m_203882_(Registries.ENTITY_TYPE,
            new ResourceLocation("immortal_cultivation_mod", "undead"));

    /**
     * Holds only static members, so it is never instantiated.
     */
    private GameApi() {
    }

    public static <T> T getFirst(List<T> list) {
        // An empty list throws NoSuchElementException rather than the IndexOutOfBoundsException
        // that list.get would give.
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(0);
    }

    public static <T> T getLast(List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(list.size() - 1);
    }

    public static <T> T removeFirst(Deque<T> deque) {
        return deque.removeFirst();
    }

    public static <T> T removeLast(Deque<T> deque) {
        return deque.removeLast();
    }

    public static <T> void addFirst(Deque<T> deque, T value) {
        deque.addFirst(value);
    }

    /**
     * Checks min first: clamp(-1, 0, 3) gives 0, clamp(5, 0, 3) gives 3, and when min exceeds max,
     * clamp(5, 10, 3) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static RegistryAccess registryAccess(Level level) {
        return level.m_9598_();
    }

    /**
     * Wears the stack; when it breaks, the slot's break is shown and a restricted weapon's shards
     * drop where its holder stands, mob or player, once.
     */
    public static void hurtAndBreak(ItemStack stack, int amount, LivingEntity entity,
            EquipmentSlot slot) {
        // The callback runs only when the wear breaks the stack; split is handed that same stack
        // object and the level's registries.
        stack.m_41622_(amount, entity, broken -> {
            Level level = broken.m_9236_();
            for (ItemStack shard : WeaponShardSystem.split(stack, registryAccess(level))) {
                level.m_7967_(new ItemEntity(level, broken.m_20185_(), broken.m_20186_(), broken.m_20189_(), shard));
            }
            broken.m_21166_(slot);
        });
    }

    /**
     * Uses up the amount, except for a player building in creative.
     */
    public static void consume(ItemStack stack, int amount, Player player) {
        // A null player gets no exemption, so the stack always shrinks then.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(amount);
        }
    }

    public static EquipmentSlot slotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /**
     * Sets the entity burning for at least this long; a longer fire already burning is kept.
     */
    public static void igniteForSeconds(Entity entity, float seconds) {
        // 20 ticks a second, floored: 1.5 seconds gives 30 ticks, so a fire with 40 ticks left is
        // kept and one with 10 becomes 30.
        int ticks = (int) Math.floor(seconds * 20.0F);
        if (entity.m_20094_() < ticks) {
            entity.m_7311_(ticks);
        }
    }

    public static SoundEvent soundValue(SoundEvent sound) {
        return sound;
    }

    /**
     * Lets callers pass a holder or a bare sound alike and get the sound back.
     */
    public static SoundEvent soundValue(Holder<SoundEvent> sound) {
        return sound.m_203334_();
    }

    /**
     * Read through Forge's accessor on the explosion.
     */
    public static float explosionRadius(Explosion explosion) {
        return explosion.getRadius();
    }

    public static Explosion.BlockInteraction blockInteraction(Explosion explosion) {
        return explosion.getBlockInteraction();
    }

    /**
     * Picks the direction from the vector's x, y and z components.
     */
    public static Direction nearest(Vec3 vector) {
        return Direction.m_122372_(vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    /**
     * Forge's block reach for the player.
     */
    public static double blockInteractionRange(Player player) {
        return player.getBlockReach();
    }
}
