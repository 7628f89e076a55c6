/*
 * Game tests that drive the mod's higher-tier weapons through real casts, melee hits, forging and
 * item data, then check Qi, stars, health, attributes and saved tags. Each test makes its wielder
 * with the player helper: a fake player at a fixed spot with 1000 personal Qi, a realm string and
 * the spec's weapon in the main hand. Where damage is measured, the target comes from
 * durableTarget, whose health starts at 1000. Casts go through HigherWeaponCombat.cast or item
 * use, and delayed effects are checked in callbacks deferred on the helper, so those checks see
 * the state after projectiles or pulses land. The expected figures follow one pattern: stored Qi
 * adds a twentieth of itself as damage, that sum is scaled by the skill percentage, and a valid
 * cast removes a tenth of the stored Qi only once.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the class-name prefix switched off, every test here uses the structure named by FATE
 * exactly as written.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HigherWeaponGameTests {
    /**
     * Shared structure name; all tests place entities and blocks at fixed relative positions
     * inside it, so they all depend on its layout.
     */
    private static final String FATE = "fate_test";

    @GameTest(m_177046_ = FATE)
    public static void skillScalesForgedDamageAndInjectedQiWithoutChargingInvalidCasts(GameTestHelper helper) {
        // The jian's captured base damage is 12, as the capture test asserts, so the extra 12
        // added below makes 24 forged damage.
        FakePlayer player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        ItemStack stack = player.m_21205_();
        HigherWeaponItem item = (HigherWeaponItem) stack.m_41720_();
        // Prove multiplicative scaling on top of ordinary forged attributes.
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS,
                StackData.get(stack, DataComponents.ATTRIBUTE_MODIFIERS).withModifierAdded(Attributes.f_22281_,
                        AttributeBridge.modifier(HigherWeaponItem.id("skill_test_tempering"), 12.0, AttributeModifier.Operation.ADDITION),
                        EquipmentSlotGroup.MAINHAND));
        // 100 stored Qi gives 100 / 20 = 5 bonus damage, and a valid cast takes a tenth of it,
        // leaving 90.
        QiInfusedWeapon.setQi(stack, 100.0);
        player.m_146926_(-80.0F);
        // Looking upward at empty space is ordinary use, not a thrust.
        HigherWeaponCombat.cast(player, stack, item, false);
        // Both the stack's Qi and the player's 1000 Qi from the player helper must be unchanged,
        // so the rejected thrust has to fail before any payment is made.
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 100.0
                        && ModAttachments.getData(player).qi() == 1000,
                "A thrust without a valid target consumes neither stored nor personal Qi");
        // The cow sits ahead of the player, who stands at z 3.
        var target = durableTarget(helper, new BlockPos(4, 3, 6));
        // The same call that tilted the view upward, now given 8, aims the thrust at the cow
        // ahead.
        player.m_146926_(8.0F);

        HigherWeaponCombat.cast(player, stack, item, false);
        // Worked: (24 + 5) × 1.5 = 43.5 damage, and 1000 − 43.5 = 956.5; the tolerance absorbs
        // float rounding.
        helper.m_246336_(Math.abs(target.m_21223_() - 956.5F) < 0.01,
                "Thrust deals 150% of forged damage (24) plus injected Qi (5), not fixed 18 damage");
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 90.0,
                "Stored Qi pays exactly once for a valid cast");

        // An immediate second cast falls inside the cooldown started by the first one, so Qi must
        // stay at 90.
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 90.0,
                "Cooldown rejection must not consume another Qi charge");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE)
    public static void areaSkillChargesInjectedQiOnlyOnce(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.MOON_CRESCENT_HALBERD);
        ItemStack stack = player.m_21205_();
        QiInfusedWeapon.setQi(stack, 100.0);
        // Two cows on either side of x 4 at the same depth, so one area cast reaches both.
        var first = durableTarget(helper, new BlockPos(3, 3, 5));
        var second = durableTarget(helper, new BlockPos(5, 3, 5));

        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.m_41720_(), false);
        // Both targets must end at the same health, which holds only if the damage is computed
        // once from one capture and not re-read for each target.
        float expected = 972.2105F;
        helper.m_246336_(Math.abs(first.m_21223_() - expected) < 0.01
                        && Math.abs(second.m_21223_() - expected) < 0.01,
                "Every enemy receives the same captured weapon percentage and Qi bonus");
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 90.0,
                "Two targets must not double the stored Qi payment");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 45)
    public static void travellingSkillRetainsInfusionAfterChangingWeapons(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.m_21205_();
        // 1000 stored Qi gives 50 bonus damage and leaves 900 after the tenth is charged; three
        // stars are written into the weapon tag before launch.
        QiInfusedWeapon.setQi(stack, 1000.0);
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.m_128405_("Stars", 3);
        HigherWeaponItem.save(stack, tag);
        var target = durableTarget(helper, new BlockPos(4, 3, 7));
        player.m_146926_(8.0F);

        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.m_41720_(), false);
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 900.0,
                "Travelling attack reserves its Qi charge at launch");
        // The main-hand item is replaced right after launch, so the delayed impact can match the
        // expectation only by using what was captured at launch.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42420_));
        helper.m_177306_(15L, () -> {
            // Worked: (30 + 50) × 1.5 = 120 damage, so 1000 − 120 = 880.
            helper.m_246336_(Math.abs(target.m_21223_() - 880.0F) < 0.01,
                    "Delayed hit retains 150% of the original 30 weapon damage plus 50 damage from 1000 injected Qi");
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == 900.0,
                    "Delayed impact does not consume Qi a second time");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = FATE)
    public static void capturedDamageAndWeaponEffectsCannotChangeMidCast(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        ItemStack stack = player.m_21205_();
        QiInfusedWeapon.setQi(stack, 100.0);
        // Everything after capture (two consumeInjectedQi calls, wiping the attribute modifiers,
        // rewriting Qi to 1000) must leave the captured damage unchanged.
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        attack.consumeInjectedQi();
        attack.consumeInjectedQi();
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        QiInfusedWeapon.setQi(stack, 1000.0);
        // Worked: (12 + 100 / 20) × 1.5 = 25.5, taken from the snapshot, while the live stack now
        // has no modifiers and 1000 Qi.
        helper.m_246336_(Math.abs(attack.damage(150.0F) - 25.5F) < 0.001,
                "An in-flight cast keeps original weapon power");

        DamageSource source = player.m_269291_().m_269075_(player);
        var other = player(helper, HigherWeaponSpec.SOUL_HOOK);
        // Inside withWeapon the snapshot applies only to this player together with this exact
        // source object; the three checks vary the attacker and the source in turn.
        attack.withWeapon(player, source, () -> {
            helper.m_246336_(QiInfusedWeapon.baseAttackDamage(WeaponSkillAttack.sourceWeapon(player, source)) == 12.0,
                    "Hit effects use the cast weapon snapshot rather than a replacement item");
            helper.m_246336_(WeaponSkillAttack.sourceWeapon(other, source) == other.m_21205_(),
                    "Nested damage belonging to another attacker cannot inherit the cast weapon");
            helper.m_246336_(WeaponSkillAttack.sourceWeapon(player,
                            player.m_269291_().m_269075_(player)) == stack,
                    "A separate damage source from a callback cannot inherit the cast weapon either");
            return true;
        });
        // After the scope ends, sourceWeapon falls back to the stack still held in the hand.
        helper.m_246336_(WeaponSkillAttack.sourceWeapon(player, source) == stack,
                "Scoped weapon context restores after damage");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 40)
    public static void npcFuchenSpinAcceptsLivingOwnerAndPaysOnce(GameTestHelper helper) {
        // A non-player wielder, set up with the same two calls durableTarget uses on its cow.
        var npc = helper.m_177176_(EntityType.f_20501_, new BlockPos(4, 3, 3));
        npc.m_21557_(true);
        npc.m_20242_(true);
        ItemStack stack = new ItemStack(ModItems.FUCHEN.get());
        // 70 stored Qi; the tenth charged when the spin starts leaves 63.
        QiInfusedWeapon.setQi(stack, 70.0);
        npc.m_8061_(EquipmentSlot.MAINHAND, stack);

        helper.m_246336_(FuchenItem.startHeavyAttack(npc),
                "Non-player Fuchen owner can start its spin");
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 63.0,
                "NPC spin reserves injected Qi before any hit callbacks");
        // One manual tick moves the spin forward before the deferred check.
        FuchenItem.tick(npc);
        helper.m_177306_(22L, () -> {
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == 63.0,
                    "Later spin pulses do not consume the stored Qi again");
            // The spin state is cleared before the test ends so it does not stay on the mob.
            FuchenItem.clear(npc);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 50)
    public static void silkOwnPulsePreservesBindAndExpiryClearsEndpoint(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SPIRIT_SILK_WHIP);
        ItemStack stack = player.m_21205_();
        // 110 stored Qi gives a 5.5 damage bonus, and the charge leaves 99.
        QiInfusedWeapon.setQi(stack, 110.0);
        var target = durableTarget(helper, new BlockPos(4, 3, 6));
        player.m_146926_(8.0F);

        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.m_41720_(), false);
        helper.m_177306_(22L, () -> {
            // 996.7 means 3.3 damage, a fifth of the captured total, so the pulse uses the same
            // snapshot as the cast.
            helper.m_246336_(Math.abs(target.m_21223_() - 996.7F) < 0.02,
                    "Silk binding pulse uses 20% of its captured weapon and injected Qi");
            // A value of zero after the pulse has landed shows the bind survived its own damage.
            helper.m_246336_(target.m_21133_(Attributes.f_22279_) == 0.0,
                    "Binding's own pulse cannot release its own control");
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == 99.0,
                    "Binding damage must not spend a second Qi charge");
        });
        // Deferred longer than the first check so it runs after the bind has expired.
        helper.m_177306_(35L, () -> {
            helper.m_246336_(!HigherWeaponItem.data(stack).m_128441_("SilkBindingTarget")
                            && target.m_21133_(Attributes.f_22279_) > 0.0,
                    "Expiry removes both visual endpoint data and movement control");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = FATE)
    public static void forgeCapacityAndLegacyOverflow(GameTestHelper helper) {
        // Both forge entities are built at the origin without placing blocks, only so their slot
        // counts can be read.
        DingBlockEntity small = new DingBlockEntity(BlockPos.f_121853_, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity bronze = new DingBlockEntity(BlockPos.f_121853_, ModBlocks.QINGTONG_YINHUO_DING.get().m_49966_());
        helper.m_246336_(small.materialSlotCount() == 10 && bronze.materialSlotCount() == 15,
                "Crude iron has ten slots; bronze has fifteen");

        // Walks the whole item registry and checks every forging slip's recipe against the
        // fifteen-slot bronze forge.
        for (var item : BuiltInRegistries.f_257033_) {
            if (!(item instanceof ForgingYujianItem)) continue;
            var recipe = ForgingSystem.recipe(new ItemStack(item));
            helper.m_246336_(recipe != null && recipe.ingredientSlotCount() <= bronze.materialSlotCount(),
                    "Every forge slip remains usable after the capacity change: " + item);
        }

        var player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        int legacySlot = 21; // beyond the bronze forge's fifteen material slots
        // The item is written straight into the block entity, bypassing the menu, so it sits in a
        // slot past the usable range.
        bronze.m_6836_(legacySlot, new ItemStack(ModItems.ZHUJI_YAODAN.get()));
        var menu = new DingMenu(0, player.m_150109_(), bronze);
        // The menu must show that slot but refuse to accept new items into it.
        helper.m_246336_(menu.m_38853_(legacySlot).m_6659_()
                        && !menu.m_38853_(legacySlot).m_5857_(new ItemStack(ModItems.ZHUJI_YAODAN.get())),
                "Legacy overflow is visible for extraction, never for new input");
        // Moving the item out must return it, empty the block entity slot, and then hide the slot
        // once nothing is left in it.
        helper.m_246336_(!menu.m_7648_(player, legacySlot).m_41619_()
                        && bronze.m_8020_(legacySlot).m_41619_()
                        && !menu.m_38853_(legacySlot).m_6659_(),
                "Old stored materials can be recovered without adding usable forge slots");
        helper.m_177412_();
    }

    /**
     * Both 1000 values set the starting health that every remaining-health expectation is
     * subtracted from; for example, 956.5 means 43.5 damage. The attribute set to 1 is the same
     * for every target built here.
     */
    private static Cow durableTarget(GameTestHelper helper, BlockPos pos) {
        var target = helper.m_177176_(EntityType.f_20557_, pos);
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        target.m_21153_(1000.0F);
        target.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        return target;
    }

    @GameTest(m_177046_ = FATE)
    public static void everyAdvancedSlipForgesAndTempersTheCorrectWeapon(GameTestHelper helper) {
        // For each spec, the loop checks registration, durability, recipe lookup through the spec
        // id plus "_yujian", the slot budget, heat and fire, the realm core, and then runs a full
        // forge and temper.
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            Item item = HigherWeaponRecipes.item(spec.id);
            helper.m_246336_(item instanceof HigherWeaponItem, "Registered weapon: " + spec.id);
            ItemStack stack = new ItemStack(item);
            helper.m_246336_(stack.m_41776_() == spec.durability,
                    "Tier durability must survive SwordItem defaults: " + spec.id);
            var recipe = ForgingSystem.recipe(new ItemStack(HigherWeaponRecipes.item(spec.id + "_yujian")));
            helper.m_246336_(recipe != null && recipe.id().equals(spec.id),
                    "Every slip resolves its own recipe");
            // Realm 3 recipes need at least fifteen slots and other realms at least ten; every
            // recipe must fit in fifteen, the bronze forge's capacity.
            int minimumSlots = spec.realm == 3 ? 15 : 10;
            helper.m_246336_(recipe.ingredientSlotCount() >= minimumSlots && recipe.ingredientSlotCount() <= 15
                            && recipe.averageTemp() > 3500
                            && recipe.requiredFireType().equals("zhen_fire"),
                    "Recipe fits its realm budget and the bronze forge: " + spec.id);
            Item realmCore = spec.realm == 3
                    ? ModItems.JINDAN_YAODAN.get() : ModItems.ZHUJI_YAODAN.get();
            helper.m_246336_(recipe.required().containsKey(realmCore),
                    "Weapon uses its own realm's core");
            // Realm 2 recipes must not need the realm 3 core or the two beast parts listed below.
            if (spec.realm == 2) {
                helper.m_246336_(!recipe.required().containsKey(ModItems.JINDAN_YAODAN.get())
                                && !recipe.required().containsKey(ModItems.FLAME_RADIANCE_BONE.get())
                                && !recipe.required().containsKey(ModItems.IRON_SCALE_PLATE.get()),
                        "Foundation weapons must not use mismatched realm beast parts");
            }

            // Materials are built from exactly the recipe's required counts, and the mold uses the
            // recipe's own average temperature and zhen_fire, so every input matches the recipe.
            var materials = new ArrayList<ItemStack>();
            for (var ingredient : recipe.required().entrySet()) {
                helper.m_246336_(ingredient.getKey() != Items.f_41852_,
                        "No missing recipe registry ID: " + spec.id);
                materials.add(new ItemStack(ingredient.getKey(), ingredient.getValue()));
            }
            ItemStack mold = ForgingSystem.createMold(recipe, materials, recipe.averageTemp(), "zhen_fire");
            ItemStack tempered = ForgingSystem.temper(mold);
            // Tempering may raise durability above the spec's base but must not lower it.
            helper.m_246336_(tempered.m_150930_(item) && tempered.m_41776_() >= spec.durability,
                    "Tempering preserves weapon type and base durability");
            helper.m_246336_(ForgingSystem.isForgedWeapon(tempered),
                    "Forged material passives remain enabled");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE)
    public static void legacyFanRestoresQiAndPreservesCustomModifiers(GameTestHelper helper) {
        // The fan starts with 7 base attack, one custom speed modifier, 800 stored Qi, the open
        // flag, 200 reserved Qi and an unrelated StoredQi value.
        var stack = new ItemStack(ModItems.WIND_FEATHER_FAN.get());
        var custom = HigherWeaponItem.id("test_forged_speed");
        var builder = ItemAttributeModifiers.builder();
        builder.add(Attributes.f_22281_, AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID,
                7.0D, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND);
        builder.add(Attributes.f_22279_, AttributeBridge.modifier(custom,
                0.10D, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND);
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
        QiInfusedWeapon.setQi(stack, 800.0);
        var tag = HigherWeaponItem.data(stack);
        tag.m_128379_("WindFanOpen", false);
        tag.m_128347_("WindFanReservedQi", 200.0);
        tag.m_128405_("StoredQi", 400);
        HigherWeaponItem.save(stack, tag);

        // Migration is run twice, and stored Qi must be 800 + 200 = 1000, not 1200, so the
        // reserved Qi can be added only once.
        WindFanQi.migrateLegacyStack(stack);
        WindFanQi.migrateLegacyStack(stack);
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 1000.0,
                "Migration restores all reserved Qi exactly once");
        // Base attack damage must go from the configured 7 to 11 after migration.
        helper.m_246336_(QiInfusedWeapon.baseAttackDamage(stack) == 11.0,
                "Legacy closed fan gets permanent usable stats");
        helper.m_246336_(StackData.get(stack, DataComponents.ATTRIBUTE_MODIFIERS)
                        .modifiers().stream().anyMatch(entry -> AttributeBridge.resourceId(entry.modifier()).equals(custom)),
                "Migration retains forged attributes");
        helper.m_246336_(HigherWeaponItem.data(stack).m_128451_("StoredQi") == 400,
                "Migration retains unrelated saved data");
        helper.m_246336_(!HigherWeaponItem.data(stack).m_128441_("WindFanOpen")
                        && !HigherWeaponItem.data(stack).m_128441_("WindFanReservedQi"),
                "Obsolete folding state removed");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 50)
    public static void realMeleeHitsChargeSevenStarAndRightClickReleasesIt(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.m_21205_();
        HigherWeaponItem item = (HigherWeaponItem) stack.m_41720_();
        var target = durableTarget(helper, new BlockPos(4, 3, 6));
        // Adds 5 physical attack to the player's cultivation data, so the bonus kills the 4-health
        // cow before the normal melee damage; the first assertion checks that this kill still
        // earns a star.
        ModAttachments.setData(player, ModAttachments.getData(player).withAddedPhysicalAttack(5));
        // 270 stored Qi.
        QiInfusedWeapon.setQi(stack, 270.0);
        var fragile = helper.m_177176_(EntityType.f_20557_, new BlockPos(3, 3, 5));
        fragile.m_21153_(4.0F);
        player.m_5706_(fragile);
        helper.m_246336_(SevenStarPattern.charges(stack) == 1,
                "Cultivation bonus killing before vanilla melee still grants one star");
        // Hits numbered 2 through 8: charges rise to 7 by hit 7 and stay at 7 on hit 8, which
        // shows the cap.
        for (int hit = 2; hit <= 8; hit++) {
            target.f_19802_ = 0;
            player.m_5706_(target);
            helper.m_246336_(SevenStarPattern.charges(stack) == Math.min(hit, 7),
                    "Each real melee attack gains exactly one star, capped at seven: " + hit);
        }

        target.f_19802_ = 0;
        float health = target.m_21223_();
        player.m_146926_(8.0F);
        // Using the item spends 3 of the 7 stars, leaving 4, and 80 of the player's 1000 Qi,
        // leaving 920.
        item.m_7203_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
        helper.m_246336_(SevenStarPattern.charges(stack) == 4,
                "Right-click spends three genuinely earned stars");
        helper.m_246336_(ModAttachments.getData(player).qi() == 920,
                "Normal skill spends 80 player Qi");
        // Health must be below the value recorded before use, and charges must still be 4, so the
        // skill's own hits do not add stars.
        helper.m_177306_(18L, () -> {
            helper.m_246336_(target.m_21223_() < health,
                    "Skill launched through item use actually damages its target");
            helper.m_246336_(SevenStarPattern.charges(stack) == 4,
                    "Skill damage cannot recharge itself");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = FATE)
    public static void skillCostsCooldownAndRealmAreAuthoritative(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SOUL_HOOK);
        ItemStack stack = player.m_21205_();
        HigherWeaponItem item = (HigherWeaponItem) stack.m_41720_();
        // Sets a realm string that this weapon rejects; spend must fail and leave the 1000 Qi
        // untouched.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("\u7ec3\u6c14\u524d\u671f"));
        helper.m_246336_(!item.spend(player, stack, 35, 100)
                        && ModAttachments.getData(player).qi() == 1000,
                "Wrong realm cannot spend or cast");

        // An accepted realm string with 34 Qi, one short of the 35 cost.
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("\u7b51\u57fa\u524d\u671f").withQi(34));
        helper.m_246336_(!item.spend(player, stack, 35, 100)
                        && stack.m_41773_() == 0,
                "Insufficient Qi does not consume durability");
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100));
        // With 100 Qi: 100 − 35 = 65 is left, and the stack takes one point of damage.
        helper.m_246336_(item.spend(player, stack, 35, 100), "Valid cast succeeds");
        helper.m_246336_(ModAttachments.getData(player).qi() == 65
                        && stack.m_41773_() == 1,
                "Cast pays the exact Qi and durability");
        // An immediate repeat is blocked by the cooldown the first spend started, so Qi stays at
        // 65.
        helper.m_246336_(!item.spend(player, stack, 35, 100)
                        && ModAttachments.getData(player).qi() == 65,
                "Cooldown prevents duplicate payment");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 35)
    public static void whipBindsNormalTargetsAndDamageReleasesThem(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SPIRIT_SILK_WHIP);
        // A cow without durableTarget's health setup stands in for a normal target.
        var cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(4, 3, 6));
        cow.m_21557_(true);
        cow.m_20242_(true);
        player.m_146926_(8.0F);
        // Records the original value so the release can be compared against it exactly.
        double before = cow.m_21133_(Attributes.f_22279_);
        HigherWeaponCombat.cast(player, player.m_21205_(),
                (HigherWeaponItem) player.m_21205_().m_41720_(), false);
        helper.m_246336_(cow.m_21133_(Attributes.f_22279_) == 0.0,
                "Whip actually immobilizes a normal target");
        helper.m_246336_(HigherWeaponItem.data(player.m_21205_())
                        .m_128451_("SilkBindingTarget") == cow.m_19879_(),
                "Silk whip keeps a synchronized binding target for its physical tether");
        // One point of damage must be enough to break the bind.
        cow.m_6469_(player.m_269291_().m_269264_(), 1.0F);
        helper.m_246336_(cow.m_21133_(Attributes.f_22279_) == before,
                "Damage immediately removes the bind modifier");
        helper.m_246336_(!HigherWeaponItem.data(player.m_21205_())
                        .m_128441_("SilkBindingTarget"),
                "Breaking the bind also releases its visual tether");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 60)
    public static void windBladeStopsAtWalls(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.WIND_FEATHER_FAN);
        var cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(4, 3, 8));
        cow.m_21557_(true);
        cow.m_20242_(true);
        // Builds a wall at z 5, spanning x 3 to 5 and y 3 to 6, between the player at z 3 and the
        // cow at z 8.
        for (int x = 3; x <= 5; x++) {
            for (int y = 3; y <= 6; y++) {
                helper.m_177245_(new BlockPos(x, y, 5), Blocks.f_50069_);
            }
        }
        float before = cow.m_21223_();
        HigherWeaponCombat.cast(player, player.m_21205_(),
                (HigherWeaponItem) player.m_21205_().m_41720_(), false);
        helper.m_177306_(15L, () -> {
            helper.m_246336_(cow.m_21223_() == before, "Wind cannot damage through a wall");
            // One block from the middle of the wall must still be there.
            helper.m_246336_(helper.m_177232_(new BlockPos(4, 4, 5)).m_60713_(Blocks.f_50069_),
                    "Wind does not destroy terrain");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = FATE, m_177042_ = 90)
    public static void sevenStarsRequireEnergyAndFinishTheirDelayedAttack(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.m_21205_();
        HigherWeaponItem item = (HigherWeaponItem) stack.m_41720_();
        // Built like durableTarget, except the last attribute is set later, just before the
        // charged ultimate.
        var target = helper.m_177176_(EntityType.f_20557_, new BlockPos(4, 3, 6));
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        target.m_21153_(1000.0F);
        helper.m_246336_(!HigherWeaponCombat.boss(target),
                "High health alone must not give ordinary mobs boss immunity");

        player.m_146926_(8.0F);
        // With this set, the first cast is treated as the ultimate, and it must spend nothing with
        // zero stars.
        player.m_20260_(true);
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.m_246336_(ModAttachments.getData(player).qi() == 1000,
                "Ultimate without seven stars spends nothing");

        // 300 stored Qi gives +15 damage, and 270 is left after the charge.
        QiInfusedWeapon.setQi(stack, 300.0);
        target.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.m_128405_("Stars", 7);
        HigherWeaponItem.save(stack, tag);
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.m_246336_(QiInfusedWeapon.getQi(stack) == 270.0,
                "Ultimate spends stored Qi once before its delayed hits");
        helper.m_246336_(HigherWeaponItem.data(stack).m_128451_("Stars") == 0
                        && ModAttachments.getData(player).qi() == 750,
                "Ultimate consumes seven stars and 250 Qi exactly once");
        // Health is still exactly 1000 right after the cast, because every impact is delayed.
        helper.m_246336_(target.m_21223_() == 1000.0F,
                "Descending swords give a visible lead-in before the first impact");
        helper.m_177306_(60L, () -> {
            // 686.5 means 313.5 total damage from the seven impacts plus the finisher.
            helper.m_246336_(Math.abs(target.m_21223_() - 686.5F) < 0.02,
                    "Seven delayed impacts and final strike retain the captured damage with 300 Qi giving +15 damage");
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == 270.0,
                    "Seven impacts plus finisher still pay injected Qi only once");
            // The item must still be on cooldown once the deferred wait is over.
            helper.m_246336_(player.m_36335_().m_41519_(item),
                    "Ultimate retains its twenty-second cooldown");
            helper.m_177412_();
        });
    }

    private static FakePlayer player(GameTestHelper helper, HigherWeaponSpec spec) {
        // A random profile id keeps each fake player separate from the others.
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "weapon-test"));
        player.m_143403_(GameType.SURVIVAL);
        // Converts the relative position (4, 3, 3) to absolute and centres the player on that
        // block's x and z.
        var pos = helper.m_177449_(new BlockPos(4, 3, 3));
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // Sets the realm string the weapons accept and the 1000 personal Qi that the Qi assertions
        // count down from.
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("\u91d1\u4e39\u524d\u671f").withQi(1000));
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(HigherWeaponRecipes.item(spec.id)));
        return player;
    }
}
