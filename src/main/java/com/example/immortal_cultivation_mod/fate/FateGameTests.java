/*
 * Game tests for the mod's fate mechanics: purity of dropped materials, debug diagnostics, Luck
 * theft and avoidance techniques, Luck-based death rescue, fortune artifacts in Curios slots, and
 * expiring temporary Luck. Each test builds its own fake players or spawned entities, sets Luck,
 * Qi or saved tags directly to reach an exact starting state, and calls the mod's static systems
 * or posts Forge events. It then checks the exact numbers that come out. Player setup goes through
 * the two private factories, and every test removes the entities it made before its final helper
 * call.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.example.immortal_cultivation_mod.forgecompat.BlockDropsEvent;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.FortuneArtifactItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FateGameTests {

    /** Block drops themselves must not reveal material purity. */
    @GameTest(m_177046_ = "fate_test")
    public static void harvestedPlantsAndOreMaterialsRemainUnidentified(GameTestHelper helper) {
        // The third material is looked up by registry id rather than through a holder, so a
        // missing registration would surface when the purity check on it fails.
        List<Item> materials = List.of(
                ModBlocks.QINGLING_GRASS.get().m_5456_(),
                ModBlocks.YUNWEN_SILVER_CRYSTAL.get().m_5456_(),
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod:spirit_storage_crystal"))
        );
        ArrayList<ItemEntity> drops = new ArrayList<>();
        for (Item material : materials) {
            ItemStack stack = new ItemStack(material);
            // Guards the test's premise: if a material stopped bearing purity, the later "no
            // purity assigned" check would pass without testing anything.
            helper.m_246336_(ForgingSystem.isPurityMaterial(stack),
                    "Test drop is a purity-bearing plant or mineral");
            drops.add(new ItemEntity(helper.m_177100_(), 0.0, 0.0, 0.0, stack));
        }
        // Posting on the Forge bus runs every registered drop listener, not just one mod method.
        // The null arguments and the final stack stand for the absent breaker and tool. The spirit
        // ore state is only context for the listeners.
        MinecraftForge.EVENT_BUS.post(new BlockDropsEvent(helper.m_177100_(),
                helper.m_177449_(new BlockPos(2, 2, 2)),
                com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.SPIRIT_ORE.get().m_49966_(),
                null,
                drops,
                null,
                ItemStack.f_41583_));
        // Checks the stacks held by the drop entities after the event, so a listener that swapped
        // or edited them in place would be caught.
        for (ItemEntity drop : drops) {
            helper.m_246336_(!ForgingSystem.hasDeterminedPurity(drop.m_32055_()),
                    "Block-drop pipeline must not assign material purity");
        }
        helper.m_177412_();
    }

    /**
     * Fresh mob materials must not expose purity, but the killer's luck must
     * still affect the later identification, exactly once.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void mobDropLuckWaitsForIdentificationAndAppliesOnce(GameTestHelper helper) {
        // A non-operator debug player is enough here; only its Luck and random source matter.
        ServerPlayer player = debugPlayer(helper, false);
        // Adding the difference to the current value sets Luck to exactly 100, whatever the
        // starting Luck was.
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        ItemStack stack = new ItemStack(ModItems.HUO_XI_BLOOD.get());
        ItemEntity drop = new ItemEntity(helper.m_177100_(), 0.0, 0.0, 0.0, stack);
        Zombie entity = new Zombie(EntityType.f_20501_, helper.m_177100_());
        LivingDropsEvent event = new LivingDropsEvent(entity,
                entity.m_269291_().m_269075_(player), List.of(drop), 0, true);
        // Seeding the killer's random source lets the test show later that handling the drop drew
        // nothing from it.
        player.m_217043_().m_188584_(12345L);

        // Two calls with the same event check that repeated handling neither reveals purity nor
        // stacks the deferred Luck bonus.
        FateCrafting.drops(event);
        FateCrafting.drops(event);
        helper.m_246336_(!ForgingSystem.hasDeterminedPurity(stack),
                "Fresh mob material drops remain unknown even with luck");
        // The player's next int must equal the first int of a fresh source seeded with 12345. Any
        // draw during drop handling would shift the sequence and break the equality.
        helper.m_246336_(player.m_217043_().m_188502_()
                        == RandomSource.m_216335_(12345L).m_188502_(),
                "Dropping unidentified material consumes no purity roll");
        ForgingSystem.ensurePurity(stack, 123);
        // Worked value for seed 123: 1 + floorMod(3830, 100) = 1 + 30 = 31. Adding the +5 saved
        // from the killer's Luck gives 36, which the clamp to 1..100 leaves unchanged.
        int base = 1 + Math.floorMod(3830, 100);
        int expected = GameApi.clamp(base + 5, 1, 100);
        helper.m_246336_(ForgingSystem.purity(stack) == expected,
                "Saved killer luck modifies purity at identification exactly once");
        // A second identification with a different seed must not re-roll: purity stays 36, and the
        // pending tag is gone. A third drops call must also not restore the tag.
        ForgingSystem.ensurePurity(stack, 456);
        FateCrafting.drops(event);
        helper.m_246336_(ForgingSystem.purity(stack) == expected
                        && !FateCrafting.tags(stack).m_128441_("immortal_cultivation_mod.pending_purity_luck"),
                "Known purity remains stable; deferred bonus consumed");
        player.m_146870_();
        entity.m_146870_();
        helper.m_177412_();
    }

    /**
     * Builds a fake player placed at the centre of relative block (4, 2, 3). The operator flag
     * controls the override below.
     */
    private static ServerPlayer debugPlayer(GameTestHelper helper, boolean operator) {
        ServerPlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "debug-eye-test")) {
            @Override
            public boolean m_20310_(int level) {
                // Grants only permission levels up to 2, and only for operator players. This is
                // the gate the debug eye checks.
                return operator && level <= 2;
            }
        };
        BlockPos pos = helper.m_177449_(new BlockPos(4, 2, 3));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return player;
    }

    /** Debug snapshots must not mutate state or consume randomness, and survive packet encoding. */
    @GameTest(m_177046_ = "fate_test")
    public static void diagnosticsPreserveStateAndRandomness(GameTestHelper helper) {
        ServerPlayer player = debugPlayer(helper, true);
        // Sets Luck to exactly 100, so the roll below uses the high-Luck chance.
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        player.getPersistentData().m_128379_("ImmortalCultivationDebugEyeEnabled", true);
        // Snapshot of the saved tags taken before diagnostics run, compared by equality
        // afterwards.
        CompoundTag beforeTags = player.getPersistentData().m_6426_();
        ModAttachments.CultivationData beforeData = ModAttachments.getData(player);
        // Two sources with the same seed 8492; matching next doubles afterwards prove the snapshot
        // made no draw.
        player.m_217043_().m_188584_(8492L);
        RandomSource expected = RandomSource.m_216335_(8492L);

        DebugEyePayloads.Snapshot snapshot = DebugEyeDiagnostics.snapshot(player);
        helper.m_246336_(beforeTags.equals(player.getPersistentData()), "Snapshot does not mutate saved state");
        helper.m_246336_(beforeData.equals(ModAttachments.getData(player)), "Snapshot does not alter cultivation stats");
        helper.m_246336_(player.m_217043_().m_188500_() == expected.m_188500_(),
                "Snapshot consumes no random draw");

        // The roll is given the chance at Luck 50, the chance at Luck 100, and the draw 0.14. The
        // check expects success, as the player's Luck is 100; the message records that the lower
        // chance alone would fail for this draw.
        helper.m_246336_(DebugEyeDiagnostics.roll(player, "opportunity", LuckRules.opportunityChance(50),
                        LuckRules.opportunityChance(100), 0.14),
                "Same draw succeeds only with Luck");
        DebugEyePayloads.Snapshot logged = DebugEyeDiagnostics.snapshot(player);
        // One roll adds exactly two event rows to the log, the roll itself and its aggregate
        // counter.
        helper.m_246336_(logged.events().size() == snapshot.events().size() + 2,
                "Actual roll and aggregate counters are visible");

        // 100 notes overflow the history. The snapshot still holds 66 rows: the latest 64 events
        // plus the counter and hint rows.
        for (int i = 0; i < 100; i++) {
            DebugEyeDiagnostics.note(player, "action", "test", i);
        }
        helper.m_246336_(DebugEyeDiagnostics.snapshot(player).events().size() == 66,
                "Only latest 64 events plus counter and hint retained");
        // An unpooled buffer is released in the finally block so a failed check does not leave it
        // allocated.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            DebugEyePayloads.Snapshot.STREAM_CODEC.encode(buffer, logged);
            DebugEyePayloads.Snapshot decoded = DebugEyePayloads.Snapshot.STREAM_CODEC.decode(buffer);
            helper.m_246336_(decoded.tick() == logged.tick(), "Server timestamp survives packet encoding");
            // Compares Luck rows one by one first, so a failure names the exact row and both
            // strings before the whole-list check.
            for (int i = 0; i < logged.luck().size(); i++) {
                helper.m_246336_(logged.luck().get(i).getString().equals(decoded.luck().get(i).getString()),
                        "Luck row " + i + ": expected [" + logged.luck().get(i).getString()
                                + "] received [" + decoded.luck().get(i).getString() + "]");
            }
            // Components are compared by their rendered strings rather than by object equality, so
            // the check covers the visible text after the round trip.
            helper.m_246336_(decoded.luck().stream().map(Component::getString).toList()
                            .equals(logged.luck().stream().map(Component::getString).toList()),
                    "Luck page survives packet encoding");
            helper.m_246336_(decoded.events().stream().map(Component::getString).toList()
                            .equals(logged.events().stream().map(Component::getString).toList()),
                    "Roll history survives packet encoding");
        } finally {
            buffer.release();
        }
        player.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void diagnosticsRequirePermissionAndEye(GameTestHelper helper) {
        // The persistent flag alone must not enable diagnostics; the permission override in
        // debugPlayer returns false for this player.
        ServerPlayer unauthorized = debugPlayer(helper, false);
        unauthorized.getPersistentData().m_128379_("ImmortalCultivationDebugEyeEnabled", true);
        helper.m_246336_(!ModPayloads.isDebugEyeEnabled(unauthorized), "Client cannot bypass operator gate");
        DebugEyeDiagnostics.note(unauthorized, "action", "denied", "must not record");
        // A single row remains, so the denied note added nothing.
        helper.m_246336_(DebugEyeDiagnostics.snapshot(unauthorized).events().size() == 1,
                "Unauthorized debug flag collects nothing");

        ServerPlayer operator = debugPlayer(helper, true);
        // This operator never had the eye flag set, so the roll must not be logged and the
        // snapshot again holds one row.
        DebugEyeDiagnostics.roll(operator, "loot", 0.05, 0.08, 0.06);
        helper.m_246336_(DebugEyeDiagnostics.snapshot(operator).events().size() == 1,
                "Disabled eye collects nothing");

        // In creative mode the exploration gate must return a translatable reason whose key ends
        // in "gate.creative".
        operator.m_143403_(GameType.CREATIVE);
        TranslatableContents reason = (TranslatableContents) DebugEyeDiagnostics
                .explorationGate(operator).m_214077_();
        helper.m_246336_(reason.m_237508_().endsWith("gate.creative"),
                "Creative mode explicitly explains blocked exploration");
        operator.m_143403_(GameType.SURVIVAL);
        // Stores the player's current block position, packed to a long, as the last exploration
        // point. Standing still then trips the movement gate instead.
        LuckSystem.data(operator).m_128356_("LastExplore", operator.m_20183_().m_121878_());
        reason = (TranslatableContents) DebugEyeDiagnostics
                .explorationGate(operator).m_214077_();
        helper.m_246336_(reason.m_237508_().endsWith("gate.movement"),
                "Stationary players see the movement gate");
        unauthorized.m_146870_();
        operator.m_146870_();
        helper.m_177412_();
    }

    /**
     * Builds a fake player at relative (4, 2, 3) with zero rotation. It has the fixed cultivation
     * level string, 5000 Qi, and Luck set to exactly the given fortune. The Qi checks in the
     * technique tests start from this 5000.
     */
    private static ServerPlayer player(GameTestHelper helper, int fortune) {
        ServerPlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "fortune-test"));
        BlockPos pos = helper.m_177449_(new BlockPos(4, 2, 3));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("金丹后期").withQi(5000));
        LuckSystem.change(player, fortune - LuckSystem.luck(player));
        return player;
    }

    @GameTest(m_177046_ = "fate_test")
    public static void dataAndRecipes(GameTestHelper helper) {
        // Luck is clamped into 0..100 when set: 120 becomes 100 and -1 becomes 0.
        helper.m_246336_(ModAttachments.CultivationData.createDefault().withLuck(120).luck() == 100,
                "Luck upper bound");
        helper.m_246336_(ModAttachments.CultivationData.createDefault().withLuck(-1).luck() == 0,
                "Luck lower bound");
        helper.m_246336_(ForgingSystem.recipeById("tribulation_doll").ingredientSlotCount() == 15,
                "Doll fits the bronze forge");
        helper.m_246336_(ForgingSystem.recipeById("purified_tribulation_doll").ingredientSlotCount() == 15,
                "Purified doll fits the bronze forge");
        helper.m_246336_(FateLootCondition.TYPE.get() != null,
                "Rare loot condition registered");
        // Each artifact must be made only by its "_yujian" forge slip. The recipe must give the
        // artifact directly from 15 ingredient slots and 64 spirit stones, and accept zhen_fire
        // only. The crafting-table recipe lookup by the artifact's id must come back empty.
        for (String artifact : List.of("fortune_mirror", "precise_fortune_mirror",
                "fortune_guard_coin", "fortune_lamp")) {
            ResourceLocation output = new ResourceLocation("immortal_cultivation_mod", artifact);
            Item yujian = BuiltInRegistries.f_257033_.m_7745_(
                    new ResourceLocation("immortal_cultivation_mod", artifact + "_yujian"));
            ForgingSystem.ForgingRecipe forgedRecipe = ForgingSystem.recipe(new ItemStack(yujian));
            helper.m_246336_(forgedRecipe != null && forgedRecipe.directOutput()
                            && forgedRecipe.ingredientSlotCount() == 15,
                    "Expensive forge slip: " + artifact);
            // Checked after the null test above; a missing recipe fails the earlier check first.
            helper.m_246336_(ForgingSystem.resultItem(forgedRecipe).m_5456_()
                            == BuiltInRegistries.f_257033_.m_7745_(output),
                    "Correct artifact output");
            helper.m_246336_(forgedRecipe.spiritStoneCount() == 64
                            && !ForgingSystem.canUseFire(forgedRecipe, "normal_fire")
                            && !ForgingSystem.canUseFire(forgedRecipe, "ling_fire")
                            && ForgingSystem.canUseFire(forgedRecipe, "zhen_fire"),
                    "Spirit stones and a flame reaching the artifact's target heat are required");
            helper.m_246336_(helper.m_177100_().m_7465_()
                            .m_44043_(output).isEmpty(),
                    "No crafting-table artifact recipe");
        }
        // The qi alchemy formula ids for all three ranks must have no crafting-table recipe.
        for (String rank : List.of("low", "middle", "high")) {
            ResourceLocation recipeId = new ResourceLocation(
                    "immortal_cultivation_mod", rank + "_qi_alchemy_formula");
            helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(recipeId).isEmpty(),
                    "Pill formulas cannot be crafted");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void theftConservesFortune(GameTestHelper helper) {
        // Caster has Luck 54 and Qi 5000. The target cultivator sits at relative (4, 2, 7), four
        // blocks along z from the caster.
        ServerPlayer caster = player(helper, 54);
        ZhujiCultivatorEntity target = helper.m_177176_(ModEntities.ZHUJI_CULTIVATOR.get(),
                new BlockPos(4, 2, 7));
        // The cultivator's AI is disabled so it stays in place during the channel.
        target.m_21557_(true);
        LuckSystem.change(target, 82 - LuckSystem.luck(target));

        helper.m_246336_(FateTechniques.start(caster, "jietian_duoyun_shu"), "Valid theft begins");
        // Starting the technique reserves 900 Qi up front: 5000 - 900 = 4100.
        helper.m_246336_(ModAttachments.getData(caster).qi() == 4100, "900 Qi reserved");
        FateTechniques.tick(caster);
        helper.m_246336_(LuckSystem.luck(target) == 82, "No transfer before channel completes");
        // Backdates the channel start 120 ticks before the current game time, so the next tick
        // finds the channel complete without waiting in real time.
        LuckSystem.data(caster).m_128469_("Channel").m_128356_("Start", helper.m_177100_().m_46467_() - 120L);
        FateTechniques.tick(caster);
        // Worked transfer: the target goes 82 - 11 = 71 and the caster 54 + 11 = 65, so Luck is
        // moved, not created.
        helper.m_246336_(LuckSystem.luck(target) == 71 && LuckSystem.luck(caster) == 65,
                "Exact 11-point transfer");
        // A second 900 is charged on completion: 4100 - 900 = 3200, or 1800 in total.
        helper.m_246336_(ModAttachments.getData(caster).qi() == 3200, "Exactly 1800 Qi paid");
        helper.m_246336_(LuckSystem.karma(caster) == 58, "Base Karma plus favored-target price");
        helper.m_246336_(LuckSystem.scarred(target), "Victim is protected by a seven-day scar");
        // A cooldown set on success blocks an immediate second start.
        helper.m_246336_(!FateTechniques.start(caster, "jietian_duoyun_shu"), "Cannot bypass cooldown");
        caster.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void interruptedTheft(GameTestHelper helper) {
        ServerPlayer caster = player(helper, 54);
        ZhujiCultivatorEntity target = helper.m_177176_(ModEntities.ZHUJI_CULTIVATOR.get(),
                new BlockPos(4, 2, 7));
        target.m_21557_(true);
        LuckSystem.change(target, 82 - LuckSystem.luck(target));
        helper.m_246336_(FateTechniques.start(caster, "jietian_duoyun_shu"), "Channel begins");
        // Moving the target 20 blocks along z during the channel makes the next tick abort the
        // theft.
        target.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_() + 20.0);
        FateTechniques.tick(caster);
        helper.m_246336_(LuckSystem.luck(target) == 82 && LuckSystem.luck(caster) == 54,
                "Interrupted theft changes no Luck");
        // The reserved 900 Qi is not refunded on interruption, so Qi stays at 4100.
        helper.m_246336_(ModAttachments.getData(caster).qi() == 4100, "Interruption costs 900 Qi");
        helper.m_246336_(LuckSystem.karma(caster) == 0 && !LuckSystem.scarred(target),
                "No Karma or scar on failure");
        // The failure cooldown is stored as an absolute game time: now + 1200 ticks, which is 60
        // seconds at 20 ticks per second.
        helper.m_246336_(LuckSystem.data(caster).m_128454_("Cooldown_jietian_duoyun_shu")
                        == helper.m_177100_().m_46467_() + 1200L,
                "Failure cooldown is 60 seconds");
        caster.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void avoidanceCostsQiOnly(GameTestHelper helper) {
        ServerPlayer caster = player(helper, 50);
        helper.m_246336_(FateTechniques.start(caster, "bijie_shu"), "Avoidance begins");
        // Avoidance charges its whole 500 Qi at start: 5000 - 500 = 4500.
        helper.m_246336_(ModAttachments.getData(caster).qi() == 4500, "500 Qi paid");
        FateTechniques.tick(caster);
        helper.m_246336_(LuckSystem.data(caster).m_128454_("AvoidUntil") == 0L,
                "No protection before channel completes");
        // Backdating the start by 30 ticks completes the channel on the next tick.
        LuckSystem.data(caster).m_128469_("Channel").m_128356_("Start", helper.m_177100_().m_46467_() - 30L);
        FateTechniques.tick(caster);
        // Protection is stored as an end time of now + 2400 ticks, which is 120 seconds.
        helper.m_246336_(LuckSystem.data(caster).m_128454_("AvoidUntil")
                        == helper.m_177100_().m_46467_() + 2400L,
                "Protection lasts 120 seconds");
        helper.m_246336_(LuckSystem.luck(caster) == 50 && LuckSystem.karma(caster) == 0,
                "No Luck or Karma payment");
        helper.m_246336_(!FateTechniques.start(caster, "bijie_shu"), "Cooldown prevents recasting");
        caster.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void rescueRequiresOnlyStrictLuckAdvantage(GameTestHelper helper) {
        ZhujiCultivatorEntity victim = helper.m_177176_(ModEntities.ZHUJI_CULTIVATOR.get(),
                new BlockPos(8, 2, 8));
        ZhujiCultivatorEntity attacker = helper.m_177176_(ModEntities.ZHUJI_CULTIVATOR.get(),
                new BlockPos(8, 2, 10));
        victim.m_21557_(true);
        attacker.m_21557_(true);
        // Both sides start at Luck 50. The rescue handler compares Luck strictly, so equal values
        // must leave the death event alone.
        LuckSystem.change(attacker, 50 - LuckSystem.luck(attacker));
        LuckSystem.change(victim, 50 - LuckSystem.luck(victim));
        LivingDeathEvent rejected = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269333_(attacker));
        LuckSystem.miracle(rejected);
        helper.m_246336_(!rejected.isCanceled() && LuckSystem.luck(victim) == 50,
                "Equal Luck cannot rescue");

        // Raising the victim to 51 gives a one-point lead, which must always cancel the death.
        LuckSystem.change(victim, 1);
        LivingDeathEvent rescued = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269333_(attacker));
        LuckSystem.miracle(rescued);
        helper.m_246336_(rescued.isCanceled(), "One-point advantage guarantees rescue");
        // Worked range: 51 minus a 10..15 fee leaves 36..41.
        helper.m_246336_(LuckSystem.luck(victim) >= 36 && LuckSystem.luck(victim) <= 41,
                "Rescue consumes 10–15 Luck");
        helper.m_246336_(Math.abs(victim.m_21223_() / victim.m_21233_() - 0.125F) < 0.001F,
                "Rescue restores 12.5 percent health");
        // The victim now has at most 41 Luck against the attacker's 50, so a new lethal hit is not
        // rescued.
        LivingDeathEvent spentAdvantage = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269333_(attacker));
        LuckSystem.miracle(spentAdvantage);
        helper.m_246336_(!spentAdvantage.isCanceled(),
                "Later attacks compare current Luck after payment");
        // Sets the attacker to 0 and the victim to 1, and adds a rescue cooldown 2400 ticks ahead.
        // The rescue must still happen, drop Luck to 0 instead of below, and clear the saved
        // cooldown.
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        LuckSystem.change(victim, 1 - LuckSystem.luck(victim));
        LuckSystem.data(victim).m_128356_("RescueUntil", helper.m_177100_().m_46467_() + 2400L);
        LivingDeathEvent lowLuck = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269333_(attacker));
        LuckSystem.miracle(lowLuck);
        helper.m_246336_(lowLuck.isCanceled() && LuckSystem.luck(victim) == 0,
                "Luck 1 beats Luck 0 despite old saved cooldown and insufficient Luck for the full fee");
        helper.m_246336_(!LuckSystem.data(victim).m_128441_("RescueUntil"),
                "Old cooldown is cleared on rescue");
        victim.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void rescueRepeatsWithoutLandingOrCooldown(GameTestHelper helper) {
        // A plain zombie is the victim here, so the rescue path is checked for a mob without the
        // mod's own entity class.
        Zombie victim = helper.m_177176_(EntityType.f_20501_, new BlockPos(8, 2, 8));
        ZhujiCultivatorEntity attacker = helper.m_177176_(ModEntities.ZHUJI_CULTIVATOR.get(),
                new BlockPos(8, 2, 10));
        victim.m_21557_(true);
        attacker.m_21557_(true);
        // Lifts the victim 16 blocks above the level's m_151558_ value. The assertion below
        // confirms that safeEscape then finds no landing spot.
        victim.m_6034_(victim.m_20185_(), helper.m_177100_().m_151558_() + 16, victim.m_20189_());
        Vec3 origin = victim.m_20182_();
        // Victim Luck 100 and attacker 0. Three rescues cost at most 45, so the victim stays ahead
        // for every loop pass.
        LuckSystem.change(victim, 100 - LuckSystem.luck(victim));
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        helper.m_246336_(LuckSystem.safeEscape(victim, attacker.m_20182_()) == null,
                "Test arena has no safe landing near the victim");

        for (int i = 0; i < 3; i++) {
            int before = LuckSystem.luck(victim);
            // Health is set to zero before each event so every rescue must restore health from
            // nothing.
            victim.m_21153_(0.0F);
            LivingDeathEvent death = new LivingDeathEvent(victim,
                    helper.m_177100_().m_269111_().m_269333_(attacker));
            LuckSystem.miracle(death);
            helper.m_246336_(death.isCanceled() && victim.m_6084_(),
                    "Every lethal hit is rescued while Luck remains higher");
            // With no safe landing the victim is healed where it stands: its position must equal
            // the starting position exactly.
            helper.m_246336_(victim.m_20182_().equals(origin),
                    "Missing landing restores health without unsafe teleportation");
            helper.m_246336_(before - LuckSystem.luck(victim) >= 10
                            && before - LuckSystem.luck(victim) <= 15,
                    "Each rescue pays its own cost");
            helper.m_246336_(Math.abs(victim.m_21223_() / victim.m_21233_() - 0.125F) < 0.001F,
                    "Repeated rescue restores health");
        }
        int before = LuckSystem.luck(victim);
        LivingDeathEvent protectedElsewhere = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269333_(attacker));
        // An event already cancelled by another handler must leave Luck unchanged, so the rescue
        // is not paid for twice.
        protectedElsewhere.setCanceled(true);
        LuckSystem.miracle(protectedElsewhere);
        helper.m_246336_(before == LuckSystem.luck(victim),
                "Earlier protection does not also consume Luck");
        victim.m_146870_();
        attacker.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void ordinaryMobProjectilesRescueButEnvironmentalDeathsDoNot(GameTestHelper helper) {
        ServerPlayer victim = player(helper, 100);
        Skeleton attacker = helper.m_177176_(EntityType.f_20524_, new BlockPos(8, 2, 10));
        attacker.m_21557_(true);
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        // The arrow's owner is the skeleton, so the damage source carries the arrow as direct
        // cause and the skeleton as attacker.
        Arrow arrow = EntityType.f_20548_.m_20615_(helper.m_177100_());
        arrow.m_5602_(attacker);
        victim.m_21153_(0.0F);
        LivingDeathEvent event = new LivingDeathEvent(victim,
                helper.m_177100_().m_269111_().m_269418_(arrow, attacker));
        // Posting on the Forge bus, rather than calling miracle directly, checks that the rescue
        // handler is registered.
        MinecraftForge.EVENT_BUS.post(event);
        helper.m_246336_(event.isCanceled() && victim.m_6084_(),
                "Registered rescue handler uses an ordinary mob projectile's owner");

        // Four damage sources built with no attacking entity. None may cancel the death or change
        // Luck, even with the victim at Luck 100 against an attacker at 0.
        for (DamageSource environmental : List.of(
                helper.m_177100_().m_269111_().m_269341_(),
                helper.m_177100_().m_269111_().m_268989_(),
                helper.m_177100_().m_269111_().m_269233_(),
                helper.m_177100_().m_269111_().m_287172_())) {
            int before = LuckSystem.luck(victim);
            LivingDeathEvent death = new LivingDeathEvent(victim, environmental);
            LuckSystem.miracle(death);
            helper.m_246336_(!death.isCanceled() && before == LuckSystem.luck(victim),
                    "Environmental/admin deaths do not trigger combat rescue");
        }
        victim.m_146870_();
        attacker.m_146870_();
        arrow.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void mirrorsCannotEquipAndLegacyStacksAreReturned(GameTestHelper helper) {
        ServerPlayer player = player(helper, 50);
        // Fails the test at once if the player has no Curios inventory.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
        ICurioStacksHandler charm = curios.getCurios().get("charm");
        helper.m_246336_(charm != null && charm.getStacks().getSlots() >= 1, "Player has a charm slot");
        // Context for charm slot 0 of this player, reused for the equip checks and the curio
        // ticks.
        SlotContext context = new SlotContext("charm", player, 0, false, true);
        TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation("curios", "charm"));
        for (Item mirrorItem : List.of(ModItems.FORTUNE_MIRROR.get(), ModItems.PRECISE_FORTUNE_MIRROR.get())) {
            ItemStack mirror = new ItemStack(mirrorItem);
            // A custom name marks the stack so the component-aware comparison below can tell
            // whether the returned mirror kept its data.
            StackData.set(mirror, DataComponents.CUSTOM_NAME, Component.m_237113_("Saved mirror"));
            FortuneArtifactItem behavior = (FortuneArtifactItem) mirrorItem;
            helper.m_246336_(!mirror.m_204117_(tag) && !behavior.canEquip(context, mirror),
                    "Mirrors are excluded by both charm tags and equipment validation");
            // Clearing the inventory first makes the later count show only mirrors returned by the
            // tick.
            player.m_150109_().m_6211_();
            // A copy is placed in the slot as a saved legacy stack, bypassing the equip check.
            charm.getStacks().setStackInSlot(0, mirror.m_41777_());
            // Two ticks check that removal happens once and the second tick does not hand back
            // another copy.
            behavior.curioTick(context, mirror);
            behavior.curioTick(context, mirror);
            helper.m_246336_(charm.getStacks().getStackInSlot(0).m_41619_(),
                    "Legacy mirror is removed from equipment");
            // Sums counts of inventory stacks matching the original under m_150942_, which
            // compares the stacks' data as well as their item, so a stripped name would not count.
            int returned = player.m_150109_().f_35974_.stream()
                    .filter(stack -> ItemStack.m_150942_(stack, mirror))
                    .mapToInt(ItemStack::m_41613_)
                    .sum();
            helper.m_246336_(returned == 1,
                    "Exactly one mirror returns with its saved components; repeated ticks do not duplicate it");
        }
        // The coin is the contrast case: it keeps the charm tag and passes canEquip.
        ItemStack coin = new ItemStack(ModItems.FORTUNE_GUARD_COIN.get());
        helper.m_246336_(coin.m_204117_(tag)
                        && ((FortuneArtifactItem) coin.m_41720_()).canEquip(context, coin),
                "The fortune guard coin remains equippable");
        player.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void temporaryLuckExpires(GameTestHelper helper) {
        ServerPlayer player = player(helper, 60);
        // A ward with Bonus 10 and Expires 0 has an end time before the current game time.
        CompoundTag ward = new CompoundTag();
        ward.m_128405_("Bonus", 10);
        ward.m_128356_("Expires", 0L);
        ListTag wards = new ListTag();
        wards.add(ward);
        // Wards are read from this persistent-data key as a list of compounds.
        player.getPersistentData().m_128365_("immortal_cultivation_mod:five_mountains_luck", wards);
        UtilityTalismanItem.tickPlayer(player);
        // Worked value: fortune 60 minus the expired 10 bonus minus a 5-point penalty gives 45.
        helper.m_246336_(LuckSystem.luck(player) == 45, "Ten temporary points end and five-point penalty remains");
        // A second tick must not subtract the bonus or penalty again, so Luck stays 45.
        UtilityTalismanItem.tickPlayer(player);
        helper.m_246336_(LuckSystem.luck(player) == 45, "Expiry is applied exactly once");
        player.m_146870_();
        helper.m_177412_();
    }
}
