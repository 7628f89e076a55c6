package com.example.immortal_cultivation_mod.item;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The fuchen, a horsetail whisk. Its heavy attack spins it for two seconds: every half second its
 * hairs lash everything within 3 blocks of the wielder for half the whisk's power captured at the
 * start, when a tenth of its stored Qi is paid once. Any living wielder can spin it, an NPC as well
 * as a player; the spin goes on with the wielder's ticks.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public class FuchenItem extends SwordItem {
    private static final int SPIN_TICKS = 40;
    private static final int PULSE_TICKS = 10;
    private static final double REACH = 3.0D;
    private static final Map<LivingEntity, Spin> SPINS = new WeakHashMap<>();

    private static final class Spin {
        private final WeaponSkillAttack attack;
        private final DamageSource source;
        private int age;

        private Spin(WeaponSkillAttack attack, DamageSource source) {
            this.attack = attack;
            this.source = source;
        }
    }

    public FuchenItem(Properties properties) {
        super(Tiers.IRON, 3, -2.4F, properties);
    }

    /** Starts the spin of the fuchen in the owner's main hand; false without one or while it spins. */
    public static boolean startHeavyAttack(LivingEntity owner) {
        ItemStack stack = owner.m_21205_();
        if (owner.m_9236_().f_46443_ || !(stack.m_41720_() instanceof FuchenItem) || SPINS.containsKey(owner)) {
            return false;
        }
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        attack.consumeInjectedQi();
        SPINS.put(owner, new Spin(attack, HigherWeaponCombat.source(owner)));
        return true;
    }

    /** One tick of the owner's spin: a pulse every half second, and the end after two seconds. */
    public static void tick(LivingEntity owner) {
        Spin spin = SPINS.get(owner);
        if (spin == null) {
            return;
        }
        if (!owner.m_6084_() || ++spin.age > SPIN_TICKS) {
            clear(owner);
            return;
        }
        if (spin.age % PULSE_TICKS == 0) {
            for (LivingEntity target : owner.m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(REACH),
                    entity -> entity != owner && entity.m_6084_())) {
                HigherWeaponCombat.hit(owner, target, spin.attack, spin.attack.damage(50.0F), spin.source);
            }
        }
    }

    /** A player's heavy attack is the use of the whisk. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (hand != InteractionHand.MAIN_HAND || !level.f_46443_ && !startHeavyAttack(player)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Stops the owner's spin. */
    public static void clear(LivingEntity owner) {
        SPINS.remove(owner);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            tick(event.getEntity());
        }
    }
}
