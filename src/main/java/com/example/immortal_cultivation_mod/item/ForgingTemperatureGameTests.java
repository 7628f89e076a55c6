/*
 * Game tests that check forging heat for the cultivation forge, from recipe data through real
 * forge block entities, menus, saves and ticks. Each test runs on the "fate_test" structure and
 * builds what it needs with shared helpers. materials() makes full-purity inputs, forge() places a
 * forge over a chosen fire, fill() loads its slots, and reload() rebuilds a forge entity from a
 * saved tag. A Forger supplies a fake player with enough Qi to pay for heat pulses and must be
 * closed when done. Every test ends by marking itself successful only after all its assertions
 * pass.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgingTemperatureGameTests {
    /**
     * Position of the forge relative to the test structure; the fire block goes one below it and a
     * support block two below.
     */
    private static final BlockPos FORGE_POS = new BlockPos(3, 2, 3);

    @GameTest(m_177046_ = "fate_test")
    public static void nativeWeaponRecipesAndSlipsUseOriginalRealmHeat(GameTestHelper helper) {
        // Every higher weapon spec is checked; only the seven-star sword uses 6500, every other
        // spec uses 4500.
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            assertNativeRecipe(helper, spec.id,
                    spec == HigherWeaponSpec.SEVEN_STAR_SWORD ? 6500 : 4500);
        }
        // The spirit-fire recipe must accept both spirit fire and true fire, so true fire adds to
        // older recipes without taking spirit fire away.
        helper.m_246336_(ForgingSystem.canUseFire(
                        ForgingSystem.recipeById("shihunfan"), "ling_fire")
                        && ForgingSystem.canUseFire(
                        ForgingSystem.recipeById("shihunfan"), "zhen_fire"),
                "True fire can service older spirit-fire recipes without replacing spirit fire");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void mortalWeaponsPillsAndAccessoriesKeepTheirRecipeHeat(GameTestHelper helper) {
        // Expected heat per existing recipe id; each entry must match both the stored average and
        // the target computed with no shards.
        Map<String, Integer> temperatures = Map.ofEntries(
                Map.entry("dao", 3500), Map.entry("flying_sword", 3500),
                Map.entry("jingtie_spear", 3500), Map.entry("heavy_iron_bracer", 3500),
                Map.entry("throwing_knife", 3500), Map.entry("flying_needle", 3500),
                Map.entry("tiegu_shan", 3500), Map.entry("fuchen", 2200),
                Map.entry("whip", 2400), Map.entry("shihunfan", 3200),
                Map.entry("zhenpan", 1800), Map.entry("fortune_mirror", 4800),
                Map.entry("precise_fortune_mirror", 6400),
                Map.entry("fortune_guard_coin", 5200), Map.entry("fortune_lamp", 6000),
                Map.entry("tribulation_doll", 4200),
                Map.entry("purified_tribulation_doll", 5200),
                Map.entry("jade_pill_bottle", 1200));
        temperatures.forEach((id, temperature) -> {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            // A missing recipe fails the assertion instead of throwing, because the null check
            // runs before averageTemp() is called.
            helper.m_246336_(recipe != null && recipe.averageTemp() == temperature
                            && ForgingSystem.targetTemperature(recipe, List.of()) == temperature,
                    "Existing recipe heat remains unchanged: " + id);
        });
        // Only these weapon ids are required to accept ordinary fire; the pills and accessories in
        // the map above are not checked for it.
        for (String id : List.of("dao", "flying_sword", "jingtie_spear", "heavy_iron_bracer",
                "throwing_knife", "flying_needle", "tiegu_shan", "fuchen", "whip")) {
            helper.m_246336_(ForgingSystem.canUseFire(ForgingSystem.recipeById(id), "normal_fire"),
                    "Ordinary fire still supports the existing Qi Refining weapon recipe: " + id);
        }
        // Legacy pill recipes are looked up under the "legacy_alchemy/" prefix and current
        // formulas under "alchemy/"; both sets must sit at 1200.
        for (String id : AlchemyForgeRecipes.LEGACY_REQUIRED.keySet()) {
            helper.m_246336_(ForgingSystem.recipeById("legacy_alchemy/" + id)
                            .averageTemp() == 1200,
                    "Legacy pill heat remains 1200: " + id);
        }
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            helper.m_246336_(ForgingSystem.recipeById("alchemy/" + formula.id())
                            .averageTemp() == 1200,
                    "Current pill heat remains 1200: " + formula.id());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void actualMoldsRewardRealmHeatAndPenalizeMortalHeat(GameTestHelper helper) {
        // Each mold is made twice from the same inputs: once at the weapon's native heat and once
        // at 3500, the heat a Qi Refining weapon uses.
        for (String id : List.of("black_iron_jian", "seven_star_sword")) {
            int temperature = "seven_star_sword".equals(id) ? 6500 : 4500;
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            List<ItemStack> materials = materials(recipe);
            ItemStack correct = ForgingSystem.createMold(recipe, materials, temperature, "zhen_fire");
            ItemStack tooCold = ForgingSystem.createMold(recipe, materials, 3500.0, "zhen_fire");
            CompoundTag correctData = forgingData(correct);
            CompoundTag coldData = forgingData(tooCold);

            // The mold keeps the native target in "target_temp" and the heat actually used in
            // "average_temp", so a cold mold reads 4500 or 6500 as target but 3500.0 as average.
            helper.m_246336_(correctData.m_128451_("target_temp") == temperature
                            && coldData.m_128451_("target_temp") == temperature
                            && correctData.m_128459_("average_temp") == temperature
                            && coldData.m_128459_("average_temp") == 3500.0,
                    "Actual mold metadata distinguishes native target from the heat used: " + id);
            // Quality must be exactly 100 at the native heat and strictly lower at 3500.
            helper.m_246336_(correctData.m_128451_("quality") == 100
                            && coldData.m_128451_("quality") < correctData.m_128451_("quality"),
                    "Mortal heat cannot earn perfect quality for a higher-realm weapon: " + id);

            // Tempering the correct mold must give the weapon item and carry the mold's target and
            // quality onto it.
            ItemStack weapon = ForgingSystem.temper(correct);
            helper.m_246336_(weapon.m_150930_(HigherWeaponRecipes.item(id))
                            && forgingData(weapon).m_128451_("target_temp") == temperature
                            && forgingData(weapon).m_128451_("quality") == 100,
                    "Tempering produces the intended weapon and preserves its correct heat quality: " + id);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void trueFireReachesHigherTargetsWhileQiRefiningFiresStopBelowFoundation(
            GameTestHelper helper) {
        try (Forger fixture = new Forger(helper)) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("black_iron_jian");
            // Both Qi Refining fires, the first listed fire block and spirit fire, are tried
            // against the Foundation-realm recipe.
            for (Block fire : List.of(Blocks.f_50683_,
                    ModBlocks.LING_FIRE.get())) {
                DingBlockEntity ding = forge(helper, fire);
                fill(ding, recipe, materials(recipe));
                double qiBefore = ModAttachments.getData(fixture.player).qi();
                ding.startForging(fixture.player);
                // A refused start must leave the running flag (data index 4) at 0, spend no Qi,
                // and leave the first input slot with its single item.
                helper.m_246336_(ding.data(4) == 0
                                && ModAttachments.getData(fixture.player).qi() == qiBefore
                                && ding.m_8020_(1).m_41613_() == 1,
                        "Lower fire cannot start a native Foundation weapon or consume its inputs");
            }

            for (String id : List.of("black_iron_jian", "seven_star_sword")) {
                int target = "seven_star_sword".equals(id) ? 6500 : 4500;
                // Pulse counts follow from 250 degrees per pulse: 4500 / 250 = 18 and 6500 / 250 =
                // 26.
                int pulses = "seven_star_sword".equals(id) ? 26 : 18;
                DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
                recipe = ForgingSystem.recipeById(id);
                fill(ding, recipe, materials(recipe));
                ding.startForging(fixture.player);
                DingMenu menu = new DingMenu(0, fixture.player.m_150109_(), ding);
                // Right after starting, the menu shows heat 0 with the native target, the
                // true-fire range 0 to 10000 and a cost of 40 Qi per pulse.
                helper.m_246336_(menu.forging() && menu.temperature() == 0
                                && menu.targetTemperature() == target
                                && menu.highTemp() == 10_000 && menu.lowTemp() == 0
                                && menu.fireCost() == 40,
                        "True fire exposes the new range and the native target in the actual forge menu");

                double qiBefore = ModAttachments.getData(fixture.player).qi();
                for (int i = 0; i < pulses; i++) ding.heatPulse(fixture.player);
                // Each pulse costs 40 Qi, so the black-iron sword spends 18 × 40 = 720 and the
                // seven-star sword 26 × 40 = 1040, ending exactly on target.
                helper.m_246336_(menu.temperature() == target
                                && ModAttachments.getData(fixture.player).qi()
                                == qiBefore - pulses * 40,
                        "True fire reaches the exact target in " + pulses
                                + " paid heat pulses: " + id);

                // The forge is saved while running and rebuilt as a new entity so the menu reads
                // only state that came through the tag.
                CompoundTag saved = ding.m_187480_();
                DingBlockEntity loaded = reload(helper, saved);
                DingMenu restoredMenu = new DingMenu(1, fixture.player.m_150109_(), loaded);
                helper.m_246336_(restoredMenu.forging()
                                && restoredMenu.targetTemperature() == target
                                && restoredMenu.temperature() == target
                                && restoredMenu.highTemp() == 10_000,
                        "A saved active forge and its reopened menu preserve target and current heat");

                // Forty more pulses would add 10000 degrees on top of the target, far past the
                // ceiling, so the reading must stop at 10000.
                for (int i = 0; i < 40; i++) loaded.heatPulse(fixture.player);
                helper.m_246336_(restoredMenu.temperature() == 10_000,
                        "True fire heat pulses clamp at 10000 instead of exceeding the fire ceiling");
            }

            // The same menu checks run for both Qi Refining fires on the dao recipe; only spirit
            // fire costs 20 per pulse, the other costs 10.
            for (Block fire : List.of(Blocks.f_50683_, ModBlocks.LING_FIRE.get())) {
                boolean spirit = fire == ModBlocks.LING_FIRE.get();
                DingBlockEntity ding = forge(helper, fire);
                recipe = ForgingSystem.recipeById("dao");
                fill(ding, recipe, materials(recipe));
                ding.startForging(fixture.player);
                DingMenu menu = new DingMenu(2, fixture.player.m_150109_(), ding);
                int low = 0;
                int high = 4000;
                helper.m_246336_(menu.forging() && menu.lowTemp() == low
                                && menu.highTemp() == high && menu.fireCost() == (spirit ? 20 : 10),
                        "Qi Refining fires start at zero and retain their heat ceilings and Qi costs");
                ding.heatPulse(fixture.player);
                // One pulse from zero must give 250, the same step size true fire uses.
                helper.m_246336_(menu.temperature() == low + 250,
                        "Both Qi Refining fires can heat their existing 3500-degree weapon recipes");
                // Forty pulses (10000 degrees) from 250 must stop at the 4000 ceiling, not climb
                // to the true-fire ceiling.
                for (int i = 0; i < 40; i++) ding.heatPulse(fixture.player);
                helper.m_246336_(menu.temperature() == high,
                        "Original fire cannot acquire the true-fire ceiling");
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void shardReforgeUsesSerializedNativeWeaponDespiteRestrictionRank(
            GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("weapon_shard_reforge");
        // The generic reforge recipe keeps 3500 as the heat used when no shard names a known
        // weapon.
        helper.m_246336_(recipe.averageTemp() == 3500,
                "Generic shard recipe retains its fallback heat");

        for (String id : List.of("black_iron_jian", "seven_star_sword", "whip", "dao")) {
            // Expected native heat per weapon id: seven-star 6500, whip 2400, dao 3500, and 4500
            // for the black-iron sword.
            int temperature = switch (id) {
                case "seven_star_sword" -> 6500;
                case "whip" -> 2400;
                case "dao" -> 3500;
                default -> 4500;
            };
            // Shards come from a weapon that has evolved, so they carry restriction data as well
            // as the weapon's own identity.
            ItemStack weapon = evolvedWeapon(helper, id);
            List<ItemStack> shards = WeaponShardSystem.split(weapon, GameApi.registryAccess(helper.m_177100_()));
            helper.m_246336_(ForgingSystem.targetTemperature(recipe, shards) == temperature,
                    "An evolved weapon retains its original item recipe temperature: " + id);

            // Raise the restriction rank and relabel the first shard; the shards still carry
            // the item that was originally crafted.
            WeaponRestrictionSystem.debugSetTier(weapon, 7);
            shards = WeaponShardSystem.split(weapon, GameApi.registryAccess(helper.m_177100_()));
            ItemStack first = GameApi.getFirst(shards);
            // Writing the shard to a tag and parsing it back gives a separate stack, so the edited
            // payload goes through the same serialization a saved shard would.
            first = PersistenceCompat.parse(first.m_41739_(new CompoundTag())).orElseThrow();
            CompoundTag payload = WeaponShardSystem.data(first);
            // Only the "item" label is changed to the dao; the weapon record inside the payload
            // still names the original weapon.
            payload.m_128359_("item", "immortal_cultivation_mod:dao");
            setShardData(first, payload);
            shards.set(0, first);
            // After the rank is raised to 7 the split must still give seven shards, and the target
            // must still be the native heat rather than the dao's 3500.
            helper.m_246336_(shards.size() == 7
                            && ForgingSystem.targetTemperature(recipe, shards) == temperature,
                    "Debug rank and a changed display label cannot override the serialized native weapon: " + id);

            // The full forge run is done only for the seven-star sword, whose 6500 differs from
            // the generic 3500 and from the relabelled dao.
            if ("seven_star_sword".equals(id)) {
                try (Forger fixture = new Forger(helper)) {
                    DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
                    List<ItemStack> inputs = reforgeBatch(shards);
                    helper.m_246336_(WeaponShardSystem.canReforge(inputs),
                            "All serialized shards remain a valid complete set");
                    // A null recipe leaves the slip slot empty, so the forge must recognise the
                    // batch from the shards alone.
                    fill(ding, null, inputs);
                    ding.startForging(fixture.player);
                    // The batch must be running (data index 4 is 1) with data index 1, the target,
                    // at 6500 taken from the stored weapon.
                    helper.m_246336_(ding.data(4) == 1 && ding.data(1) == 6500,
                            "An actual automatic reforge resolves 6500 from the stored weapon, not generic recipe heat");

                    CompoundTag saved = ding.m_187480_();
                    DingBlockEntity loaded = reload(helper, saved);
                    helper.m_246336_(new DingMenu(3, fixture.player.m_150109_(), loaded)
                                    .targetTemperature() == 6500,
                            "Dynamic shard target survives a save and reopened forge menu");
                }
            }
        }

        // A shard with an unknown weapon id and one without an original weapon id must fall
        // back to the generic recipe heat.
        ItemStack unknown = GameApi.getFirst(WeaponShardSystem.split(evolvedWeapon(helper, "dao"),
                GameApi.registryAccess(helper.m_177100_())));
        CompoundTag payload = WeaponShardSystem.data(unknown);
        // Replacing the weapon id with one no recipe knows must make the target fall back to the
        // generic 3500 while the shard still counts as populated.
        payload.m_128469_("weapon").m_128359_("id", "immortal_cultivation_mod:unknown_old_weapon");
        setShardData(unknown, payload);
        helper.m_246336_(WeaponShardSystem.populated(unknown)
                        && ForgingSystem.targetTemperature(recipe, List.of(unknown)) == 3500,
                "Unknown saved weapon types use the safe legacy fallback");
        // The same payload with the weapon id removed must also fall back to 3500.
        payload.m_128469_("weapon").m_128473_("id");
        setShardData(unknown, payload);
        helper.m_246336_(ForgingSystem.targetTemperature(recipe, List.of(unknown)) == 3500,
                "Old shards lacking an original serialized item id use the legacy fallback");
        helper.m_177412_();
    }

    /**
     * The larger tick limit leaves room for the scheduled check below, which can wait up to 21
     * ticks.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 50)
    public static void alreadyRunningForgeKeepsSavedTargetThroughCompletion(GameTestHelper helper) {
        // A plain try is used instead of try-with-resources because the fixture has to outlive
        // this method until the scheduled callback closes it.
        Forger fixture = new Forger(helper);
        try {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("black_iron_jian");
            DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
            List<ItemStack> inputs = materials(recipe);
            // Full-purity inputs must give a 100.0 percent success chance, so the completed result
            // depends only on the saved heat values.
            helper.m_246336_(ForgingSystem.forgingSuccessChancePercent(inputs) == 100.0,
                    "The saved-batch fixture uses guaranteed-purity inputs rather than a random forge outcome");
            fill(ding, recipe, inputs);
            ding.startForging(fixture.player);

            CompoundTag saved = ding.m_187480_();
            // The saved tag is rewritten to describe an older running batch: target 4300 on spirit
            // fire, one tick before the end of a 20-tick run.
            saved.m_128405_("targetTemperature", 4300);
            saved.m_128359_("activeFireType", "ling_fire");
            // The fire under the forge is swapped to spirit fire to match the rewritten
            // "activeFireType", so the live ceiling comes from spirit fire.
            helper.m_177245_(FORGE_POS.m_7495_(), ModBlocks.LING_FIRE.get());
            saved.m_128405_("temperature", 4300);
            saved.m_128405_("maxProgressTicks", 20);
            saved.m_128405_("progressTicks", 19);
            // One sample totalling 4300 makes the recorded average 4300 / 1 = 4300.0.
            saved.m_128356_("temperatureSamples", 1L);
            saved.m_128356_("temperatureTotal", 4300L);

            DingBlockEntity loaded = reload(helper, saved);
            helper.m_177100_().m_46747_(helper.m_177449_(FORGE_POS));
            // The loaded target must stay at 4300 even though the recipe now defaults to 4500.
            helper.m_246336_(new DingMenu(4, fixture.player.m_150109_(), loaded)
                            .targetTemperature() == 4300
                            && ForgingSystem.recipeById("black_iron_jian").averageTemp() == 4500,
                    "Loading an old running batch must preserve its saved target even when recipe defaults differ");

            // The delay makes the check run when game time is one past a multiple of 20; for
            // example, game time 105 gives 21 - 5 = 16, so it runs at tick 121.
            long delay = 21L - (helper.m_177100_().m_46467_() % 20L);
            helper.m_177306_(delay, () -> {
                try {
                    // The detached loaded entity is ticked directly; with progress at 19 of 20
                    // this one tick should finish the batch.
                    DingBlockEntity.serverTick(helper.m_177100_(), loaded.m_58899_(), loaded.m_58900_(), loaded);
                    ItemStack result = loaded.m_8020_(31);
                    // The mold must appear in slot 31 and the running flag must drop back to 0.
                    helper.m_246336_(result.m_150930_(ModItems.SWORD_MOLD.get()) && loaded.data(4) == 0,
                            "A loaded active batch completes through the real forge tick");
                    CompoundTag data = forgingData(result);
                    // The result keeps the saved target and average and earns quality 100, while
                    // the live heat stays at or below the spirit-fire ceiling of 4000.
                    helper.m_246336_(data.m_128451_("target_temp") == 4300
                                    && data.m_128459_("average_temp") == 4300.0
                                    && data.m_128451_("quality") == 100
                                    && loaded.data(0) <= 4000
                                    && data.m_128461_("fire").equals("ling_fire"),
                            "Saved target and recorded samples stay unchanged while live heat obeys the actual fire ceiling");
                    helper.m_177412_();
                } finally {
                    fixture.close();
                }
            });
        } catch (RuntimeException | Error e) {
            fixture.close();
            throw e;
        }
    }

    /**
     * Checks one native weapon recipe against its "_yujian" slip: both resolve, both carry the
     * same heat, and the recipe produces that weapon.
     */
    private static void assertNativeRecipe(GameTestHelper helper, String id, int temperature) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
        Item slipItem = HigherWeaponRecipes.item(id + "_yujian");
        ForgingSystem.ForgingRecipe slipRecipe = ForgingSystem.recipe(new ItemStack(slipItem));
        // The slip item must not equal the placeholder item returned for an unregistered id, so a
        // missing slip fails the assertion.
        helper.m_246336_(recipe != null && slipItem != Items.f_41852_ && slipRecipe != null
                        && recipe.averageTemp() == temperature && slipRecipe.averageTemp() == temperature
                        && ForgingSystem.resultItem(recipe).m_5456_() == HigherWeaponRecipes.item(id)
                        && ForgingSystem.targetTemperature(recipe, List.of()) == temperature,
                "Native recipe and its registered slip agree on item and realm heat: " + id);
        // The recipe is rebuilt with 1234 as its heat, yet averageTemp() must still give the
        // native value, so native heat does not come from the constructor argument.
        ForgingSystem.ForgingRecipe rebuilt = new ForgingSystem.ForgingRecipe(id, recipe.moldItem(),
                1234, recipe.required(), recipe.directOutput(), recipe.spiritStoneCount(),
                recipe.requiredFireType());
        helper.m_246336_(rebuilt.averageTemp() == temperature,
                "Native heat is centralized for reconstructed recipes: " + id);
        // Native higher-realm weapons accept only true fire; spirit fire and ordinary fire must be
        // refused.
        helper.m_246336_(ForgingSystem.canUseFire(recipe, "zhen_fire")
                        && !ForgingSystem.canUseFire(recipe, "ling_fire")
                        && !ForgingSystem.canUseFire(recipe, "normal_fire"),
                "Fresh higher-realm weapons require true fire: " + id);
    }

    /**
     * Builds one input set for a recipe, with every material marked at purity 100 and spirit
     * stones added on top.
     */
    private static List<ItemStack> materials(ForgingSystem.ForgingRecipe recipe) {
        List<ItemStack> result = new ArrayList<>();
        recipe.required().forEach((item, count) -> {
            ItemStack sample = new ItemStack(item);
            // Materials the forge lets stack are split by the item's max stack size, others one
            // per stack; for example, 100 items that stack to 64 become stacks of 64 and 36.
            int capacity = ForgingSystem.canStackInForgingRecipe(sample)
                    ? sample.m_41741_() : 1;
            // Each split stack gets its own purity tag, so every slot is stored at full purity.
            for (int remaining = count; remaining > 0; remaining -= capacity) {
                ItemStack stack = new ItemStack(item, Math.min(capacity, remaining));
                CompoundTag data = new CompoundTag();
                data.m_128405_("immortal_cultivation_mod.purity", 100);
                StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(data));
                result.add(stack);
            }
        });
        // Spirit stones are added in stacks of up to 64; a count of 130 becomes 64, 64 and 2, and
        // a count of 0 adds none.
        for (int remaining = recipe.spiritStoneCount(); remaining > 0; remaining -= 64) {
            result.add(new ItemStack(
                    com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                    Math.min(64, remaining)));
        }
        return result;
    }

    /**
     * The forge position is overwritten before the forge is placed again, so each call starts from
     * a newly placed forge above the chosen fire.
     */
    private static DingBlockEntity forge(GameTestHelper helper, net.minecraft.world.level.block.Block fire) {
        helper.m_177245_(FORGE_POS, Blocks.f_50016_);
        helper.m_177245_(FORGE_POS.m_7495_().m_7495_(), Blocks.f_50069_);
        helper.m_177245_(FORGE_POS.m_7495_(), fire);
        helper.m_177245_(FORGE_POS, ModBlocks.QINGTONG_YINHUO_DING.get());
        return (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(FORGE_POS));
    }

    /**
     * Loads slot 0 with the recipe's slip when a recipe is given, and copies of the inputs into
     * slots 1 onward.
     */
    private static void fill(DingBlockEntity ding, ForgingSystem.ForgingRecipe recipe,
                             List<ItemStack> inputs) {
        // Inputs beyond the forge's material slots fail the test at once instead of being dropped
        // silently.
        if (inputs.size() > ding.materialSlotCount()) {
            throw new AssertionError("Test recipe exceeds physical forge capacity");
        }
        if (recipe != null) {
            ding.m_6836_(0, new ItemStack(HigherWeaponRecipes.item(recipe.id() + "_yujian")));
        }
        for (int i = 0; i < inputs.size(); i++) {
            // Copies are inserted so the caller's list can be reused for another forge without
            // sharing stacks.
            ding.m_6836_(1 + i, inputs.get(i).m_41777_());
        }
    }

    /**
     * Builds a new forge entity at the forge position from a saved tag and attaches it to the
     * level; it is not placed in the world in place of the existing one.
     */
    private static DingBlockEntity reload(GameTestHelper helper, CompoundTag saved) {
        BlockPos pos = helper.m_177449_(FORGE_POS);
        DingBlockEntity loaded = new DingBlockEntity(pos, helper.m_177100_().m_8055_(pos));
        loaded.m_142466_(saved);
        loaded.m_142339_(helper.m_177100_());
        return loaded;
    }

    /**
     * Returns the forging tag from the stack's custom data; a stack with no such data yields an
     * empty compound, so later reads give zero values.
     */
    private static CompoundTag forgingData(ItemStack stack) {
        return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128469_("immortal_cultivation_mod.forging");
    }

    /**
     * Makes a weapon with 72 layers of Qi storage restrictions and no other type, and asserts that
     * adding them and evolving both succeed.
     */
    private static ItemStack evolvedWeapon(GameTestHelper helper, String id) {
        ItemStack weapon = new ItemStack(HigherWeaponRecipes.item(id));
        // The array is indexed by restriction type ordinal, so it has one slot per type and all
        // unset types stay at 0.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        helper.m_246336_(WeaponRestrictionSystem.addRestrictions(weapon, layers)
                        && WeaponRestrictionSystem.evolve(weapon),
                "Prepare a weapon with an actual completed restriction breakthrough: " + id);
        return weapon;
    }

    /**
     * Adds two stacks of 64 high spirit stones, 128 in all, to the shards for an automatic
     * reforge.
     */
    private static List<ItemStack> reforgeBatch(List<ItemStack> shards) {
        List<ItemStack> result = new ArrayList<>(shards);
        result.add(new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        result.add(new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        return result;
    }

    /**
     * Reads the shard's custom data, puts the payload under the weapon-shard key and writes the
     * whole tag back onto the stack.
     */
    private static void setShardData(ItemStack shard, CompoundTag payload) {
        CompoundTag root = StackData.getOrDefault(shard, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128365_("immortal_cultivation_mod.weapon_shard", payload);
        StackData.set(shard, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Test fixture holding a fake player next to the forge and an embedded channel for its
     * connection; close() removes the player and closes the channel.
     */
    private static final class Forger implements AutoCloseable {
        private final FakePlayer player;
        private final EmbeddedChannel channel;

        private Forger(GameTestHelper helper) {
            this.player = new FakePlayer(helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "heat-forger"));
            // The embedded channel is built on the fake player's connection, and close() shuts it
            // down together with the player.
            this.channel = new EmbeddedChannel(player.f_8906_.f_9742_);
            BlockPos pos = helper.m_177449_(FORGE_POS);
            // The player stands at the centre of the forge block's column.
            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // 20,000 Qi covers every paid pulse a single test makes; the largest single fire run,
            // seven-star sword to target then 40 more pulses, costs at most 2,640.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20_000));
        }

        @Override
        public void close() {
            player.m_146870_();
            channel.close();
        }
    }
}
