package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The higher weapons' skills. A skill first finds what it needs (a target in reach, the stars),
 * then pays through {@link HigherWeaponItem#spend}, so a cast that cannot happen costs nothing. It
 * deals the weapon's power captured at the cast ({@link WeaponSkillAttack}) and pays a tenth of the
 * stored Qi once, however many hits follow. What lands later is kept per level and goes on with the
 * level's tick.
 * <ul>
 * <li>Black iron jian: a thrust at the first thing within 6 blocks of the eyes, 150%.</li>
 * <li>Seven-star sword: three stars send a strike along the look, a block a tick, that hits the
 * first thing in its way for 150%. Crouching, seven stars and 250 Qi bring seven swords down on the
 * target: after half a second one every 5 ticks at 70%, and 10 ticks after the last the finisher at
 * 140% that also cuts 3% of the maximum health of anything but a boss. Each sword is a blow of its
 * own, so the target's hurt cooldown does not swallow it.</li>
 * <li>Spirit silk whip: binds the first thing within 8 blocks for 30 ticks, holding it still
 * unless it is a boss; the silk pulses each second for 20%, and any other damage breaks it.</li>
 * <li>Soul hook: drags the first thing within 12 blocks to the wielder's feet, unless it is a
 * boss, for 100%.</li>
 * <li>Wind-feather fan: a wind blade flies along the look, 1.5 blocks a tick, and hits the first
 * thing in its way for 100%; walls stop it and it breaks nothing.</li>
 * <li>Moon-crescent halberd: a crescent around the wielder hits everything within 4 blocks. Its
 * 160% thins as it cuts more: each target takes 160% / (1 + 0.9 × (targets − 1)).</li>
 * <li>Flame-pattern dao: cleaves everything within 4 blocks in front for 130% and sets it alight
 * for 5 seconds.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class HigherWeaponCombat {
    private static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.ENTITY_TYPE,
            HigherWeaponItem.id("bosses"));
    private static final ResourceLocation BINDING_ID = HigherWeaponItem.id("silk_binding");
    private static final String BINDING_KEY = "SilkBindingTarget";
    private static final double AREA = 4.0D;
    private static final Map<Level, List<BooleanSupplier>> PENDING = new WeakHashMap<>();
    private static final Map<LivingEntity, Binding> BINDINGS = new WeakHashMap<>();

    /** What a line met first: a living thing, or a solid block. */
    private record Meet(LivingEntity target, boolean blocked) {
    }

    /** A silk binding: the whip holding it and the source of its own pulses, which do not break it. */
    private record Binding(ItemStack whip, DamageSource pulse) {
    }

    private HigherWeaponCombat() {
    }

    /**
     * Casts the skill of the weapon in hand. The seven-star sword casts its ultimate when asked to
     * or when the player crouches. Returns whether the skill was cast and paid.
     */
    public static boolean cast(Player player, ItemStack stack, HigherWeaponItem item, boolean ultimate) {
        if (player.m_9236_().f_46443_) {
            return false;
        }
        return switch (item.spec()) {
            case BLACK_IRON_JIAN -> thrust(player, stack, item);
            case SEVEN_STAR_SWORD -> ultimate || player.m_6144_()
                    ? sevenSwords(player, stack, item) : starStrike(player, stack, item);
            case SPIRIT_SILK_WHIP -> bind(player, stack, item);
            case SOUL_HOOK -> hook(player, stack, item);
            case WIND_FEATHER_FAN -> windBlade(player, stack, item);
            case MOON_CRESCENT_HALBERD -> crescent(player, stack, item);
            case FLAME_PATTERN_DAO -> cleave(player, stack, item);
        };
    }

    /** Whether the entity's type is tagged a boss; health alone never makes one. */
    public static boolean boss(LivingEntity entity) {
        return entity.m_6095_().m_204039_(BOSSES);
    }

    private static boolean thrust(Player player, ItemStack stack, HigherWeaponItem item) {
        LivingEntity target = lookTarget(player, 6.0D);
        if (target == null || !item.spend(player, stack, 40, 30)) {
            return false;
        }
        WeaponSkillAttack attack = paid(stack);
        hit(player, target, attack, attack.damage(150.0F), source(player));
        return true;
    }

    private static boolean starStrike(Player player, ItemStack stack, HigherWeaponItem item) {
        if (SevenStarPattern.charges(stack) < 3 || !item.spend(player, stack, 80, 40)) {
            return false;
        }
        SevenStarPattern.setCharges(stack, SevenStarPattern.charges(stack) - 3);
        travel(player, paid(stack), 150.0F, 1.0D, 0.5D, 24.0D);
        return true;
    }

    private static boolean sevenSwords(Player player, ItemStack stack, HigherWeaponItem item) {
        LivingEntity target = lookTarget(player, 16.0D);
        if (SevenStarPattern.charges(stack) < SevenStarPattern.MAX_STARS || target == null
                || !item.spend(player, stack, 250, 400)) {
            return false;
        }
        SevenStarPattern.setCharges(stack, 0);
        WeaponSkillAttack attack = paid(stack);
        DamageSource source = source(player);
        for (int sword = 0; sword < SevenStarPattern.MAX_STARS; sword++) {
            later(player.m_9236_(), 10 + 5 * sword, () -> blow(player, target, attack.damage(70.0F), attack, source));
        }
        later(player.m_9236_(), 50, () -> blow(player, target, attack.damage(140.0F)
                + (boss(target) ? 0.0F : target.m_21233_() * 0.03F), attack, source));
        return true;
    }

    /** A falling sword: a blow of its own, which the target's hurt cooldown from the last one does not lessen. */
    private static void blow(Player player, LivingEntity target, float amount, WeaponSkillAttack attack,
            DamageSource source) {
        if (target.m_6084_()) {
            target.f_19802_ = 0;
            hit(player, target, attack, amount, source);
        }
    }

    private static boolean bind(Player player, ItemStack stack, HigherWeaponItem item) {
        LivingEntity target = lookTarget(player, 8.0D);
        if (target == null || !item.spend(player, stack, 50, 60)) {
            return false;
        }
        WeaponSkillAttack attack = paid(stack);
        release(target);
        Binding binding = new Binding(stack, source(player));
        BINDINGS.put(target, binding);
        if (!boss(target)) {
            target.m_21051_(Attributes.f_22279_).m_22118_(AttributeBridge.modifier(BINDING_ID, -1.0D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        CompoundTag data = HigherWeaponItem.data(stack);
        data.m_128405_(BINDING_KEY, target.m_19879_());
        HigherWeaponItem.save(stack, data);
        int[] age = {0};
        schedule(player.m_9236_(), () -> {
            if (BINDINGS.get(target) != binding) {
                return true;
            }
            if (++age[0] % 20 == 0) {
                hit(player, target, attack, attack.damage(20.0F), binding.pulse());
            }
            if (age[0] >= 30 || !target.m_6084_()) {
                release(target);
                return true;
            }
            return false;
        });
        return true;
    }

    /** Ends a binding: the target moves again and the whip lets go of its tether. */
    private static void release(LivingEntity target) {
        Binding binding = BINDINGS.remove(target);
        if (binding == null) {
            return;
        }
        AttributeBridge.removeModifier(target.m_21051_(Attributes.f_22279_), BINDING_ID);
        CompoundTag data = HigherWeaponItem.data(binding.whip());
        data.m_128473_(BINDING_KEY);
        HigherWeaponItem.save(binding.whip(), data);
    }

    /** Any damage but the silk's own pulse breaks a binding. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        Binding binding = BINDINGS.get(event.getEntity());
        if (binding != null && event.getSource() != binding.pulse()) {
            release(event.getEntity());
        }
    }

    private static boolean hook(Player player, ItemStack stack, HigherWeaponItem item) {
        LivingEntity target = lookTarget(player, 12.0D);
        if (target == null || !item.spend(player, stack, 50, 80)) {
            return false;
        }
        WeaponSkillAttack attack = paid(stack);
        if (!boss(target)) {
            Vec3 look = player.m_20154_();
            target.m_6034_(player.m_20185_() + look.f_82479_ * 1.5D, player.m_20186_(),
                    player.m_20189_() + look.f_82481_ * 1.5D);
        }
        hit(player, target, attack, attack.damage(100.0F), source(player));
        return true;
    }

    private static boolean windBlade(Player player, ItemStack stack, HigherWeaponItem item) {
        if (!item.spend(player, stack, 60, 60)) {
            return false;
        }
        travel(player, paid(stack), 100.0F, 1.5D, 1.0D, 20.0D);
        return true;
    }

    private static boolean crescent(Player player, ItemStack stack, HigherWeaponItem item) {
        List<LivingEntity> targets = around(player, entity -> true);
        if (targets.isEmpty() || !item.spend(player, stack, 100, 120)) {
            return false;
        }
        WeaponSkillAttack attack = paid(stack);
        float each = attack.damage(160.0F) / (1.0F + 0.9F * (targets.size() - 1));
        DamageSource source = source(player);
        targets.forEach(target -> hit(player, target, attack, each, source));
        return true;
    }

    private static boolean cleave(Player player, ItemStack stack, HigherWeaponItem item) {
        Vec3 look = player.m_20154_();
        List<LivingEntity> targets = around(player, entity ->
                entity.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(look) > 0.5D);
        if (targets.isEmpty() || !item.spend(player, stack, 80, 100)) {
            return false;
        }
        WeaponSkillAttack attack = paid(stack);
        DamageSource source = source(player);
        for (LivingEntity target : targets) {
            hit(player, target, attack, attack.damage(130.0F), source);
            target.m_7311_(Math.max(target.m_20094_(), 100));
        }
        return true;
    }

    /** The living things within the area of the player that the filter keeps. */
    private static List<LivingEntity> around(Player player, Predicate<LivingEntity> filter) {
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(AREA),
                entity -> entity != player && entity.m_6084_() && entity.m_20280_(player) <= AREA * AREA
                        && filter.test(entity));
    }

    /** Captures the weapon's power and pays its tenth of the stored Qi. */
    private static WeaponSkillAttack paid(ItemStack stack) {
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        attack.consumeInjectedQi();
        return attack;
    }

    /** The owner's own attack: a player's or a mob's. */
    static DamageSource source(LivingEntity owner) {
        return owner instanceof Player player ? owner.m_269291_().m_269075_(player)
                : owner.m_269291_().m_269333_(owner);
    }

    /** One hit of a cast, dealt with the captured weapon as the owner's. */
    static void hit(LivingEntity owner, LivingEntity target, WeaponSkillAttack attack, float amount,
            DamageSource source) {
        attack.withWeapon(owner, source, () -> target.m_6469_(source, amount));
    }

    private static LivingEntity lookTarget(Player player, double reach) {
        return walk(player.m_9236_(), player, player.m_146892_(), player.m_20154_(), reach, 0.3D).target();
    }

    /**
     * Walks a line in quarter blocks from a point along a unit direction: the first living thing
     * (not the owner) whose box, grown by the radius, it enters, unless a solid block comes first.
     */
    private static Meet walk(Level level, LivingEntity owner, Vec3 from, Vec3 direction, double distance,
            double radius) {
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                new AABB(from, from.m_82549_(direction.m_82490_(distance))).m_82400_(radius + 1.0D),
                entity -> entity != owner && entity.m_6084_());
        for (double along = 0.0D; along <= distance; along += 0.25D) {
            Vec3 point = from.m_82549_(direction.m_82490_(along));
            BlockPos pos = BlockPos.m_274446_(point);
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return new Meet(null, true);
            }
            for (LivingEntity entity : near) {
                if (entity.m_20191_().m_82400_(radius).m_82390_(point)) {
                    return new Meet(entity, false);
                }
            }
        }
        return new Meet(null, false);
    }

    /**
     * Sends a strike from the player's eyes along the look: each tick it flies its speed, hits the
     * first living thing it meets and ends there, ends at a solid block without breaking it, and
     * fades past its range.
     */
    private static void travel(Player player, WeaponSkillAttack attack, float percent, double speed,
            double radius, double range) {
        Level level = player.m_9236_();
        Vec3 direction = player.m_20154_();
        Vec3[] at = {player.m_146892_()};
        double[] flown = {0.0D};
        DamageSource source = source(player);
        schedule(level, () -> {
            Meet meet = walk(level, player, at[0], direction, speed, radius);
            if (meet.target() != null) {
                hit(player, meet.target(), attack, attack.damage(percent), source);
            }
            at[0] = at[0].m_82549_(direction.m_82490_(speed));
            flown[0] += speed;
            return meet.target() != null || meet.blocked() || flown[0] >= range;
        });
    }

    /** Adds a step that runs with each tick of the level until it says it is done. */
    private static void schedule(Level level, BooleanSupplier step) {
        PENDING.computeIfAbsent(level, key -> new ArrayList<>()).add(step);
    }

    /** Runs the action with the level's tick that many ticks on. */
    private static void later(Level level, int ticks, Runnable action) {
        long due = level.m_46467_() + ticks;
        schedule(level, () -> {
            if (level.m_46467_() < due) {
                return false;
            }
            action.run();
            return true;
        });
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        List<BooleanSupplier> steps = event.level.f_46443_ ? null : PENDING.get(event.level);
        if (event.phase == TickEvent.Phase.END && steps != null) {
            for (BooleanSupplier step : List.copyOf(steps)) {
                if (step.getAsBoolean()) {
                    steps.remove(step);
                }
            }
        }
    }
}
