/*
 * Game tests for cultivator NPC combat, each run in a structure named by its annotation (an arena
 * for tests that need open space, or the shared fate structure). Most tests build a standard
 * cultivator through npc(), place enemies, arrows or items around it, then call
 * NpcCombatBrain.tick() or a helper method directly instead of waiting for the server to run the
 * AI. The brain's choices are read back from the persistent tag
 * "ImmortalCultivationNpcCombatState" (keys Intent, Mode, ExternalQi, Reaction), and Qi is read
 * through NpcProfile.qi. Tests that spawn slashes, arrows or enemies remove them before finishing
 * so later checks and later tests find only their own entities.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcCombatGameTests {
    /**
     * Releases one real slash at damage 10, 100 and 1000 and reads its saved NBT, so the checks
     * see what the entity stores rather than a preview value. Each radius must beat the one before
     * and match damageScaledRadius(0.95, damage, 32.0) within 1e-5. Damage and MaxDistance (7.0)
     * must stay equal to the inputs, so a wider blade never means a stronger or longer one.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void realNpcSlashUsesDamageScaledCollisionRadius(GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_146884_(npc.m_20182_().m_82520_(5.0, 0.0, 0.0));
        npc.m_6710_(enemy);

        // Starts at zero so the first radius only has to be positive; later rounds require strict
        // growth from 10 to 100 to 1000.
        double previous = 0.0;
        for (float damage : new float[]{10.0F, 100.0F, 1000.0F}) {
            helper.m_246336_(
                    WeaponQiSlashEntity.releaseNpc(npc, enemy, 7.0, damage, 0.95,
                            "any", 2, false),
                    "NPC releases a real slash");

            List<WeaponQiSlashEntity> slashes = helper.m_177100_().m_45976_(
                    WeaponQiSlashEntity.class,
                    npc.m_20191_().m_82400_(3.0));
            // The slash from the previous round is removed at the end of the loop, which is what
            // keeps this count at exactly one.
            helper.m_246336_(slashes.size() == 1, "One slash exists for this release");
            WeaponQiSlashEntity slash = GameApi.getFirst(slashes);

            CompoundTag save = new CompoundTag();
            slash.m_20240_(save);
            double radius = save.m_128459_("Radius");
            helper.m_246336_(
                    radius > previous && Math.abs(radius - WeaponQiSlashEntity
                            .damageScaledRadius(0.95, damage, 32.0)) < 1.0e-5,
                    "Actual entity stores the damage-scaled visual/collision radius");
            helper.m_246336_(save.m_128457_("Damage") == damage
                            && save.m_128459_("MaxDistance") == 7.0,
                    "Changing width does not increase attack damage or travel range");
            helper.m_246336_(save.m_128451_("RemainingBlocks")
                            == WeaponQiSlashEntity.damageScaledBlockBudget(damage),
                    "Actual NPC slash uses damage-based terrain capacity");
            // BlockBreaking must copy the world's mobGriefing rule as it stands, whatever its
            // value in the test world.
            helper.m_246336_(
                    save.m_128471_("BlockBreaking") == helper.m_177100_().m_46469_()
                            .m_46207_(GameRules.f_46132_),
                    "NPC destruction respects mobGriefing");

            // Along the forward axis (0,0,1) the collision support must equal bladeReach(radius),
            // meaning the hit shape reaches to the pointed tips and not only to the radius.
            helper.m_246336_(
                    Math.abs(slash.forcefieldSupport(new Vec3(0.0, 0.0, 1.0))
                            - ExternalQiVfxShape.bladeReach(radius)) < 1.0e-5,
                    "Forcefield collision includes the extended pointed tips");
            Vec3 direction = new Vec3(save.m_128459_("DirectionX"),
                    save.m_128459_("DirectionY"),
                    save.m_128459_("DirectionZ"));
            // This vector is taken from the saved direction and the shape's axis 2. Support along
            // it must equal halfThickness(radius), so the body's thickness counts for collision.
            Vec3 perpendicular = direction.m_82537_(
                    ExternalQiVfxShape.axis(direction, 2)).m_82541_();
            helper.m_246336_(
                    Math.abs(slash.forcefieldSupport(perpendicular)
                            - ExternalQiVfxShape.halfThickness(radius)) < 1.0e-5,
                    "Actual slash collision includes the thicker blade body");

            // A fresh entity loaded from the same NBT must report the same forward reach. If load
            // applied the damage scale to the stored radius again, this reach would grow past
            // bladeReach(radius).
            WeaponQiSlashEntity loaded = (WeaponQiSlashEntity) ModEntities
                    .WEAPON_QI_SLASH.get().m_20615_(helper.m_177100_());
            loaded.m_20258_(save);
            helper.m_246336_(
                    Math.abs(loaded.forcefieldSupport(new Vec3(0.0, 0.0, 1.0))
                            - ExternalQiVfxShape.bladeReach(radius)) < 1.0e-5,
                    "Reload preserves width without applying the damage scale twice");
            // Both the bookkeeping and the removal matter: without the removal the next round's
            // search would find two slashes.
            previous = radius;
            slash.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Runs at 2.5 and 5.0 blocks, a melee gap and a pursuit gap, with a Foundation-realm NPC
     * holding the item and full Qi of 100. In both cases one brain tick must choose external_qi,
     * take 5 Qi (5% of MaxQi 100), set the ExternalQi cooldown 16 to 24 ticks past the current
     * world time, and spawn a slash.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void externalQiHasPriorityAtMeleeAndPursuitDistances(GameTestHelper helper) {
        for (double distance : new double[]{2.5, 5.0}) {
            LianqiCultivatorEntity npc = npc(helper);
            CompoundTag profile = NpcProfile.cultivationProfile(npc);
            // Only the realm changes. Qi and MaxQi stay at the 100 set by npc(), so the expected
            // cost of 5 follows directly from the five percent rule.
            profile.m_128359_("Realm", "筑基前期");
            npc.m_146884_(helper.m_177227_(new Vec3(12.5, 2.0, 12.5)));
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

            Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
            enemy.m_21557_(true);
            enemy.m_146884_(npc.m_20182_().m_82520_(distance, 0.0, 0.0));
            helper.m_177100_().m_7967_(enemy);
            npc.m_6710_(enemy);

            int before = NpcProfile.qi(npc, "lianqi");
            NpcCombatBrain brain = new NpcCombatBrain(npc);
            brain.tick();

            CompoundTag state = npc.getPersistentData().m_128469_(
                    "ImmortalCultivationNpcCombatState");
            helper.m_246336_("external_qi".equals(state.m_128461_("Intent")),
                    "Affordable external Qi outranks ordinary melee or chasing at distance "
                            + distance);
            helper.m_246336_(NpcProfile.qi(npc, "lianqi") == before - 5,
                    "Foundation external Qi still costs five percent of maximum Qi");
            // ExternalQi holds an absolute world tick. Subtracting the current game time turns it
            // into the remaining cooldown.
            long cooldown = state.m_128454_("ExternalQi")
                    - helper.m_177100_().m_46467_();
            helper.m_246336_(cooldown >= 16 && cooldown <= 24,
                    "External Qi cooldown is 16–24 ticks");

            List<WeaponQiSlashEntity> slashes = helper.m_177100_().m_45976_(
                    WeaponQiSlashEntity.class, npc.m_20191_().m_82400_(3.0));
            helper.m_246336_(!slashes.isEmpty(), "Decision releases a real Qi slash");

            // This second tick runs within the same world tick on the same brain instance. Qi must
            // still read before minus 5, so the lock set by the first action blocks a second
            // payment.
            brain.tick();
            helper.m_246336_(NpcProfile.qi(npc, "lianqi") == before - 5,
                    "Action lock prevents duplicate spending in the same tick");
            for (WeaponQiSlashEntity slash : slashes) {
                slash.m_146870_();
            }
            enemy.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Drives NpcCombatRhythm with made-up tick numbers and no world state. Hits at 0 and 10 open
     * the follow-up window and then the finisher. The third hit at 20 starts a recovery that is
     * active at 30 and over by 42, and it closes the chain.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void shortCombosRequireHitsAndEndWithRecovery(GameTestHelper helper) {
        NpcCombatRhythm rhythm = new NpcCombatRhythm();
        UUID target = UUID.randomUUID();

        rhythm.strike(target, 0L, true);
        helper.m_246336_(rhythm.follows(target, 10L) && !rhythm.finisher(target, 10L),
                "First hit opens a short follow-up window");
        rhythm.strike(target, 10L, true);
        helper.m_246336_(rhythm.finisher(target, 20L),
                "Two connected hits prepare the heavy finisher");
        rhythm.strike(target, 20L, true);
        helper.m_246336_(rhythm.recovering(30L)
                        && !rhythm.follows(target, 30L)
                        && !rhythm.recovering(42L),
                "Third hit has finite recovery, not an endless combo");

        // A hit at 50 followed by a miss at 60 must leave nothing to follow at 65. The miss resets
        // the chain even though the gap is short.
        rhythm.strike(target, 50L, true);
        rhythm.strike(target, 60L, false);
        helper.m_246336_(!rhythm.follows(target, 65L),
                "A missed attack breaks the chain");

        // After a hit at 80, a different UUID gets no follow-up at 90, and the same target gets
        // none at 112. The window is therefore shorter than 32 ticks and tied to one target.
        rhythm.strike(target, 80L, true);
        helper.m_246336_(!rhythm.follows(UUID.randomUUID(), 90L)
                        && !rhythm.follows(target, 112L),
                "Chains cannot transfer targets or survive a long pause");
        helper.m_177412_();
    }

    /**
     * The body box is 0.6 wide and 1.8 tall at the origin, and the projectile sits 4 blocks out on
     * +x at height 1. Only velocity (-1,0,0) points its path through the box. Velocity +x moves it
     * away, +z slides it past, and zero velocity never reaches the box, so distance alone must
     * never count as a threat.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void projectileReactionUsesTrajectoryRatherThanProximity(GameTestHelper helper) {
        AABB body = new AABB(-0.3, 0.0, -0.3, 0.3, 1.8, 0.3);
        Vec3 near = new Vec3(4.0, 1.0, 0.0);
        helper.m_246336_(NpcCombatReactions.incoming(body, near, new Vec3(-1.0, 0.0, 0.0)),
                "Incoming projectile intersects predicted body space");
        helper.m_246336_(!NpcCombatReactions.incoming(body, near, new Vec3(1.0, 0.0, 0.0)),
                "Departing projectile is not a threat");
        helper.m_246336_(!NpcCombatReactions.incoming(body, near, new Vec3(0.0, 0.0, 1.0)),
                "Passing projectile does not trigger omnidirectional dodging");
        helper.m_246336_(!NpcCombatReactions.incoming(body, near, Vec3.f_82478_),
                "Stationary arrows do not trigger reactions");
        helper.m_177412_();
    }

    /**
     * A floating arrow 4 blocks east and 1 up flies west at 1 block per tick, and the defender
     * holds the item with its target 6 blocks east. One brain tick must pick react_to_threat and
     * start navigation. Its z velocity must exceed 0.2, which is a sidestep across an arrow moving
     * along x.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void incomingArrowTriggersRealStepWithReactionCooldown(GameTestHelper helper) {
        LianqiCultivatorEntity defender = npc(helper);
        defender.m_146884_(helper.m_177227_(new Vec3(12.5, 2.0, 12.5)));
        defender.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(defender.m_20182_().m_82520_(6.0, 0.0, 0.0));
        helper.m_177100_().m_7967_(enemy);
        defender.m_6710_(enemy);

        // The zombie is set as the arrow's owner, so the shot comes from the current enemy. The
        // second half of the test shows that the dodge direction does not depend on that.
        Arrow arrow = (Arrow) EntityType.f_20548_.m_20615_(helper.m_177100_());
        arrow.m_5602_(enemy);
        arrow.m_20242_(true);
        arrow.m_146884_(defender.m_20182_().m_82520_(4.0, 1.0, 0.0));
        arrow.m_20334_(-1.0, 0.0, 0.0);
        helper.m_177100_().m_7967_(arrow);

        new NpcCombatBrain(defender).tick();
        CompoundTag state = defender.getPersistentData().m_128469_("ImmortalCultivationNpcCombatState");
        helper.m_246336_("react_to_threat".equals(state.m_128461_("Intent")),
                "Brain prioritizes a visible incoming projectile");
        helper.m_246336_(defender.m_21573_().m_26572_()
                        && Math.abs(defender.m_20184_().f_82481_) > 0.2,
                "Actual evasive action steps across the incoming shot instead of standing still");
        // Reaction is an absolute tick at least 24 past the current time, so a second arrow within
        // that span gets no dodge.
        helper.m_246336_(state.m_128454_("Reaction")
                        >= helper.m_177100_().m_46467_() + 24,
                "Reactions have a cooldown so every shot cannot be dodged");
        helper.m_246336_(defender.f_19802_ == 0,
                "A dodge adds no invulnerability frames");
        // Reversing the live arrow's velocity must make the threat scan return null. The same
        // arrow counts as a threat or not purely by its heading.
        arrow.m_20334_(1.0, 0.0, 0.0);
        helper.m_246336_(NpcCombatReactions.projectile(defender) == null,
                "Live threat scan ignores a shot moving away");
        arrow.m_146870_();

        // A second NPC at the same spot sees an arrow 4 blocks south flying north (-z). Its x
        // speed must exceed 0.2 while z stays under 0.01, which is again perpendicular to the
        // shot, now along x, while its target is still the zombie to the east.
        LianqiCultivatorEntity crossfire = npc(helper);
        crossfire.m_146884_(defender.m_20182_());
        crossfire.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        crossfire.m_6710_(enemy);
        Arrow sideArrow = (Arrow) EntityType.f_20548_
                .m_20615_(helper.m_177100_());
        sideArrow.m_5602_(enemy);
        sideArrow.m_20242_(true);
        sideArrow.m_146884_(crossfire.m_20182_().m_82520_(0.0, 1.0, 4.0));
        sideArrow.m_20334_(0.0, 0.0, -1.0);
        helper.m_177100_().m_7967_(sideArrow);
        new NpcCombatBrain(crossfire).tick();
        helper.m_246336_(Math.abs(crossfire.m_20184_().f_82479_) > 0.2
                        && Math.abs(crossfire.m_20184_().f_82481_) < 0.01,
                "Crossfire changes dodge direction to cross the incoming trajectory, independent of the current target");

        sideArrow.m_146870_();
        enemy.m_146870_();
        helper.m_177412_();
    }

    /**
     * A yaw of -90 faces the defender toward +x, where the zombie stands 2 blocks away. Each hit
     * is a LivingIncomingDamageEvent of 10 passed straight to NpcCombatReactions.guard, with no
     * real attack involved. Guard mitigation only applies once the 2-tick delay below has passed.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void weaponGuardIsDirectionalCostsQiAndFailsWhenStunned(GameTestHelper helper) {
        LianqiCultivatorEntity defender = npc(helper);
        defender.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        defender.m_146922_(-90.0F);
        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_146884_(defender.m_20182_().m_82520_(2.0, 0.0, 0.0));
        int before = NpcProfile.qi(defender, "lianqi");

        helper.m_246336_(NpcCombatReactions.startGuard(defender),
                "Armed NPC raises a short guard");
        // A hit arriving in the same tick as startGuard must stay at 10, so a freshly raised guard
        // blocks nothing.
        LivingIncomingDamageEvent early = new LivingIncomingDamageEvent(defender,
                new DamageContainer(defender.m_269291_().m_269333_(enemy), 10.0F));
        NpcCombatReactions.guard(early);
        helper.m_246336_(early.getAmount() == 10.0F,
                "Guard startup remains vulnerable");
        helper.m_246336_(!NpcCombatReactions.startGuard(defender),
                "Guard cannot restart while cooling down");

        helper.m_177306_(2L, () -> {
            LivingIncomingDamageEvent front = new LivingIncomingDamageEvent(defender,
                    new DamageContainer(defender.m_269291_().m_269333_(enemy), 10.0F));
            NpcCombatReactions.guard(front);
            // 10 damage drops to 4.5 (a 55% cut), and Qi drops by 4 in total, covering both
            // raising the guard and absorbing the hit. The check allows 0.001 of float error.
            helper.m_246336_(Math.abs(front.getAmount() - 4.5) < 0.001
                            && NpcProfile.qi(defender, "lianqi") == before - 4,
                    "Frontal guard reduces damage and pays startup plus impact Qi");
            helper.m_246336_(defender.m_21205_().m_41773_() == 1,
                    "Guard impact wears the equipped weapon");

            // Moving the zombie to -x puts the attacker behind the defender, which still faces +x.
            // The full 10 must pass through.
            enemy.m_146884_(defender.m_20182_().m_82520_(-2.0, 0.0, 0.0));
            LivingIncomingDamageEvent back = new LivingIncomingDamageEvent(defender,
                    new DamageContainer(defender.m_269291_().m_269333_(enemy), 10.0F));
            NpcCombatReactions.guard(back);
            helper.m_246336_(back.getAmount() == 10.0F,
                    "Rear attacks bypass the guard");

            // DAZE lasts 20 ticks. While it is active, startGuard fails, and the guard raised
            // earlier also stops reducing damage.
            defender.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 20));
            helper.m_246336_(!NpcCombatReactions.startGuard(defender),
                    "Stunned NPC cannot raise a new guard");
            enemy.m_146884_(defender.m_20182_().m_82520_(2.0, 0.0, 0.0));
            LivingIncomingDamageEvent stunned = new LivingIncomingDamageEvent(defender,
                    new DamageContainer(defender.m_269291_().m_269333_(enemy), 10.0F));
            NpcCombatReactions.guard(stunned);
            helper.m_246336_(stunned.getAmount() == 10.0F,
                    "Stun disables an existing guard too");

            // With DAZE removed and Qi set to 0, the guard can no longer pay for the impact. The
            // event keeps its 10 damage, and the guard effect is removed instead of the hit being
            // cancelled.
            defender.m_21195_(ModEffects.DAZE.get());
            NpcProfile.cultivationProfile(defender).m_128405_("Qi", 0);
            NpcCombatReactions.guard(stunned);
            helper.m_246336_(stunned.getAmount() == 10.0F
                            && !defender.m_21023_(ModEffects.NPC_WEAPON_GUARD.get()),
                    "An unaffordable impact breaks guard without deleting damage");
            helper.m_177412_();
        });
    }

    /**
     * The acquisition range boundary is tested on both sides. A hostile at 10.1 blocks is ignored
     * and one at 10.0 is taken as the target without being hit first. The same tick must start
     * navigation toward it with the close_gap intent. A new brain is built for each tick, so no
     * state from the first tick carries over.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void hostileAcquisitionUsesTenBlocksAndStartsPursuit(GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(6.5, 2.0, 6.5)));
        helper.m_177100_().m_7967_(npc);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(npc.m_20182_().m_82520_(10.1, 0.0, 0.0));
        helper.m_177100_().m_7967_(enemy);
        new NpcCombatBrain(npc).tick();
        helper.m_246336_(npc.m_5448_() == null,
                "An unprovoked hostile outside ten blocks is not acquired");

        enemy.m_146884_(npc.m_20182_().m_82520_(10.0, 0.0, 0.0));
        new NpcCombatBrain(npc).tick();
        helper.m_246336_(npc.m_5448_() == enemy,
                "Hostile mobs at ten blocks are acquired without waiting for a hit");
        helper.m_246336_(npc.m_21573_().m_26572_(),
                "Healthy ground fighters run toward distant enemies");
        helper.m_246336_("close_gap".equals(npc.getPersistentData()
                        .m_128469_("ImmortalCultivationNpcCombatState")
                        .m_128461_("Intent")),
                "Pursuit outranks passive spacing and probing at long distance");

        enemy.m_146870_();
        npc.m_146870_();
        helper.m_177412_();
    }

    /**
     * The NPC is placed 40 blocks up and marked off the ground, with a Golden Core realm and a
     * floating zombie 13 east and 7 up. After a decision tick and one tickFlightMotion(0.48) step,
     * it must fly without the YUFENG_JUE effect and have positive x and y velocity, steering
     * toward the target in three dimensions.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void goldenCorePursuesAirborneEnemiesWithoutWindSpellOrGroundSupport(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        NpcProfile.cultivationProfile(npc).m_128359_("Realm", "金丹前期");
        npc.m_146884_(helper.m_177227_(new Vec3(6.5, 40.0, 6.5)));
        npc.m_6853_(false);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_20242_(true);
        enemy.m_146884_(npc.m_20182_().m_82520_(13.0, 7.0, 0.0));
        helper.m_177100_().m_7967_(enemy);
        npc.m_6710_(enemy);

        NpcCombatBrain brain = new NpcCombatBrain(npc);
        brain.tick();
        brain.tickFlightMotion(0.48);
        helper.m_246336_(!npc.m_21023_(ModEffects.YUFENG_JUE.get())
                        && npc.m_20068_(),
                "Golden Core flies innately above the spell's support limit");
        helper.m_246336_(npc.m_20184_().f_82479_ > 0.0
                        && npc.m_20184_().f_82480_ > 0.0,
                "Actual pursuit steers toward an elevated enemy in three dimensions");
        enemy.m_146870_();
        helper.m_177412_();
    }

    /**
     * Realm gates come first. Qi Refining and late Foundation have no innate flight, while early
     * Golden Core and the two realms after it all do. Twenty-four ticks toward a point 50 blocks
     * straight up must bring speed to exactly 1.62, the value the message calls three times player
     * base speed, within 1e-4.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void realmFlightHasThreeTimesPlayerSpeedAndBrakes(GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        helper.m_246336_(!NpcSpellcasting.hasCreativeFlight(npc),
                "Qi Refining cannot use innate flight");
        profile.m_128359_("Realm", "筑基后期");
        helper.m_246336_(!NpcSpellcasting.hasCreativeFlight(npc),
                "Foundation still needs a flight spell");
        for (String realm : new String[]{"金丹", "元婴", "化神"}) {
            profile.m_128359_("Realm", realm + "前期");
            helper.m_246336_(NpcSpellcasting.hasCreativeFlight(npc),
                    "Golden Core and higher all receive innate flight");
        }

        Vec3 destination = npc.m_20182_().m_82520_(0.0, 50.0, 0.0);
        for (int i = 0; i < 24; i++) {
            NpcSpellcasting.tickCreativeFlight(npc, destination);
        }
        double speed = 1.62;
        helper.m_246336_(Math.abs(npc.m_20184_().m_82553_() - speed) < 0.0001,
                "Vertical flight reaches exactly three times player base travel speed");

        // Twenty-four ticks with a null destination must brake speed below 0.001 and keep the NPC
        // in flight, hovering rather than falling.
        for (int i = 0; i < 24; i++) {
            NpcSpellcasting.tickCreativeFlight(npc, null);
        }
        helper.m_246336_(npc.m_20184_().m_82553_() < 0.001 && npc.m_20068_(),
                "Idle airborne NPC brakes to a hover without falling");
        // A single tick toward a point 50 blocks below must already give negative y velocity, so
        // the flight controller steers downward as well as up.
        NpcSpellcasting.tickCreativeFlight(npc, npc.m_20182_().m_82520_(0.0, -50.0, 0.0));
        helper.m_246336_(npc.m_20184_().f_82480_ < 0.0,
                "Free flight can descend as well as climb");
        helper.m_177412_();
    }

    /**
     * Builds a cultivator with a fixed, sparse profile: early Qi Refining, gentle, a wandering
     * cultivator, a random name, empty inventory, spells and methods, no method, Qi and MaxQi of
     * 100, age 100, full health and luck 100. It stands on the ground at (3.5, 2, 3.5) inside the
     * structure with an empty main hand. The entity is created but not added to the level, so
     * tests that need it in the world add it themselves.
     */
    static LianqiCultivatorEntity npc(GameTestHelper helper) {
        LianqiCultivatorEntity npc = (LianqiCultivatorEntity) ModEntities.LIANQI_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        NpcProfile.ensure(npc, "lianqi");
        CompoundTag p = NpcProfile.cultivationProfile(npc);
        p.m_128359_("Realm", "练气前期");
        p.m_128359_("Personality", "gentle");
        p.m_128359_("Identity", "wandering_cultivator");
        // A random name keeps several NPCs in one test apart from each other. The knowledge tests
        // build up to 18 of them.
        p.m_128359_("Name", UUID.randomUUID().toString());
        p.m_128365_("Inventory", new ListTag());
        p.m_128365_("Spells", new ListTag());
        p.m_128365_("Methods", new ListTag());
        p.m_128359_("Method", "");
        p.m_128405_("Qi", 100);
        p.m_128405_("MaxQi", 100);
        p.m_128405_("Age", 100);
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        Vec3 point = helper.m_177227_(new Vec3(3.5, 2.0, 3.5));
        npc.m_146884_(point);
        npc.m_6853_(true);
        NpcProfile.ensure(npc, "lianqi");
        // Health is set to the maximum after the profile is filled in, so any maximum that depends
        // on the profile is already settled.
        npc.m_21153_(npc.m_21233_());
        LuckSystem.data(npc).m_128405_("Luck", 100);
        return npc;
    }

    /**
     * A fresh plan against a random target, begun at tick 0 with the value 8 and the cautious
     * style. The tests below then pass 8 again to every update.
     */
    private static NpcBattlePlan plan() {
        NpcBattlePlan plan = new NpcBattlePlan();
        plan.begin(UUID.randomUUID(), 0L, 8, "cautious");
        return plan;
    }

    /**
     * Only health and the route, teleport, healing and sparring flags vary between tests. Every
     * other Situation field stays fixed, so any change in mode comes from those five inputs.
     */
    private static NpcBattlePlan.Situation danger(float health, boolean route,
                                                  boolean teleport, boolean healing,
                                                  boolean sparring) {
        return new NpcBattlePlan.Situation(health, 0.08F, 2, 0, 3,
                5, 1.0F, 0.7F, false, route, teleport, healing, false,
                true, 0.4F, sparring);
    }

    /**
     * Option 0, 1 and 2 turn on exactly one of route, teleport or healing. For each option, 21
     * updates at 12-tick steps from 0 to 240 each follow a failed escape at 8% health, and the
     * mode must stay SURVIVAL every time. Repeated failures do not push the plan into frenzy while
     * any real way out remains.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void eightPercentWithEscapeOrHealingNeverEntersFrenzy(GameTestHelper helper) {
        for (int option = 0; option < 3; option++) {
            NpcBattlePlan plan = plan();
            for (long now = 0L; now <= 240L; now += 12L) {
                plan.failedEscape(now);
                plan.update(danger(0.08F, option == 0, option == 1, option == 2,
                        false), now, 8);
                helper.m_246336_(plan.mode() == NpcBattlePlan.Mode.SURVIVAL,
                        "A real remaining survival option prevents frenzy");
            }
        }
        helper.m_177412_();
    }

    /**
     * At 40% health with no escape options, updates at ticks 0 and 100 alone must not cause
     * frenzy. Four failed escapes at 112, 124, 136 and 148, each followed by an update, must.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void trappedFortyPercentRequiresRepeatedFailedExits(GameTestHelper helper) {
        NpcBattlePlan plan = plan();
        plan.update(danger(0.40F, false, false, false, false), 0L, 8);
        plan.update(danger(0.40F, false, false, false, false), 100L, 8);
        helper.m_246336_(!plan.frenzy(),
                "Time and damage alone cannot declare escape impossible");

        for (long now = 112L; now <= 148L; now += 12L) {
            plan.failedEscape(now);
            plan.update(danger(0.40F, false, false, false, false), now, 8);
        }
        helper.m_246336_(plan.frenzy(),
                "Trapped and overwhelmed at 40% HP enters a last stand after failed exits");

        // After the last stand is reached, an update with teleport available (at 8% health) must
        // switch the mode back to SURVIVAL.
        plan.update(danger(0.08F, false, true, false, false), 160L, 8);
        helper.m_246336_(plan.mode() == NpcBattlePlan.Mode.SURVIVAL,
                "A newly available teleport ends the last stand");
        helper.m_177412_();
    }

    /**
     * Twenty-five updates from tick 0 to 288 at 3% health, every one after a failed escape and
     * with no options, must still not produce frenzy while the sparring flag is set.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void sparringNeverPermitsSuicidalMode(GameTestHelper helper) {
        NpcBattlePlan plan = plan();
        for (long now = 0L; now < 300L; now += 12L) {
            plan.failedEscape(now);
            plan.update(danger(0.03F, false, false, false, true), now, 8);
        }
        helper.m_246336_(!plan.frenzy(), "Training battles never enter death frenzy");
        helper.m_177412_();
    }

    /**
     * With 50 Qi remaining out of a maximum of 100, a normal action cannot spend 40 (80% of what
     * remains) but an emergency can. A cost of 51 is refused even in an emergency because it
     * exceeds the 50 available.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void normalModePreservesQiAndHiddenTechniques(GameTestHelper helper) {
        NpcBattlePlan plan = plan();
        helper.m_246336_(!plan.canSpend(40, 50, 100, false),
                "A normal attack cannot spend 80% of remaining Qi");
        helper.m_246336_(plan.canSpend(40, 50, 100, true),
                "A real emergency can spend the reserve");
        // revealPenalty(0.25, false, false) must be larger than the same call with the second
        // argument true, so keeping an art hidden adds to the cost of using it.
        helper.m_246336_(plan.revealPenalty(0.25, false, false)
                        > plan.revealPenalty(0.25, true, false),
                "Unrevealed trump cards have a concealment cost");
        helper.m_246336_(!plan.canSpend(51, 50, 100, true), "Emergency never invents Qi");

        // A Situation at full health with the ninth flag true is fed in at tick 200. Pressure must
        // then be on, and the message calls this a witnessed opening.
        plan.update(new NpcBattlePlan.Situation(1.0F, 1.0F, 0, 0, 1, 0, 0.4F,
                        0.2F, true, true, false, false, false, false, 0.0F, false),
                200L, 8);
        helper.m_246336_(plan.pressure(), "A witnessed opening replaces probing with pressure");
        helper.m_177412_();
    }

    /**
     * The enemy's Qi, realm and spell list are changed after the first observation. A later view
     * must still report realmDelta 0 and qi -1 (the test's marker for unknown), and ranged must
     * stay false even though the enemy has learned zhenshan_palm.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void hiddenRealmQiAndSpellsDoNotLeakIntoKnowledge(
            GameTestHelper helper) {
        LianqiCultivatorEntity observer = npc(helper);
        LianqiCultivatorEntity enemy = npc(helper);
        enemy.m_6034_(observer.m_20185_() + 2.0, observer.m_20186_(),
                observer.m_20189_());

        NpcCombatKnowledge.View before = NpcCombatKnowledge.observe(observer,
                enemy, false, false, false);
        CompoundTag secret = NpcProfile.cultivationProfile(enemy);
        secret.m_128405_("Qi", 0);
        secret.m_128359_("Realm", "金丹后期");
        ListTag spells = new ListTag();
        spells.add(StringTag.m_129297_("zhenshan_palm"));
        secret.m_128365_("Spells", spells);

        NpcCombatKnowledge.View after = NpcCombatKnowledge.view(observer, enemy);
        helper.m_246336_(before.realmDelta() == 0 && after.realmDelta() == 0
                        && after.qi() == -1.0F && !after.ranged(),
                "Unknown enemy resources and learned spells remain unknown");

        // Game time in the test world is small, so a timestamp of 0 could be mistaken for a recent
        // use. fireball must still read as unrevealed until reveal is called, and revealed right
        // after.
        helper.m_246336_(!NpcCombatKnowledge.wasRevealed(observer, "fireball"),
                "Unused spells start concealed even near world tick zero");
        NpcCombatKnowledge.reveal(observer, "fireball");
        helper.m_246336_(NpcCombatKnowledge.wasRevealed(observer, "fireball"),
                "Only an actual release reveals an art");
        helper.m_177412_();
    }

    /**
     * A 1×5×6 wall is placed at x=5, between the observer at x=3.5 and the hidden NPC at x=6.5.
     * With line of sight blocked, an observation that offers cast, defense and position data must
     * store no position and count zero observations.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void sightMemoryExpiresAndIsBounded(GameTestHelper helper) {
        LianqiCultivatorEntity observer = npc(helper);
        LianqiCultivatorEntity hidden = npc(helper);
        hidden.m_6034_(observer.m_20185_() + 3.0, observer.m_20186_(),
                observer.m_20189_());
        for (int z = 1; z <= 6; z++) {
            for (int y = 1; y <= 5; y++) {
                helper.m_177245_(new BlockPos(5, y, z), Blocks.f_50069_);
            }
        }
        helper.m_246336_(!observer.m_142582_(hidden),
                "Fixture blocks visual observation");

        NpcCombatKnowledge.View unseen = NpcCombatKnowledge.observe(observer,
                hidden, true, true, true);
        helper.m_246336_(unseen.lastPosition() == null
                        && unseen.observations() == 0,
                "A wall blocks cast, defense and position learning");

        // Sixteen distinct enemies are observed from 0.2 blocks away, but no more than 12 entries
        // may remain in CombatKnowledge.
        for (int i = 0; i < 16; i++) {
            LianqiCultivatorEntity enemy = npc(helper);
            enemy.m_6034_(observer.m_20185_(), observer.m_20186_(),
                    observer.m_20189_() + 0.2);
            NpcCombatKnowledge.observe(observer, enemy, false, false, false);
        }
        CompoundTag memory = NpcProfile.cultivationProfile(observer)
                .m_128469_("CombatKnowledge");
        helper.m_246336_(memory.m_128440_() <= 12,
                "Enemy memory remains bounded");

        // Every stored LastSeen is moved 6001 ticks into the past. The view call below must then
        // prune all of them, even though the view is about a different, hidden NPC.
        for (String key : memory.m_128431_()) {
            memory.m_128469_(key).m_128356_("LastSeen",
                    helper.m_177100_().m_46467_() - 6001L);
        }
        NpcCombatKnowledge.view(observer, hidden);
        helper.m_246336_(memory.m_128456_(),
                "Expired encounters are discarded");
        helper.m_177412_();
    }

    /**
     * Two talismans are written into inventory slot 0. One use activates the shield and leaves
     * one, and a second use is refused while the shield is active, so the stack stays at one.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void shieldConsumesSavedItemAndAbsorbsActualDamage(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        List<ItemStack> stored = NpcProfile.inventory(npc);
        stored.set(0, new ItemStack(ModItems.BOJIN_HUFU.get(), 2));
        NpcProfile.writeInventory(npc, NpcProfile.cultivationProfile(npc),
                stored);

        helper.m_246336_(NpcCombatResources.use(npc,
                        NpcCombatResources.Purpose.SHIELD, null),
                "Owned shield talisman activates");
        helper.m_246336_(NpcProfile.inventory(npc).get(0).m_41613_() == 1,
                "Exactly one talisman is consumed");
        helper.m_246336_(!NpcCombatResources.use(npc,
                        NpcCombatResources.Purpose.SHIELD, null),
                "An active shield cannot consume the next talisman");

        float shield = NpcCombatResources.shield(npc);
        float hp = npc.m_21223_();
        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_146884_(npc.m_20182_().m_82520_(2.0, 0.0, 0.0));
        npc.m_6710_(enemy);
        // A real hit of 10 goes through the entity's damage path. HP must stay unchanged while the
        // shield value drops. The message reports both pairs so a failure shows where the damage
        // went.
        npc.m_6469_(npc.m_269291_().m_269333_(enemy), 10.0F);
        helper.m_246336_(npc.m_21223_() == hp
                        && NpcCombatResources.shield(npc) < shield,
                "The shield absorbs real incoming damage: HP " + hp + " -> "
                        + npc.m_21223_() + ", shield " + shield + " -> "
                        + NpcCombatResources.shield(npc));

        // Saving and loading into a second NPC from npc() must keep slot 0 at one talisman, so the
        // use was written back to the stored profile.
        CompoundTag save = new CompoundTag();
        NpcProfile.save(npc, save);
        LianqiCultivatorEntity loaded = npc(helper);
        NpcProfile.load(loaded, save);
        helper.m_246336_(NpcProfile.inventory(loaded).get(0).m_41613_() == 1,
                "Consumed inventory persists across a save/load");
        helper.m_177412_();
    }

    /**
     * The NPC is placed at (16.5, 1, 16.5) in the arena with a DUNKONG talisman in slot 0, its
     * health at 8% of maximum and a zombie 2 blocks away. Under SPIRIT_SEAL the escape option is
     * unavailable and the talisman stays. Once the seal is removed the option becomes available.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void lowHealthBrainUsesRealTeleportAndSealsBlockIt(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(16.5, 1.0, 16.5)));
        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_146884_(npc.m_20182_().m_82520_(2.0, 0.0, 0.0));
        npc.m_6710_(enemy);

        List<ItemStack> stored = NpcProfile.inventory(npc);
        stored.set(0, new ItemStack(ModItems.DUNKONG_TALISMAN.get()));
        NpcProfile.writeInventory(npc, NpcProfile.cultivationProfile(npc),
                stored);
        npc.m_21153_(npc.m_21233_() * 0.08F);
        Vec3 before = npc.m_20182_();
        npc.m_7292_(new MobEffectInstance(ModEffects.SPIRIT_SEAL.get(), 100));
        helper.m_246336_(!NpcCombatResources.available(npc,
                        NpcCombatResources.Purpose.ESCAPE, null),
                "Seal disables the actual teleport option");
        helper.m_246336_(NpcProfile.inventory(npc).get(0).m_41613_() == 1,
                "A blocked escape does not consume its item");
        npc.m_21195_(ModEffects.SPIRIT_SEAL.get());
        helper.m_246336_(NpcCombatResources.available(npc,
                        NpcCombatResources.Purpose.ESCAPE, null),
                "Loaded safe landing makes teleport available");

        // One brain tick must set Mode to SURVIVAL, move the NPC at least 12 blocks from where it
        // started and empty slot 0, so the talisman is spent only when a teleport actually
        // happens.
        new NpcCombatBrain(npc).tick();
        CompoundTag state = npc.getPersistentData()
                .m_128469_("ImmortalCultivationNpcCombatState");
        helper.m_246336_(state.m_128461_("Mode").equals("SURVIVAL")
                        && npc.m_20182_().m_82554_(before) >= 12.0,
                "Real brain chooses survival and teleports at 8% HP");
        helper.m_246336_(NpcProfile.inventory(npc).get(0).m_41619_(),
                "Successful escape consumes the owned talisman");
        helper.m_177412_();
    }

    /**
     * With Qi at 0 and the blood_demon_huashen method, burnEssence must trade health and exactly 5
     * years of Age for positive Qi, then refuse an immediate second use.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void bloodCombustionAndArtifactSacrificeHaveFiniteCosts(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        CompoundTag p = NpcProfile.cultivationProfile(npc);
        p.m_128405_("Qi", 0);
        p.m_128359_("Method", "blood_demon_huashen");
        float before = npc.m_21223_();
        int age = p.m_128451_("Age");

        helper.m_246336_(NpcCombatResources.burnEssence(npc),
                "Trained cultivator can burn essence");
        helper.m_246336_(npc.m_21223_() < before
                        && p.m_128451_("Age") == age - 5
                        && NpcProfile.qi(npc, "lianqi") > 0,
                "Combustion spends health and lifespan for Qi");
        helper.m_246336_(!NpcCombatResources.burnEssence(npc),
                "Combustion cannot repeat every decision");

        // A sword put into slot 0 and equipped can be consumed once. Equipping again must leave
        // both the main hand and slot 0 empty, so the inventory copy cannot bring the weapon back.
        List<ItemStack> stored = NpcProfile.inventory(npc);
        ItemStack sword = new ItemStack(Items.f_42383_);
        stored.set(0, sword);
        NpcProfile.writeInventory(npc, p, stored);
        NpcProfile.equipCombatWeapon(npc);
        helper.m_246336_(NpcProfile.consumeEquippedArtifact(npc),
                "A tracked weapon can be sacrificed once");
        NpcProfile.equipCombatWeapon(npc);
        helper.m_246336_(npc.m_21205_().m_41619_()
                        && NpcProfile.inventory(npc).get(0).m_41619_(),
                "Sacrificed equipment cannot respawn from its inventory mirror");
        helper.m_177412_();
    }

    /**
     * With fireball known and a zombie 5 blocks away, the first tick must start casting ticks
     * while Qi stays at its old value and the spell stays unrevealed. Cost and reveal happen at
     * release, not at the start of the windup.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 100)
    public static void canceledWindupDoesNotSpendQiOrRevealSpell(GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        CompoundTag p = NpcProfile.cultivationProfile(npc);
        ListTag spells = new ListTag();
        spells.add(StringTag.m_129297_("fireball"));
        p.m_128365_("Spells", spells);

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(npc.m_20182_().m_82520_(5.0, 0.0, 0.0));
        helper.m_177100_().m_7967_(enemy);
        npc.m_6710_(enemy);

        NpcCombatBrain brain = new NpcCombatBrain(npc);
        int qi = NpcProfile.qi(npc, "lianqi");
        brain.tick();
        helper.m_246336_(npc.npcCastingTicks() > 0,
                "A cheap opening starts an actual spell windup");
        helper.m_246336_(NpcProfile.qi(npc, "lianqi") == qi
                        && !NpcCombatKnowledge.wasRevealed(npc, "fireball"),
                "Preparation neither spends nor reveals a spell");

        // DINGSHEN for 80 ticks, then one tick on the same brain, must bring casting ticks back to
        // 0 with Qi unchanged. The windup is cancelled without a charge.
        npc.m_7292_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 80));
        brain.tick();
        helper.m_246336_(npc.npcCastingTicks() == 0
                        && NpcProfile.qi(npc, "lianqi") == qi,
                "Real control cancels preparation without spending Qi");
        enemy.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 100, m_177043_ = "npc_cast_release")
    public static void successfulReleaseSpendsOnceAndTagsActualProjectile(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        CompoundTag p = NpcProfile.cultivationProfile(npc);
        ListTag spells = new ListTag();
        spells.add(StringTag.m_129297_("fireball"));
        p.m_128365_("Spells", spells);

        Zombie enemy = (Zombie) EntityType.f_20501_.m_20615_(helper.m_177100_());
        enemy.m_21557_(true);
        enemy.m_146884_(npc.m_20182_().m_82520_(5.0, 0.0, 0.0));
        helper.m_177100_().m_7967_(enemy);
        npc.m_6710_(enemy);

        // The expected cost is read from NpcSpellcasting.qiCost before casting, so the check
        // follows whatever that method returns for this NPC.
        int before = NpcProfile.qi(npc, "lianqi");
        int cost = NpcSpellcasting.qiCost(npc, "fireball");
        NpcCombatBrain brain = new NpcCombatBrain(npc);
        brain.tick();
        helper.m_246336_(npc.m_5448_() == enemy,
                "The isolated casting fixture keeps its intended target");
        helper.m_246336_(npc.npcCastingTicks() > 0,
                "Actual brain begins a spell");
        // The same brain is ticked again 15 ticks later, after the windup. Qi must drop by exactly
        // the cost, fireball must be revealed, and a projectile owned by this NPC within 12 blocks
        // must carry "fireball" in NpcAttemptSpell. The failure message lists Qi, target state,
        // line of sight and casting ticks.
        helper.m_177306_(15L, () -> {
            brain.tick();
            helper.m_246336_(NpcProfile.qi(npc, "lianqi") == before - cost,
                    "Release spends exactly the real spell cost: before="
                            + before + ", cost=" + cost + ", after="
                            + NpcProfile.qi(npc, "lianqi")
                            + ", enemyAlive=" + enemy.m_6084_()
                            + ", sight=" + npc.m_142582_(enemy)
                            + ", castingTicks=" + npc.npcCastingTicks());
            helper.m_246336_(NpcCombatKnowledge.wasRevealed(npc, "fireball"),
                    "Successful release reveals its art");
            List<Projectile> projectiles = helper.m_177100_().m_6443_(
                    Projectile.class, npc.m_20191_().m_82400_(12.0),
                    e -> e.m_19749_() == npc);
            helper.m_246336_(!projectiles.isEmpty() && projectiles.stream()
                            .anyMatch(e -> "fireball".equals(
                                    e.getPersistentData()
                                            .m_128461_("NpcAttemptSpell"))),
                    "Real spawned projectile carries its spell identity for hit feedback");
            // One more tick during recovery must keep Qi at before minus cost and casting ticks at
            // 0. There is no second charge and no new windup.
            brain.tick();
            helper.m_246336_(NpcProfile.qi(npc, "lianqi") == before - cost
                            && npc.npcCastingTicks() == 0,
                    "Repeated ticks during recovery cannot spend Qi or start a second action");
            for (Projectile projectile : projectiles) {
                projectile.m_146870_();
            }
            enemy.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The NPC is added to the level and the dragon stands 7 blocks away as its target. A
     * LivingDeathEvent for the dragon is passed directly to witnessedDeath, so a core built from
     * that dragon counts as witnessed.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void killConfirmationTracksOnlyWitnessedDragonsSoul(
            GameTestHelper helper) {
        LianqiCultivatorEntity npc = npc(helper);
        npc.m_146884_(helper.m_177227_(new Vec3(12.5, 1.0, 12.5)));
        npc.m_21557_(true);
        helper.m_177100_().m_7967_(npc);

        CrimsonSkyFlameFloodDragonEntity dragon =
                (CrimsonSkyFlameFloodDragonEntity) ModEntities
                        .CRIMSON_SKY_FLAME_FLOOD_DRAGON.get()
                        .m_20615_(helper.m_177100_());
        dragon.m_146884_(npc.m_20182_().m_82520_(7.0, 0.0, 0.0));
        npc.m_6710_(dragon);

        NpcCombatKnowledge.witnessedDeath(new LivingDeathEvent(dragon,
                npc.m_269291_().m_287172_()));

        EscapedYuanyingCoreEntity core = new EscapedYuanyingCoreEntity(
                helper.m_177100_(), dragon);
        helper.m_246336_(NpcCombatKnowledge.witnessedCore(npc, core),
                "Witnessed body death permits pursuing its visible escaped soul");

        // A second dragon at exactly the same position produces a core that does not count.
        // Identification goes by the originating dragon, not by where the soul appears.
        CrimsonSkyFlameFloodDragonEntity unrelated =
                (CrimsonSkyFlameFloodDragonEntity) ModEntities
                        .CRIMSON_SKY_FLAME_FLOOD_DRAGON.get()
                        .m_20615_(helper.m_177100_());
        unrelated.m_146884_(dragon.m_20182_());
        EscapedYuanyingCoreEntity stranger = new EscapedYuanyingCoreEntity(
                helper.m_177100_(), unrelated);
        helper.m_246336_(!NpcCombatKnowledge.witnessedCore(npc, stranger),
                "An unrelated soul is not identified using proximity alone");

        // The core is saved and loaded into a new entity, and originalDragon must still equal the
        // dragon's UUID, so the link used for the witness check survives a save.
        CompoundTag save = new CompoundTag();
        core.m_7380_(save);
        EscapedYuanyingCoreEntity loaded = (EscapedYuanyingCoreEntity)
                ModEntities.ESCAPED_YUANYING_CORE.get()
                        .m_20615_(helper.m_177100_());
        loaded.m_7378_(save);
        helper.m_246336_(dragon.m_20148_().equals(loaded.originalDragon()),
                "Soul origin survives save/load");
        npc.m_146870_();
        helper.m_177412_();
    }
}
