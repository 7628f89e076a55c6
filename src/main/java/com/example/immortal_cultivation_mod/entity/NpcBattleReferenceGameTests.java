/*
 * GameTests that run NPC and beast combat reactions inside a live arena and check them against the
 * shared systems the message strings name: Qi slash detection, arrow dodging, healing pills, spell
 * scoring and beast defenses. Each test spawns its own combatants, drives an NpcCombatBrain or
 * beast method directly by calling tick or the reaction method, and reads back health, pill stack
 * counts, the persistent combat-state tag or active alchemy effects. Tests that wait on pill
 * timing set a 60-tick timeout and finish inside scheduled callbacks. Most tests discard the
 * entities they created before succeeding.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime references proving NPC responses behave like the shared player/beast systems. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcBattleReferenceGameTests {
    /**
     * Builds a stack from a single "huichun" batch with no side effects and one health dose. The
     * assertions treat the amount as a percentage of max health: 7.0 must heal 0.07 times max
     * health, so 1.4 points on a 20-health NPC. A tick count of 0 makes the heal instant, while a
     * positive count spreads it over that many ticks.
     */
    private static ItemStack healingPills(double amount, int ticks) {
        AlchemyChemistry.Batch batch = new AlchemyChemistry.Batch("huichun", 2, Map.of(),
                Map.of(AlchemyChemistry.Effect.HEALTH, new AlchemyChemistry.Dose(amount, ticks)),
                90.0, 0.0, "common", false);
        return PillData.create(batch);
    }

    /**
     * Puts the pills in inventory slot 0, replacing whatever was there, and writes the inventory
     * back through the cultivation profile so the brain reads it from the NPC. It then drops
     * health to a tenth of max, which leaves room for the heal to show.
     */
    private static void givePills(LianqiCultivatorEntity npc, ItemStack pills) {
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        inventory.set(0, pills);
        NpcProfile.writeInventory(npc, NpcProfile.cultivationProfile(npc), inventory);
        npc.m_21153_(npc.m_21233_() * 0.1F);
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void realExternalQiIsDetectedAndDepartingOrOwnedQiIsIgnored(GameTestHelper helper) {
        // The first half sends an enemy slash at the defender and then turns it away; the second
        // half makes the defender release its own slash. In both halves projectile() must stop
        // reporting a threat.
        final LianqiCultivatorEntity defender = NpcCombatGameTests.npc(helper);
        defender.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        defender.m_21557_(true);
        helper.m_177100_().m_7967_(defender);
        final Zombie enemy = EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(defender.m_20182_().m_82520_(6.0D, 0.0D, 0.0D));
        helper.m_177100_().m_7967_(enemy);
        // releaseNpc returns a boolean, so the fixture fails early if the slash was never spawned.
        // Without it the later null checks would pass vacuously.
        helper.m_246336_(WeaponQiSlashEntity.releaseNpc(
                enemy, defender, 24.0D, 10.0F, 0.5D, "metal", 0, false),
                "Fixture releases the real non-Projectile external Qi entity");
        helper.m_246336_(NpcCombatReactions.projectile(defender) instanceof WeaponQiSlashEntity,
                "A real incoming Qi blade is recognized before contact");
        // Reversing each nearby slash's movement makes it point away from the defender, so a
        // threat scan that only checks ownership or presence would still wrongly report it.
        for (WeaponQiSlashEntity slash : helper.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, defender.m_20191_().m_82400_(12.0D))) {
            slash.forcefieldBounce(slash.forcefieldMovement().m_82548_());
        }
        helper.m_246336_(NpcCombatReactions.projectile(defender) == null, "Departing Qi does not trigger defense");

        defender.m_6710_(enemy);
        helper.m_246336_(WeaponQiSlashEntity.releaseNpc(
                defender, enemy, 24.0D, 10.0F, 0.5D, "metal", 0, false),
                "Defender releases its own Qi");
        for (WeaponQiSlashEntity slash : helper.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, defender.m_20191_().m_82400_(12.0D))) {
            // Only the defender's own slash is bounced back toward it. The following null check
            // then proves exclusion rests on ownership, not on direction.
            if (slash.forcefieldOwner() == defender) slash.forcefieldBounce(slash.forcefieldMovement().m_82548_());
        }
        helper.m_246336_(NpcCombatReactions.projectile(defender) == null,
                "Owned Qi stays excluded even when reflected toward caster");
        defender.m_146870_();
        enemy.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void urgentProjectileInterruptsNavigationWithoutRepeatingDodge(GameTestHelper helper) {
        final LianqiCultivatorEntity defender = NpcCombatGameTests.npc(helper);
        defender.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        defender.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        final Zombie enemy = EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(defender.m_20182_().m_82520_(7.0D, 0.0D, 0.0D));
        helper.m_177100_().m_7967_(enemy);
        defender.m_6710_(enemy);

        // One tick with a target seven blocks away starts normal navigation, which gives the arrow
        // something to interrupt.
        final NpcCombatBrain brain = new NpcCombatBrain(defender);
        brain.tick();
        helper.m_246336_(defender.m_21573_().m_26572_(), "Ordinary pursuit has already begun");

        // The arrow starts four blocks along +x and one up, with velocity -1 along x, so its path
        // points straight back at the defender.
        final Arrow arrow = EntityType.f_20548_.m_20615_(helper.m_177100_());
        arrow.m_5602_(enemy);
        arrow.m_20242_(true);
        arrow.m_146884_(defender.m_20182_().m_82520_(4.0D, 1.0D, 0.0D));
        arrow.m_20334_(-1.0D, 0.0D, 0.0D);
        helper.m_177100_().m_7967_(arrow);

        brain.tick();
        // The brain keeps its intent and reaction timestamp in this persistent-data compound. The
        // test reads it instead of brain fields, so the key names here must match the brain's.
        final CompoundTag state = defender.getPersistentData()
                .m_128469_("ImmortalCultivationNpcCombatState");
        helper.m_246336_("react_to_threat".equals(state.m_128461_("Intent"))
                        && Math.abs(defender.m_20184_().f_82481_) > 0.2D,
                "Urgent defense preempts navigation and its pending decision delay");
        // The third tick must leave both the Reaction value and the velocity unchanged. A dodge
        // that re-triggered every tick would refresh one or shift the other.
        long ready = state.m_128454_("Reaction");
        Vec3 motion = defender.m_20184_();
        brain.tick();
        helper.m_246336_(ready == state.m_128454_("Reaction") && motion.equals(defender.m_20184_()),
                "Committed dodge does not restart each tick");
        arrow.m_146870_();
        enemy.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 60)
    public static void healingPillPreparesThenConsumesExactBatchOnce(GameTestHelper helper) {
        final LianqiCultivatorEntity npc = NpcCombatGameTests.npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        givePills(npc, healingPills(7.0D, 0));
        final float before = npc.m_21223_();
        final NpcCombatBrain brain = new NpcCombatBrain(npc);
        // The first tick only starts pill preparation. Health and the stack of 2 must stay exactly
        // as they were until the delay runs out.
        brain.tick();
        helper.m_246336_(npc.m_21223_() == before
                        && NpcProfile.inventory(npc).get(0).m_41613_() == 2,
                "Beginning preparation gives neither free healing nor premature item consumption");
        // Thirteen ticks later a single brain tick completes the action: one pill is removed and
        // health rises by 7% of max. A second tick must change neither value.
        helper.m_177306_(13L, () -> {
            brain.tick();
            helper.m_246336_(Math.abs(npc.m_21223_() - before - npc.m_21233_() * 0.07D) < 0.001D
                            && NpcProfile.inventory(npc).get(0).m_41613_() == 1,
                    "Release uses the saved pill's exact rolled health dose and consumes one item");
            brain.tick();
            helper.m_246336_(Math.abs(npc.m_21223_() - before - npc.m_21233_() * 0.07D) < 0.001D
                            && NpcProfile.inventory(npc).get(0).m_41613_() == 1,
                    "Repeated ticks cannot apply the completed action twice");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 60)
    public static void damageAndSealingCancelHealingWithoutSpendingPill(GameTestHelper helper) {
        final LianqiCultivatorEntity npc = NpcCombatGameTests.npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        givePills(npc, healingPills(9.0D, 0));
        final float before = npc.m_21223_();
        final NpcCombatBrain brain = new NpcCombatBrain(npc);
        brain.tick();
        // Damage and the spirit seal are both applied during the same preparation window, so this
        // test covers their combined effect rather than each one on its own.
        brain.recordDamage(npc.m_269291_().m_269264_(), 1.0F);
        npc.m_7292_(new MobEffectInstance((MobEffect) ModEffects.SPIRIT_SEAL.get(), 40));
        helper.m_177306_(13L, () -> {
            brain.tick();
            helper.m_246336_(npc.m_21223_() == before
                            && NpcProfile.inventory(npc).get(0).m_41613_() == 2,
                    "Interrupted preparation has no delayed healing or item loss");
            // Passing null as the third argument checks the health resource with no extra context.
            // A sealed NPC must report that no health resource is available.
            helper.m_246336_(!NpcCombatResources.available(npc, NpcCombatResources.Purpose.HEALTH, null),
                    "A sealed NPC cannot restart pill preparation");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 60)
    public static void sustainedNpcPillUsesSameDoseClockAsPlayer(GameTestHelper helper) {
        final LianqiCultivatorEntity npc = NpcCombatGameTests.npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        // Eight percent spread over four ticks. After the 13-tick wait the first tick only
        // registers the dose, and the four single-tick steps that follow let it deliver the full
        // 8% and expire.
        givePills(npc, healingPills(8.0D, 4));
        final NpcCombatBrain brain = new NpcCombatBrain(npc);
        final float before = npc.m_21223_();
        brain.tick();
        // Unlike the instant tests, this one builds a scheduled sequence: wait 13 ticks, run the
        // start check, tick the brain once per tick four times, run the final checks, then
        // succeed.
        helper.m_177425_().m_177544_(13).m_177562_(() -> {
            brain.tick();
            helper.m_246336_(npc.m_21223_() == before
                            && AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH),
                    "Timed pill starts its real dose without immediate healing");
        }).m_177546_(1, brain::tick).m_177546_(1, brain::tick).m_177546_(1, brain::tick).m_177546_(1, brain::tick)
                .m_177562_(() -> {
            helper.m_246336_(Math.abs(npc.m_21223_() - before - npc.m_21233_() * 0.08D) < 0.001D,
                    "Saved dose heals its total amount over the specified duration");
            helper.m_246336_(!AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH),
                    "Dose expires normally");
        }).m_177543_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void spellValueAccountsForVisibleResistanceRangeAndPreparation(GameTestHelper helper) {
        final Zombie enemy = EntityType.f_20501_.m_20615_(helper.m_177100_());
        // The same fireball is scored at four blocks, at four blocks during an exposed windup, at
        // 64 blocks, and at four blocks after the enemy gains a 100-tick effect. Every variant
        // must score below the plain case, and the effect must lower the score by more than 100.
        double ordinary = NpcCombatBrain.tacticalSpellScore(enemy, "fireball", 4.0D, false);
        double vulnerableWindup = NpcCombatBrain.tacticalSpellScore(enemy, "fireball", 4.0D, true);
        double distant = NpcCombatBrain.tacticalSpellScore(enemy, "fireball", 64.0D, false);
        enemy.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 100));
        double resisted = NpcCombatBrain.tacticalSpellScore(enemy, "fireball", 4.0D, false);
        helper.m_246336_(resisted < ordinary - 100.0D && vulnerableWindup < ordinary && distant < ordinary,
                "Visible fire defense, exposed preparation and poor range lower attack value");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void beastUsesOwnDefenseAndCannotStackMeleeDuringIt(GameTestHelper helper) {
        final CultivationBestiaryBeastEntity beast = (CultivationBestiaryBeastEntity)
                ((EntityType) ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get()).m_20615_(helper.m_177100_());
        beast.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        final Zombie enemy = EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(beast.m_20182_().m_82520_(6.0D, 0.0D, 0.0D));
        helper.m_177100_().m_7967_(enemy);
        final Arrow arrow = EntityType.f_20548_.m_20615_(helper.m_177100_());
        arrow.m_5602_(enemy);
        arrow.m_20242_(true);
        arrow.m_146884_(beast.m_20182_().m_82520_(4.0D, 1.0D, 0.0D));
        arrow.m_20334_(-1.0D, 0.0D, 0.0D);
        helper.m_177100_().m_7967_(arrow);

        // The arrow is set up the same way as in the NPC dodge test, so both paths use the same
        // trajectory scan. The check requires the reaction to succeed and action() to report 4.
        helper.m_246336_(beast.reactToIncomingAttack() && beast.action() == 4,
                "Shared trajectory scan selects tortoise's existing shell defense");
        // While that defense is active, the melee attack against the enemy must return false and a
        // second reaction call must be refused.
        helper.m_246336_(!beast.m_7327_(enemy) && !beast.reactToIncomingAttack(),
                "Active defense cannot overlap a melee hit or another reaction");
        arrow.m_146870_();
        enemy.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void boxedBeastCannotEvadeWithoutDestination(GameTestHelper helper) {
        final CultivationBestiaryBeastEntity beast = (CultivationBestiaryBeastEntity)
                ((EntityType) ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get()).m_20615_(helper.m_177100_());
        beast.m_146884_(helper.m_177227_(new Vec3(12.5D, 2.0D, 12.5D)));
        // Lays a 3x3 floor at y=1 and walls every column except the centre at y=2 to 4. This
        // leaves the rat in a one-block shaft that is open only above, with no sideways place to
        // dodge.
        for (int x = 11; x <= 13; x++) {
            for (int z = 11; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                if (x == 12 && z == 12) continue;
                for (int y = 2; y <= 4; y++) helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
            }
        }
        final Zombie enemy = EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_146884_(beast.m_20182_().m_82520_(4.0D, 0.0D, 0.0D));
        final Arrow arrow = EntityType.f_20548_.m_20615_(helper.m_177100_());
        arrow.m_5602_(enemy);
        arrow.m_146884_(enemy.m_20182_());
        float before = beast.m_21223_();
        // The arrow is never added to the level and serves only as the damage source. The hurt
        // call must return true and lower health, which shows the failed evasion did not cancel
        // the hit.
        helper.m_246336_(beast.m_6469_(beast.m_269291_().m_269418_(arrow, enemy), 5.0F)
                        && beast.m_21223_() < before,
                "A failed shadow-dodge route leaves the rat vulnerable rather than canceling damage");
        helper.m_177412_();
    }
}
