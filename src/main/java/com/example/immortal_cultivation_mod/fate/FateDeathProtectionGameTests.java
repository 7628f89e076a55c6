/*
 * Game tests for the order in which protections answer a lethal hit. On each hit the expected
 * order is equipped tribulation dolls, then the jade pendant, then a Luck-paid rescue, while life
 * renewal, a NORMAL-priority Forge listener and the vanilla totem all come ahead of Luck. The
 * helpers build a fake player whose Luck is topped up to 100 and a zombie attacker whose Luck is
 * drained to 0, and they put a doll in the first charm curio slot. `fatal` zeroes the victim's
 * health and posts a `LivingDeathEvent` on the Forge bus, so every registered handler runs in
 * priority order. Each test discards the entities it created before it calls succeed.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TribulationDollItem;
import com.example.immortal_cultivation_mod.spell.FentianLifeRenewal;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FateDeathProtectionGameTests {

    /**
     * Each call makes a new fake player with a random UUID, so every victim is independent.
     * `change` adds the gap to 100, so Luck always ends at exactly 100 whatever it started at: a
     * start of 40 gets +60.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "rescue-order-test"));
        BlockPos position = helper.m_177449_(new BlockPos(8, 1, 8));
        player.m_6034_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D);
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        return player;
    }

    /**
     * Spawns the zombie four blocks from the player spot. Subtracting its current Luck sets its
     * Luck to 0 at the start of every test.
     */
    private static LivingEntity attacker(GameTestHelper helper) {
        Zombie attacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(8, 1, 12));
        attacker.m_21557_(true);
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        return attacker;
    }

    /**
     * Writes a new doll stack into slot 0 of the "charm" curio handler and returns that same
     * stack, so callers can later check whether a handler emptied it. `orElseThrow` fails the test
     * when the player has no curios inventory.
     */
    private static ItemStack equipDoll(ServerPlayer player, Item doll) {
        ItemStack stack = new ItemStack(doll);
        ((ICurioStacksHandler) CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                .getCurios().get("charm")).getStacks().setStackInSlot(0, stack);
        return stack;
    }

    /**
     * Health is set to 0 before posting so the event arrives the way it would after lethal damage.
     * The damage source is built from the victim's own sources with the attacker as its cause. The
     * posted event is returned so callers can read `isCanceled`.
     */
    private static LivingDeathEvent fatal(LivingEntity victim, LivingEntity attacker) {
        victim.m_21153_(0.0F);
        LivingDeathEvent event = new LivingDeathEvent(victim, victim.m_269291_().m_269333_(attacker));
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @GameTest(m_177046_ = "fate_test")
    public static void bothDollsAreConsumedBeforePendantAndLuck(GameTestHelper helper) {
        // One attacker serves both rounds of the loop. A new player is built for each doll kind,
        // so what the first round uses up cannot carry into the second.
        LivingEntity attacker = attacker(helper);

        for (Item item : List.of(ModItems.TRIBULATION_DOLL.get(), ModItems.PURIFIED_TRIBULATION_DOLL.get())) {
            ServerPlayer player = player(helper);
            ItemStack doll = equipDoll(player, item);
            ItemStack pendant = new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get());
            // The pendant goes into inventory slot 1, apart from the curio slot, so the doll and
            // the pendant are separate stacks that the test can check on their own.
            player.m_150109_().m_6836_(1, pendant);
            // Records the age penalty before any hit, so the later equality checks can show that
            // no death penalty was applied.
            int age = ModAttachments.getData(player).agePenalty();

            helper.m_246336_(fatal(player, attacker).isCanceled() && player.m_6084_(), "The equipped doll saves its owner");
            helper.m_246336_(doll.m_41619_() && pendant.m_41613_() == 1 && LuckSystem.luck(player) == 100,
                    "Exactly the doll is consumed; the pendant and Luck remain available");
            helper.m_246336_(ModAttachments.getData(player).agePenalty() == age, "A substitution is not counted as death");

            // Second lethal hit: the doll is already empty, so the pendant has to cancel this
            // death while Luck stays at 100.
            helper.m_246336_(fatal(player, attacker).isCanceled() && pendant.m_41619_() && LuckSystem.luck(player) == 100,
                    "The next lethal hit consumes the pendant before Luck");
            // Third hit: only Luck is left. The 85 to 90 window means the single rescue cost
            // between 10 and 15 Luck out of the starting 100.
            helper.m_246336_(fatal(player, attacker).isCanceled()
                            && LuckSystem.luck(player) >= 85 && LuckSystem.luck(player) <= 90,
                    "Luck rescues only after the equipment has been used, charging once");
            helper.m_246336_(ModAttachments.getData(player).agePenalty() == age, "Luck rescue also avoids death penalties");
            // Removes this round's player before the next doll kind is tested.
            player.m_146870_();
        }

        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void unusableDollFallsBackToLuckWithoutConsumingIt(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        LivingEntity attacker = attacker(helper);
        ItemStack doll = equipDoll(player, ModItems.TRIBULATION_DOLL.get());
        // Keeps X and Z but moves the player to 16 above the height returned by `m_151558_`. At
        // that spot the doll finds no landing, so Luck has to do the rescue.
        player.m_6034_(player.m_20185_(), helper.m_177100_().m_151558_() + 16, player.m_20189_());

        helper.m_246336_(fatal(player, attacker).isCanceled() && player.m_6084_(),
                "Luck can rescue when no doll landing exists");
        // A count of 1 means the doll stack was left untouched.
        helper.m_246336_(doll.m_41613_() == 1 && LuckSystem.luck(player) >= 85 && LuckSystem.luck(player) <= 90,
                "An unusable doll is kept and only Luck is spent");
        player.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void canceledDeathNeverSpendsAnotherDoll(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        LivingEntity attacker = attacker(helper);
        ItemStack doll = equipDoll(player, ModItems.TRIBULATION_DOLL.get());
        // The event is built but never posted. It is canceled first and then handed straight to
        // both handlers, so each handler must check the cancel flag itself and spend nothing.
        LivingDeathEvent event = new LivingDeathEvent(player, player.m_269291_().m_269333_(attacker));

        event.setCanceled(true);
        TribulationDollItem.preventDeath(event);
        LuckSystem.miracle(event);

        helper.m_246336_(doll.m_41613_() == 1 && LuckSystem.luck(player) == 100,
                "Already rescued deaths never spend a doll or Luck again");
        player.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lifeRenewalRunsBeforeLuckAndDeathCleanup(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        LivingEntity attacker = attacker(helper);
        // Makes "fentian_life_renewal" the active cultivation method by writing back the data
        // returned from `withActiveCultivationMethod`.
        ModAttachments.setData(player, ModAttachments.getData(player).withActiveCultivationMethod("fentian_life_renewal"));
        int age = ModAttachments.getData(player).agePenalty();

        helper.m_246336_(fatal(player, attacker).isCanceled() && player.m_6084_() && FentianLifeRenewal.isPending(player),
                "Life renewal starts before Luck rescue");
        helper.m_246336_(LuckSystem.luck(player) == 100 && ModAttachments.getData(player).agePenalty() == age,
                "Life renewal spends no Luck and applies no death penalty");
        // Restores health to the value from `m_21233_` and clears the pending renewal, so the
        // renewal state does not outlast this test.
        player.m_21153_(player.m_21233_());
        FentianLifeRenewal.clear(player);
        player.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void normalPriorityProtectionRunsBeforeLuck(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        LivingEntity attacker = attacker(helper);
        // The listener acts only on this test's player, so other deaths on the shared bus pass
        // through untouched. It leaves the player at 1 health and cancels the event.
        Consumer<LivingDeathEvent> protection = event -> {
            if (event.getEntity() == player) {
                player.m_21153_(1.0F);
                event.setCanceled(true);
            }
        };
        // Registered at NORMAL priority without receiving canceled events. A pass means Luck's
        // rescue did not run ahead of such a listener.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, protection);
        try {
            helper.m_246336_(fatal(player, attacker).isCanceled() && player.m_6084_()
                            && LuckSystem.luck(player) == 100,
                    "A normal-priority protection handler can save the victim without spending Luck");
        } finally {
            // Unregistering in `finally` removes the listener from the global bus even when the
            // assertion throws, so it cannot save victims in later tests.
            MinecraftForge.EVENT_BUS.unregister(protection);
            player.m_146870_();
            attacker.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void vanillaTotemIsUsedBeforeLuckOnActualLethalDamage(GameTestHelper helper) {
        // A cow receives real damage through `m_6469_` instead of a directly posted event. This
        // exercises the totem check in the normal damage path, with the totem in the off hand.
        Cow victim = helper.m_177176_(EntityType.f_20557_, new BlockPos(8, 1, 8));
        LivingEntity attacker = attacker(helper);
        victim.m_21557_(true);
        LuckSystem.change(victim, 100 - LuckSystem.luck(victim));
        ItemStack totem = new ItemStack(Items.f_42747_);
        victim.m_8061_(EquipmentSlot.OFFHAND, totem);

        // 1000 damage makes the hit lethal for the cow, so the totem is consumed and the assertion
        // can expect Luck still at 100.
        victim.m_6469_(victim.m_269291_().m_269333_(attacker), 1000.0F);

        helper.m_246336_(victim.m_6084_() && totem.m_41619_() && LuckSystem.luck(victim) == 100,
                "The vanilla lethal-damage path consumes a totem before Luck gets involved");
        victim.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }
}
