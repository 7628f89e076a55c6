/*
 * Game tests that drive cultivator NPCs through meditation, breakthrough channels, interruption,
 * failure, method caps, save/load and combat targeting, then check their profile tags and state.
 * Most tests build an entity, seed its cultivation profile through prepare, and advance it with
 * train, which calls NpcCultivation.tick directly. Only the idle-AI test adds the cultivator to
 * the level and waits for scheduled ticks. Judging by the assertion messages, npcCultivationState
 * reads 0 for normal activity, 1 for meditation and 2 for an active breakthrough channel, and a
 * channel resolves about 200 ticks after it opens. Every test discards its entities before
 * finishing.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcCultivationGameTests {
    /**
     * Realm keys handed to CultivationLevels. The assertion messages show EARLY used where a
     * cultivator starts in its first stage, and LATE where a promotion should cross into the next
     * major realm.
     */
    private static final String EARLY = "练气前期";
    private static final String LATE = "练气后期";

    /**
     * Runs the same combat scenario for the three cultivator tiers, so a tier that behaves
     * differently fails a check inside the loop.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void cultivatorTiersAcquireAndDamageWildXuanjin(GameTestHelper helper) {
        for (EntityType<?> type : List.of(
            ModEntities.LIANQI_CULTIVATOR.get(),
            ModEntities.ZHUJI_CULTIVATOR.get(),
            ModEntities.JINDAN_CULTIVATOR.get())) {
            // The NPC itself is never added to the level; only the beast is, and the NPC is driven
            // by direct calls.
            PathfinderMob npc = (PathfinderMob) type.m_20615_(helper.m_177100_());
            prepare(helper, npc, EARLY, 0L);
            // One cultivation tick runs before the beast exists, so the state check below reflects
            // what the combat brain changed.
            train(npc, 1);
            XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(helper.m_177100_());
            // The training test shows m_21557_(true) freezing activity, so the beast stays eight
            // blocks along x from the NPC while the brain ticks.
            beast.m_21557_(true);
            beast.m_6034_(npc.m_20185_() + 8.0D, npc.m_20186_(), npc.m_20189_());
            helper.m_177100_().m_7967_(beast);
            // A fresh NpcCombatBrain is built for this tick, so the targeting result cannot come
            // from state left by an earlier brain.
            new NpcCombatBrain(npc).tick();
            helper.m_246336_(npc.m_5448_() == beast,
                    "Every cultivator tier proactively targets a visible wild Xuanjin");
            helper.m_246336_(((CultivationNpc) npc).npcCultivationState() == 0,
                    "Hostile beast interrupts meditation");
            helper.m_246336_(NpcProfile.canNpcProjectileHit(npc, beast),
                    "NPC projectiles recognize the beast as a combat enemy");
            // Health is read before the 100-point hit so the check proves damage landed, not
            // merely that the hurt call returned true.
            float before = beast.m_21223_();
            helper.m_246336_(beast.m_6469_(npc.m_269291_().m_269333_(npc), 100.0F)
                    && beast.m_21223_() < before,
                    "Real NPC damage is not discarded by the non-combatant filter");
            // Both entities are discarded each iteration so the next tier never sees the previous
            // beast.
            beast.m_146870_();
            npc.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * A beast bound to a player owner must be ignored until it targets the NPC, after which the
     * next brain tick answers it.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void peacefulBoundXuanjinIsNotHuntedButAggressionIsAnswered(GameTestHelper helper) {
        LianqiCultivatorEntity npc = lianqi(helper, EARLY, 0L);
        // The fake player only supplies an owner for bind; it is not added to the level.
        FakePlayer owner = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "lantern-owner"));
        XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(helper.m_177100_());
        beast.bind(owner, 2);
        beast.m_21557_(true);
        beast.m_6034_(npc.m_20185_() + 8.0D, npc.m_20186_(), npc.m_20189_());
        helper.m_177100_().m_7967_(beast);
        new NpcCombatBrain(npc).tick();
        helper.m_246336_(npc.m_5448_() == null,
                "Peaceful bound companions are not treated as wild beasts");

        // Pointing the beast's own target at the NPC turns the bound companion into an attacker
        // for the second brain tick.
        beast.m_6710_(npc);
        new NpcCombatBrain(npc).tick();
        helper.m_246336_(npc.m_5448_() == beast,
                "Cultivators defend themselves against an attacking bound beast too");
        beast.m_146870_();
        npc.m_146870_();
        helper.m_177412_();
    }

    /**
     * Replaces the Methods list with the given ids and sets Method to the first one. With no ids,
     * ids[0] throws ArrayIndexOutOfBoundsException. Repeated calls overwrite rather than append,
     * which the method-limit test relies on when switching from one method to two.
     */
    private static void methods(CompoundTag profile, String... ids) {
        ListTag methods = new ListTag();
        for (String id : ids) {
            methods.add(StringTag.m_129297_(id));
        }
        profile.m_128365_("Methods", methods);
        profile.m_128359_("Method", ids[0]);
    }

    /**
     * Gives a mob a known starting point: the given realm and progress, gentle personality, Qi
     * filled to the realm's maxQi, the blood_demon_huashen method, an empty AutonomousCultivation
     * record and Luck 100. For example, passing getTotalQiNeeded(realm) as progress lets the first
     * cultivation tick open a breakthrough channel, as the breakthrough tests assert.
     */
    private static void prepare(GameTestHelper helper, PathfinderMob mob, String realm, long progress) {
        CultivationNpc npc = (CultivationNpc) mob;
        // ensure runs first so cultivationProfile has a profile to edit.
        NpcProfile.ensure(mob, npc.npcArchetype());
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        profile.m_128359_("Realm", realm);
        profile.m_128359_("Personality", "gentle");
        profile.m_128356_("CultivationProgress", progress);
        int maxQi = CultivationLevels.getLevelDef(realm).maxQi();
        profile.m_128405_("MaxQi", maxQi);
        profile.m_128405_("Qi", maxQi);
        methods(profile, "blood_demon_huashen");
        // An empty AutonomousCultivation compound starts every test with no channel ticks, rest
        // timer or attempt counters.
        profile.m_128365_("AutonomousCultivation", new CompoundTag());
        // The success tests rely on Luck 100; the failure test overwrites it with 0 afterwards.
        LuckSystem.data(mob).m_128405_("Luck", 100);
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // The +0.5 offsets centre the mob on the block the helper maps from (3,2,3), directly
        // above the block the idle-AI test places at (3,1,3).
        mob.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        // Passing true keeps the unsafe_ground blocker away; the training test passes false to
        // trigger it.
        mob.m_6853_(true);
        // ensure runs again after the realm edit and before health is filled from m_21233_, so the
        // refill uses whatever maximum that second ensure leaves.
        NpcProfile.ensure(mob, npc.npcArchetype());
        mob.m_21153_(mob.m_21233_());
    }

    /**
     * Creates a Lianqi cultivator without adding it to the level; callers advance it through
     * train.
     */
    private static LianqiCultivatorEntity lianqi(GameTestHelper helper, String realm, long progress) {
        LianqiCultivatorEntity mob = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(helper.m_177100_());
        prepare(helper, mob, realm, progress);
        return mob;
    }

    /**
     * Each step advances the mob's f_19797_ counter by one and then runs NpcCultivation.tick, so N
     * iterations stand in for N ticks while the level never ticks the mob. A count of 0 runs
     * nothing.
     */
    private static void train(PathfinderMob mob, int ticks) {
        for (int i = 0; i < ticks; i++) {
            mob.f_19797_++;
            NpcCultivation.tick(mob);
        }
    }

    /**
     * The mob is added to the level and no train call is made, so any promotion must come from the
     * entity's own ticking. The check runs at 230 ticks, past the roughly 200-tick channel and
     * inside the 300 set on the annotation.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 300)
    public static void idleAiBreaksThroughWithoutPlayerInput(GameTestHelper helper) {
        // The block one below the prepare position gives the mob ground to stand on.
        helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
        // Starting progress equal to the full threshold lets the first tick open a channel.
        LianqiCultivatorEntity mob = lianqi(helper, EARLY, CultivationLevels.getTotalQiNeeded(EARLY));
        helper.m_177100_().m_7967_(mob);
        helper.m_177306_(230L, () -> {
            helper.m_246336_(CultivationLevels.getNextStage(EARLY).equals(mob.npcRealm()),
                    "Normal entity/AI ticks autonomously complete a breakthrough");
            helper.m_246336_(mob.npcCultivationState() == 0,
                    "NPC returns to normal activity after success");
            // Successes must be exactly 1: a second promotion in the remaining ticks would make it
            // 2.
            helper.m_246336_(NpcProfile.cultivationProfile(mob)
                    .m_128469_("AutonomousCultivation").m_128451_("Successes") == 1,
                    "One channel promotes exactly one stage");
            mob.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Checks slow meditation, side-effect-free diagnostics and each blocker that stops training,
     * then that a mortal never gains progress.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void trainingAccumulatesFractionalProgressAndHonorsCommands(GameTestHelper helper) {
        LianqiCultivatorEntity mob = lianqi(helper, EARLY, 0L);
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        train(mob, 200);
        long progress = profile.m_128454_("CultivationProgress");
        // 200 ticks are ten seconds at 20 ticks each, so rounding every second up to one would
        // give at least 10. The upper bound of 9 rules that out, and the lower bound still
        // requires some gain.
        helper.m_246336_(progress > 0L && progress < 10L,
                "Sub-unit gains accumulate without rounding every second up to one");
        helper.m_246336_(mob.npcCultivationState() == 1,
                "Safe NPC visibly meditates");

        // A snapshot of the persistent data is taken first, so equality afterwards shows
        // debugLines wrote nothing.
        CompoundTag before = mob.getPersistentData().m_6426_();
        // The mob's random source and a fresh one share a seed; if debugLines drew any value,
        // their next doubles would differ.
        mob.m_217043_().m_188584_(1927L);
        RandomSource random = RandomSource.m_216335_(1927L);
        NpcCultivation.debugLines(mob);
        helper.m_246336_(before.equals(mob.getPersistentData()),
                "NPC diagnostics preserve saved state");
        helper.m_246336_(mob.m_217043_().m_188500_() == random.m_188500_(),
                "NPC diagnostics do not consume RNG");

        // A FollowingPlayer UUID alone makes the blocker report following; no such player exists
        // in the level.
        profile.m_128362_("FollowingPlayer", UUID.randomUUID());
        train(mob, 100);
        helper.m_246336_("following".equals(NpcCultivation.blocker(mob))
                && mob.npcCultivationState() == 0,
                "Following overrides meditation");
        // Progress is compared with the value saved after the first 200 ticks, so any gain during
        // following or NoAI fails these checks.
        helper.m_246336_(profile.m_128454_("CultivationProgress") == progress,
                "No cultivation progress while following");

        profile.m_128473_("FollowingPlayer");
        mob.m_21557_(true);
        train(mob, 300);
        helper.m_246336_(profile.m_128454_("CultivationProgress") == progress,
                "NoAI freezes training");
        mob.m_21557_(false);
        // m_6853_(false) is what the blocker reports as unsafe_ground; it is checked directly,
        // without further ticks.
        mob.m_6853_(false);
        helper.m_246336_("unsafe_ground".equals(NpcCultivation.blocker(mob)),
                "Airborne NPC cannot meditate");

        // The mortal gets a profile from ensure but no prepare, so its progress starts wherever
        // its archetype puts it and must stay there.
        FanrenNpcEntity mortal = ModEntities.FANREN_NPC.get().m_20615_(helper.m_177100_());
        NpcProfile.ensure(mortal, mortal.npcArchetype());
        long mortalProgress = mortal.npcCultivationProgress();
        train(mortal, 100);
        helper.m_246336_(mortal.npcCultivationProgress() == mortalProgress,
                "Ordinary mortals do not gain a free cultivation path");
        mob.m_146870_();
        mortal.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void majorBreakthroughPreservesNpcAndUpgradesStats(GameTestHelper helper) {
        // Starting 50 above the LATE threshold shows that promotion removes only the threshold:
        // exactly 50 must remain afterwards.
        LianqiCultivatorEntity mob = lianqi(helper, LATE,
                CultivationLevels.getTotalQiNeeded(LATE) + 50L);
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        profile.m_128359_("Identity", "wandering_cultivator");
        NpcProfile.ensure(mob, mob.npcArchetype());
        // Inventory is snapshotted into a separate holder tag, so edits to the live profile cannot
        // change the reference it is compared with.
        CompoundTag inventoryBefore = new CompoundTag();
        inventoryBefore.m_128365_("Inventory", profile.m_128423_("Inventory").m_6426_());
        profile.m_128469_("Relationships").m_128359_("test-bond", "retained");
        String name = profile.m_128461_("Name");
        int age = profile.m_128451_("Age");
        UUID uuid = mob.m_20148_();

        // The first tick opens the channel and already draws Qi below MaxQi; the next 200 ticks
        // complete it.
        train(mob, 1);
        helper.m_246336_(mob.npcCultivationState() == 2,
                "Full progress begins the channel");
        helper.m_246336_(profile.m_128451_("Qi") < profile.m_128451_("MaxQi"),
                "Attempt spends real Qi");
        train(mob, 200);

        String next = CultivationLevels.getNextStage(LATE);
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(next);
        helper.m_246336_(next.equals(mob.npcRealm()),
                "Qi Refining advances into Foundation Establishment");
        helper.m_246336_(profile.m_128454_("CultivationProgress") == 50L,
                "Only the current threshold is consumed");
        helper.m_246336_(mob.m_21233_() == level.maxHp()
                && mob.m_21223_() == mob.m_21233_(),
                "New realm health applies immediately");
        helper.m_246336_(profile.m_128451_("MaxQi") == level.maxQi()
                && profile.m_128451_("Qi") == level.maxQi(),
                "New realm Qi applies immediately");
        helper.m_246336_(mob.m_21133_(Attributes.f_22284_) == level.armor(),
                "New realm armor applies immediately");
        helper.m_246336_(mob.m_21133_(Attributes.f_22281_) > 4.0D,
                "Melee strength grows");
        // Age must move by the difference between the two realms' maxAge. For example, Age 40 with
        // maxAge 100 before and 200 after must become 140.
        helper.m_246336_(profile.m_128451_("Age")
                == age + level.maxAge() - CultivationLevels.getLevelDef(LATE).maxAge(),
                "Breakthrough extends remaining lifespan");
        helper.m_246336_(uuid.equals(mob.m_20148_()) && name.equals(profile.m_128461_("Name")),
                "NPC identity survives promotion");
        helper.m_246336_(inventoryBefore.m_128423_("Inventory").equals(profile.m_128423_("Inventory")),
                "Promotion preserves inventory");
        helper.m_246336_("retained".equals(profile.m_128469_("Relationships")
                .m_128461_("test-bond")),
                "Promotion preserves relationships");
        mob.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void damageInterruptsAndLuckControlsFailure(GameTestHelper helper) {
        long goal = CultivationLevels.getTotalQiNeeded(EARLY);
        LianqiCultivatorEntity mob = lianqi(helper, EARLY, goal);
        // One tick opens the channel, and the 1.0 damage right after must drop the state to 0 at
        // once, not on a later tick.
        train(mob, 1);
        mob.m_6469_(mob.m_269291_().m_269264_(), 1.0F);
        helper.m_246336_(mob.npcCultivationState() == 0,
                "Damage immediately interrupts the synced breakthrough pose");
        // 220 further ticks outlast a channel, so a promotion here would mean the interrupted
        // attempt still resolved.
        train(mob, 220);
        helper.m_246336_(EARLY.equals(mob.npcRealm()),
                "Interrupted attempt cannot promote later");
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        helper.m_246336_(profile.m_128454_("CultivationProgress") == goal,
                "Interruption retains earned progress");

        LianqiCultivatorEntity doomed = lianqi(helper, EARLY, goal);
        // Luck 0 on this second cultivator makes the roll fail. The 201 ticks cover the opening
        // tick plus the 200-tick channel.
        LuckSystem.data(doomed).m_128405_("Luck", 0);
        train(doomed, 201);
        CompoundTag failed = NpcProfile.cultivationProfile(doomed);
        helper.m_246336_(EARLY.equals(doomed.npcRealm()),
                "Zero Luck fails the actual breakthrough roll");
        // The expected value uses integer division. A goal of 105 gives 945 / 10 = 94, so the
        // check expects 94, not 94.5.
        helper.m_246336_(failed.m_128454_("CultivationProgress") == goal * 9L / 10L,
                "Failure loses 10% of the threshold");
        // RestTicks is read right after the failure, so it must still hold the full 2400-tick
        // wait.
        helper.m_246336_(failed.m_128469_("AutonomousCultivation")
                .m_128451_("RestTicks") == 2400,
                "Failed attempts wait before retrying");
        helper.m_246336_(failed.m_128469_("AutonomousCultivation")
                .m_128451_("Attempts") == 1
                && "failed".equals(failed.m_128469_("AutonomousCultivation")
                .m_128461_("LastOutcome")),
                "Diagnostics record the actual failed attempt");
        mob.m_146870_();
        doomed.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks that a method's limitLevel stops promotion, that method choice prefers one allowing
     * progress, and that a channel saved midway resumes with its remaining ticks.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void methodLimitsAndSavedChannelsAreRespected(GameTestHelper helper) {
        // cap is clear_heart's limit realm. Starting there at full progress means only the method
        // stands between the mob and promotion.
        String cap = CultivationMethods.get("clear_heart").limitLevel();
        LianqiCultivatorEntity mob = lianqi(helper, cap,
                CultivationLevels.getTotalQiNeeded(cap));
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        methods(profile, "clear_heart");
        train(mob, 220);
        helper.m_246336_(cap.equals(mob.npcRealm())
                && "method_limit".equals(NpcCultivation.blocker(mob)),
                "A capped method cannot bypass its realm limit");

        // Adding blood_demon_jindan keeps clear_heart first, so Method still names clear_heart
        // until tickCultivation picks otherwise.
        methods(profile, "clear_heart", "blood_demon_jindan");
        mob.f_19797_ = 240;
        NpcProfile.tickCultivation(mob, mob.npcArchetype());
        helper.m_246336_("blood_demon_jindan".equals(profile.m_128461_("Method")),
                "An available method that allows progress is preferred over a capped stronger method");
        train(mob, 51);
        // Ticks holds what is left of the channel after the 51 ticks. It must be positive so the
        // save below happens mid-channel.
        int remaining = profile.m_128469_("AutonomousCultivation").m_128451_("Ticks");
        helper.m_246336_(mob.npcCultivationState() == 2 && remaining > 0,
                "New method unlocks an attempt");
        CompoundTag saved = new CompoundTag();
        // Saving and loading into a new entity must carry the channel's remaining Ticks unchanged.
        NpcProfile.save(mob, saved);
        LianqiCultivatorEntity loaded = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(helper.m_177100_());
        NpcProfile.load(loaded, saved);
        NpcProfile.ensure(loaded, loaded.npcArchetype());
        loaded.m_6853_(true);
        // Luck is set to 100 on the loaded entity before its channel finishes, matching what
        // prepare gave the original.
        LuckSystem.data(loaded).m_128405_("Luck", 100);
        CompoundTag loadedTraining = NpcProfile.cultivationProfile(loaded)
                .m_128469_("AutonomousCultivation");
        helper.m_246336_(loadedTraining.m_128451_("Ticks") == remaining && cap.equals(loaded.npcRealm()),
                "Loading does not grant offline progress or finish a channel");
        // Running exactly the remaining ticks must finish the channel, proving no ticks were added
        // or lost across the save.
        train(loaded, remaining);
        helper.m_246336_(CultivationLevels.getNextStage(cap).equals(loaded.npcRealm()),
                "Saved channel completes only after its remaining loaded ticks");

        // Loading the promoted entity's save back into the original shows that the new realm is
        // part of what save writes.
        CompoundTag after = new CompoundTag();
        NpcProfile.save(loaded, after);
        NpcProfile.load(mob, after);
        helper.m_246336_(mob.npcRealm().equals(loaded.npcRealm()),
                "Completed realm promotion is persisted");
        JindanCultivatorEntity high = ModEntities.JINDAN_CULTIVATOR.get().m_20615_(helper.m_177100_());
        // Repeats the promotion check at a higher stage: a Jindan cultivator at full progress in
        // this realm must promote within 201 ticks as the same entity.
        String jindanLate = "金丹后期";
        prepare(helper, high, jindanLate, CultivationLevels.getTotalQiNeeded(jindanLate));
        train(high, 201);
        helper.m_246336_(CultivationLevels.getNextStage(jindanLate).equals(high.npcRealm()),
                "Jindan NPCs can reach Nascent Soul using the same entity");
        mob.m_146870_();
        loaded.m_146870_();
        high.m_146870_();
        helper.m_177412_();
    }
}
