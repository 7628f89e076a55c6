/*
 * Exercises the alchemy system in a running game: brewing chemistry, pill data and migration of
 * its saved format, the jade bottle container and its menu, timed pill effects on a player, and
 * forge-based crafting of pills. Most tests build pill stacks through the batch helper, which
 * brews a formula from exactly its required herbs, and act on fake players from the player helper,
 * whose fixed starting Qi of 500 some expectations depend on. Tests that consume more than one
 * pill on the same player clear the NextCultivationPill persistent tag between consumptions.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * All tests below use the same fate_test template; with the prefix flag set to false, that
 * template name is used as written and not prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_alchemy")
@PrefixGameTestTemplate(false)
public final class AlchemyGameTests {
    /**
     * Builds a fresh fake player with a random profile id, so two players made in one test never
     * share identity. It places the player at relative block 1,1,1 and resets it to a known
     * cultivation state. The Qi of 500 set here is the base the spell discount test subtracts from
     * (500 - 90 = 410).
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "alchemy-test"));
        // Converts the structure-relative position to an absolute one before placing the player;
        // the +0.5 on x and z centres it in the block.
        BlockPos pos = h.m_177449_(new BlockPos(1, 1, 1));
        p.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        // Zero thoughts and zero progress give the percentage recovery and instant-cultivation
        // checks a clean baseline to measure gains from.
        ModAttachments.setData(p, ModAttachments.getData(p).withCultivationLevel("筑基前期").withQi(500).withThoughts(0).withCultivationProgress(0L));
        ServerEvents.syncPlayerData(p);
        return p;
    }

    /**
     * Brews the formula from exactly its required herbs and wraps the result as a pill stack, so
     * the stack carries the formula's base effects and base yield (five, or six for juling, per
     * the base recipe test).
     */
    private static ItemStack batch(String id) {
        AlchemyChemistry.Formula f = AlchemyChemistry.formula(id);
        return PillData.create(AlchemyChemistry.brew(f, f.required()));
    }

    /**
     * Checks that extra herbs can only strengthen or lengthen effects the formula already has; a
     * herb whose effect the pill lacks is either ignored or ruins the batch, depending on the
     * herb.
     */
    @GameTest(m_177046_ = "fate_test") public static void extraHerbsCannotIntroduceNewPillAbilities(GameTestHelper h){
        AlchemyChemistry.Formula healing=AlchemyChemistry.formula("huichun");
        HashMap<String,Integer> herbs=new HashMap<>(healing.required());
        // merge adds one ninglu_zhi on top of any count already required instead of overwriting
        // it, so the formula's own amount stays intact.
        herbs.merge("ninglu_zhi",1,Integer::sum);
        AlchemyChemistry.Batch boosted=AlchemyChemistry.brew(healing,herbs);
        // The boosted HEALTH amount must exceed the formula's own HEALTH amount, showing the
        // herb's matching effect is added on top rather than replacing it.
        h.m_246336_(!boosted.failed()&&boosted.effects().get(AlchemyChemistry.Effect.HEALTH).amount()>healing.effects().get(AlchemyChemistry.Effect.HEALTH).amount(),"Mixed healing/Qi herb strengthens healing");
        // The same herb must not bring in QI or DEFENSE, because the base formula has neither.
        h.m_246336_(!boosted.effects().containsKey(AlchemyChemistry.Effect.QI)&&!boosted.effects().containsKey(AlchemyChemistry.Effect.DEFENSE),"Unrelated medicinal effects are ignored rather than introduced");

        // Each case restarts from a fresh copy of the required map so the previous case's
        // additions do not leak in; put sets the extra herb to exactly one.
        herbs=new HashMap<>(healing.required());herbs.put("lingquan_leaf",1);
        AlchemyChemistry.Batch failed=AlchemyChemistry.brew(healing,herbs);
        // A failed batch turns into ash through PillData.create rather than into a pill without
        // effects.
        h.m_246336_(failed.failed()&&PillData.create(failed).m_150930_(ModItems.ASHES.get()),"Qi-only herb in healing pill destroys the whole batch");
        herbs=new HashMap<>(healing.required());herbs.put("ningling_flower",1);
        // ningling_flower ruins this pill but strengthens huiling and qingling further down, so
        // the same herb is accepted or rejected depending on the effects the base formula already
        // has.
        h.m_246336_(AlchemyChemistry.brew(healing,herbs).failed(),"Qi multiplier cannot modify a pill without Qi recovery");
        herbs=new HashMap<>(healing.required());herbs.put("catalyst_blossom",1);
        AlchemyChemistry.Batch longer=AlchemyChemistry.brew(healing,herbs);
        // catalyst_blossom must push HEALTH ticks above 120 while no separate DURATION entry
        // appears, so a duration herb acts only on effects already present.
        h.m_246336_(!longer.failed()&&longer.effects().get(AlchemyChemistry.Effect.HEALTH).ticks()>120&&!longer.effects().containsKey(AlchemyChemistry.Effect.DURATION),
                "Duration herb modifies existing healing instead of creating a separate ability");

        AlchemyChemistry.Formula qi=AlchemyChemistry.formula("huiling");
        herbs=new HashMap<>(qi.required());herbs.merge("qingling_grass",1,Integer::sum);
        // The first brew is checked for success and the second, made from the same map, for the
        // absence of CULTIVATION.
        h.m_246336_(!AlchemyChemistry.brew(qi,herbs).failed()&&!AlchemyChemistry.brew(qi,herbs).effects().containsKey(AlchemyChemistry.Effect.CULTIVATION),"Mixed Qi/cultivation herb cannot introduce cultivation to Qi-only pill");

        // Repeats the incompatible-herb case through the real forge, taking the recipe from the
        // huichun formula slip.
        ForgingSystem.ForgingRecipe recipe=ForgingSystem.recipe(new ItemStack(AlchemyContent.FORMULAS.get("huichun").get()));
        ArrayList<ItemStack> inputs=new ArrayList<>();
        // Each required count becomes that many one-item stacks, e.g. a count of 3 adds three
        // stacks of one.
        recipe.required().forEach((item,count)->{for(int i=0;i<count;i++)inputs.add(new ItemStack(item));});
        // Looks lingquan_leaf up by id in the item registry; it is the additive that ruined the
        // chemistry-only brew above.
        inputs.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod","lingquan_leaf"))));
        // 64 high spirit stones meet the spirit-stone requirement that, as the slip test shows,
        // the herbs alone do not satisfy.
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),64));
        ItemStack output=ForgingSystem.createMold(recipe,inputs,1200.0,"normal_fire");
        // The forge must give ash in a count of 5, the whole batch, not a single ash or nothing.
        h.m_246336_(output.m_150930_(ModItems.ASHES.get())&&output.m_41613_()==5,"Real forge path returns full ash yield for incompatible additives");
        h.m_177412_();
    }

    /**
     * Checks that percentage doses scale with the player's real maximum and that sub-unit gains
     * per tick add up instead of being dropped.
     */
    @GameTest(m_177046_ = "fate_test") public static void percentageRecoveryUsesActualMaximumsAndCarriesFractions(GameTestHelper h){
        FakePlayer p=player(h);
        // Health is set to 4 and the actual maximum is read afterwards, so the expectation follows
        // whatever maximum the cultivation level gives.
        p.m_21153_(4);float maximum=p.m_21233_();
        // A hand-built batch with a HEALTH amount of 1 over 120 ticks; after all 120 ticks health
        // must be 4 plus one percent of the maximum, e.g. 4.2 for a maximum of 20.
        ItemStack custom=PillData.create(new AlchemyChemistry.Batch("huichun",1,java.util.Map.of(), java.util.Map.of(AlchemyChemistry.Effect.HEALTH,new AlchemyChemistry.Dose(1,120)),100,0,"superior",false));
        AlchemyEffects.consume(p,custom);for(int i=0;i<120;i++)AlchemyEffects.tickPlayer(p);
        h.m_246336_(Math.abs(p.m_21223_()-(4+maximum*.01))<.001,"One percent restores a fraction of actual cultivation HP: "+p.m_21223_()+", maximum="+maximum);

        // Clears the marker tag and zeroes Qi and thoughts so the second pill can be consumed and
        // its gains measured from nothing.
        p.getPersistentData().m_128473_("NextCultivationPill");ModAttachments.setData(p,ModAttachments.getData(p).withQi(0).withThoughts(0));
        // QI and SENSE are each 1 percent spread over 200 ticks, so every tick adds only a small
        // fraction of a point, which would be lost if each tick rounded on its own.
        custom=PillData.create(new AlchemyChemistry.Batch("qingling",1,java.util.Map.of(), java.util.Map.of(AlchemyChemistry.Effect.QI,new AlchemyChemistry.Dose(1,200),AlchemyChemistry.Effect.SENSE,new AlchemyChemistry.Dose(1,200)),100,0,"superior",false));
        AlchemyEffects.consume(p,custom);for(int i=0;i<200;i++)AlchemyEffects.tickPlayer(p);
        int maxQi=CultivationLevels.getLevelDef(ModAttachments.getData(p).cultivationLevel()).maxQi()+ModAttachments.getData(p).maxQiBonus();
        // Integer division gives the expected whole points, e.g. a maximum Qi of 1000 gives 10;
        // the thoughts part shows that the SENSE dose is what raises thoughts here.
        h.m_246336_(ModAttachments.getData(p).qi()==maxQi/100&&ModAttachments.getData(p).thoughts()==ModAttachments.getData(p).maxThoughts()/100,"Small percentage recovery accumulates across ticks instead of losing each fraction");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks that a pill saved in the older fixed-amount format is read through a conversion to
     * the current percentage dose.
     */
    @GameTest(m_177046_ = "fate_test") public static void savedFixedDosesMigrateToPercentageTooltips(GameTestHelper h){
        // The tags built next mimic the saved layout CultivationPill, Effects, HEALTH with Amount
        // and Ticks, and carry no DoseVersion entry, unlike the next test, which sets it to 2.
        ItemStack stack=new ItemStack(AlchemyContent.pill("huichun"));
        CompoundTag dose=new CompoundTag();dose.m_128347_("Amount",12);dose.m_128405_("Ticks",120);
        CompoundTag effects=new CompoundTag();effects.m_128365_("HEALTH",dose);
        CompoundTag data=new CompoundTag();data.m_128365_("Effects",effects);
        CompoundTag root=new CompoundTag();root.m_128365_("CultivationPill",data);
        StackData.set(stack,DataComponents.CUSTOM_DATA,CustomData.of(root));
        // A stored Amount of 12 must read as 6, so the missing version entry leads to the
        // conversion here.
        h.m_246336_(PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH).amount()==6,"Old twelve-HP batch migrates through percentage conversion to current six-percent recovery");
        // The tooltip line built from the converted dose must show 6%, a percent unit rather than
        // a raw HP figure.
        h.m_246336_(PillData.effectLine(AlchemyChemistry.Effect.HEALTH,PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH)).getString().contains("6%"),"Tooltip uses actual percentage unit");
        // mingmu's NIGHT_VISION amount must stay at 100, which the message treats as a
        // hundred-percent activation.
        h.m_246336_(AlchemyChemistry.formula("mingmu").effects().get(AlchemyChemistry.Effect.NIGHT_VISION).amount()==100,"Existing guaranteed utility effect stays a hundred-percent activation");
        h.m_177412_();
    }

    /**
     * Checks that a pill already saved at DoseVersion 2 keeps its potency and duration bonus
     * through the current balance step and a save and reload, without reads rewriting stored data.
     */
    @GameTest(m_177046_ = "fate_test") public static void savedPillBalancePreservesBonusesAndSurvivesReload(GameTestHelper h){
        ItemStack stack=batch("huiling");
        // Works on a copy of the stack's custom tag and writes it back afterwards; root stays the
        // reference that later reads are compared against.
        CompoundTag root=StackData.get(stack,DataComponents.CUSTOM_DATA).copyTag();
        CompoundTag data=root.m_128469_("CultivationPill");data.m_128405_("DoseVersion",2);
        CompoundTag dose=data.m_128469_("Effects").m_128469_("QI");
        // 62.5 over 300 ticks stands for a boosted, lengthened version-2 Qi dose; the expected
        // read of 6.25 means a version-2 amount is divided by ten.
        dose.m_128347_("Amount",62.5);dose.m_128405_("Ticks",300);
        StackData.set(stack,DataComponents.CUSTOM_DATA,CustomData.of(root));
        // Serialises the whole stack and parses it back, so the checks run on data that went
        // through the save format.
        CompoundTag saved=stack.m_41739_(new CompoundTag());
        ItemStack restored=PersistenceCompat.parseOptional(saved);
        // Three reads in a row must each give 6.25 and leave the tag equal to root; a read that
        // stored its result would give 0.625 on the second pass.
        for(int i=0;i<3;i++){
            AlchemyChemistry.Dose current=PillData.effects(restored).get(AlchemyChemistry.Effect.QI);
            h.m_246336_(current.amount()==6.25&&current.ticks()==300,"Saved potency bonus and extended duration survive balance migration");
            h.m_246336_(StackData.get(restored,DataComponents.CUSTOM_DATA).copyTag().equals(root),"Repeated tooltip reads never compound migration or mutate saved metadata");
        }

        FakePlayer p=player(h);ModAttachments.setData(p,ModAttachments.getData(p).withQi(0));
        AlchemyEffects.consume(p,restored);for(int i=0;i<300;i++)AlchemyEffects.tickPlayer(p);
        // Consuming the restored pill over its 300 ticks must give floor(maxQi × 0.0625), e.g. 62
        // for a maximum of 1000.
        h.m_246336_(ModAttachments.getData(p).qi()==(int)Math.floor((CultivationLevels.getLevelDef(ModAttachments.getData(p).cultivationLevel()).maxQi()+ModAttachments.getData(p).maxQiBonus())*.0625),"Saved pill consumption uses rebalanced recovery");
        // A fresh huiling batch reads 5, not 0.5, so current data is not divided again.
        h.m_246336_(PillData.effects(batch("huiling")).get(AlchemyChemistry.Effect.QI).amount()==5,"New batches are not migrated again");
        // pozhang's NEXT_MELEE of 25 is the bonus that turns a 4-damage hit into 5 in the melee
        // test.
        h.m_246336_(PillData.effects(batch("pozhang")).get(AlchemyChemistry.Effect.NEXT_MELEE).amount()==25,"Unchanged pills retain their power");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Runs every formula on its exact recipe, then probes additive strengthening and input
     * matching.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void baseRecipesRetainExactEffects(GameTestHelper h) {
        for (AlchemyChemistry.Formula f : AlchemyChemistry.FORMULAS) {
            AlchemyChemistry.Batch b = AlchemyChemistry.brew(f, f.required());
            h.m_246336_(!b.failed(), f.id() + " base recipe must succeed");
            // Effects must equal the formula's listed effects exactly, with no drift from the
            // brewing math.
            h.m_246336_(b.effects().equals(f.effects()), f.id() + " exact base effects: " + b.effects());
            // juling alone yields 6 per brew; every other formula yields 5.
            h.m_246336_(b.count() == (f.id().equals("juling") ? 6 : 5), "Batch yield");
        }
        HashMap<String,Integer> herbs=new HashMap<>(AlchemyChemistry.formula("huiling").required());herbs.put("ningling_flower",1);
        // ningling_flower's 25 percent multiplier takes huiling's 5 percent QI to 5 × 1.25 = 6.25.
        h.m_246336_(AlchemyChemistry.brew(AlchemyChemistry.formula("huiling"),herbs).effects().get(AlchemyChemistry.Effect.QI).amount()==6.25,"25 percent multiplier strengthens 5 percent Qi recovery to 6.25 percent");
        // Two qingling_grass are not enough for qingling, so matching requires the full recipe.
        h.m_246336_(!AlchemyChemistry.matches(AlchemyChemistry.formula("qingling"),Map.of("qingling_grass",2)),"Missing ingredients rejected");
        // 64 qingling_grass plus one ninglu_zhi exceed what the matcher accepts, so extra input
        // has an upper bound.
        h.m_246336_(!AlchemyChemistry.matches(AlchemyChemistry.formula("qingling"),Map.of("qingling_grass",64,"ninglu_zhi",1)),"Over-limit inputs rejected");
        h.m_177412_();
    }

    /**
     * Checks that a strong conflict between opposing herbs ruins the batch, that a harmonising
     * herb lowers the conflict enough to save it, and that one mild opposing herb is tolerated.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void conflictsDestroyEntireBatchAndHarmonyRescuesIt(GameTestHelper h) {
        AlchemyChemistry.Formula original = AlchemyChemistry.formula("chiyan");
        // A test formula that borrows chiyan's herbs but carries six effects, giving the conflict
        // math a range of effects to act on.
        AlchemyChemistry.Formula f = new AlchemyChemistry.Formula("chemistry_test", original.required(), Map.of(
                AlchemyChemistry.Effect.FIRE_DAMAGE, new AlchemyChemistry.Dose(15, 1200),
                AlchemyChemistry.Effect.COLD_RESIST, new AlchemyChemistry.Dose(20, 1200),
                AlchemyChemistry.Effect.FIRE_RESIST, new AlchemyChemistry.Dose(25, 1200),
                AlchemyChemistry.Effect.CLEAR_MIND, new AlchemyChemistry.Dose(100, 0),
                AlchemyChemistry.Effect.QI, new AlchemyChemistry.Dose(10, 200),
                AlchemyChemistry.Effect.HEALTH, new AlchemyChemistry.Dose(20, 200)), 5, 5, 0);
        HashMap<String,Integer> herbs = new HashMap<>(f.required());
        // Eight each of the two opposing herbs make the conflict the message calls water against
        // fire; put replaces any required count of these herbs.
        herbs.put("chiyan_flower", 8);
        herbs.put("xuanbing_lotus", 8);
        AlchemyChemistry.Batch failed = AlchemyChemistry.brew(f, herbs);
        h.m_246336_(failed.failed(), "Strong water/fire conflict fails");
        ItemStack ash = PillData.create(failed);
        // Failure turns the batch into 5 ash, the full count, not part of it.
        h.m_246336_(ash.m_150930_(ModItems.ASHES.get()) && ash.m_41613_() == 5, "Whole batch becomes five ash");

        // Three harmonizing_herb go on top of the conflicting map; conflict() must fall below the
        // failed value and the batch must succeed.
        herbs.put("harmonizing_herb", 3);
        AlchemyChemistry.Batch stable = AlchemyChemistry.brew(f, herbs);
        h.m_246336_(!stable.failed()&&stable.conflict()<failed.conflict(),"Harmony rescues conflict");

        // Starts again from the required herbs so that a single ninglu_zhi is added, far milder
        // than the eight-and-eight case.
        HashMap<String,Integer> mild=new HashMap<>(f.required());mild.put("ninglu_zhi",1);
        h.m_246336_(!AlchemyChemistry.brew(f,mild).failed(),"Small opposing addition does not automatically fail");
        h.m_177412_();
    }

    /**
     * Checks that pills stack by their data, that pill data survives save and load, that different
     * stats keep stacks apart, and that legacy item ids resolve.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void batchDataStacksAndSurvivesSaving(GameTestHelper h) {
        // Two separate brews of the same formula must produce equal data so their stacks can
        // merge.
        ItemStack first = batch("qingling");
        ItemStack second = batch("qingling");
        h.m_246336_(ItemStack.m_150942_(first, second), "Identical batches stack");

        GameApi.registryAccess(h.m_177100_());
        // The stack is serialised and parsed back; the result must still match the original and
        // keep its count of 5.
        ItemStack restored = PersistenceCompat.parseOptional(first.m_41739_(new CompoundTag()));
        h.m_246336_(ItemStack.m_150942_(first, restored) && restored.m_41613_() == 5, "Pill data survives save/load");

        HashMap<String,Integer> herbs=new HashMap<>(AlchemyChemistry.formula("qingling").required());herbs.put("ningling_flower",1);
        ItemStack improved=PillData.create(AlchemyChemistry.brew(AlchemyChemistry.formula("qingling"),herbs));
        // The boosted pill uses the same item, but its different effects must stop it stacking
        // with the base pill.
        h.m_246336_(first.m_41720_() == improved.m_41720_() && !ItemStack.m_150942_(first,improved),"Modified stats use same item but separate stack");

        // Each retired Qi pill id must resolve through the item registry to the current huiling
        // pill item.
        for (String id : List.of("low_qi_recovery_pill","middle_qi_recovery_pill","high_qi_recovery_pill"))
            h.m_246336_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod",id))==AlchemyContent.pill("huiling"),"Legacy item alias");
        h.m_177412_();
    }

    /**
     * Checks bottle filling up to its capacity of 32, refusal of mismatched pills, refusal to swap
     * the bottle into itself, persistence of contents, and extraction without loss.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void bottleCapacityMatchingAndSaveLoad(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        p.m_150109_().m_6836_(0, bottle);
        // The last argument matches the inventory slot the bottle was just placed in.
        JadeBottleMenu bottleMenu = new JadeBottleMenu(1, p.m_150109_(), 0);
        ItemStack pills = batch("qingling");
        // Stacks of 16, 16 and 8 put 40 pills against a capacity of 32.
        p.m_150109_().m_6836_(9, pills.m_255036_(16));
        p.m_150109_().m_6836_(10, pills.m_255036_(16));
        ItemStack remainder=pills.m_255036_(8);
        p.m_150109_().m_6836_(11, remainder);
        // The test relies on menu slots 1 to 3 reaching inventory slots 9 to 11; the expected
        // outcome is 16 + 16 = 32 bottled, with the 8-pill stack left as it is once the bottle is
        // full.
        bottleMenu.m_7648_(p,1);bottleMenu.m_7648_(p,2);bottleMenu.m_7648_(p,3);
        // remainder is the very stack placed in slot 11, so its count shows the overflow stayed
        // where it was.
        h.m_246336_(JadeBottleItem.contents(bottle).m_41613_()==32&&remainder.m_41613_()==8,"Legal 16-pill stacks fill 32 capacity without losing overflow");
        // A huichun pill is refused because the bottle already holds qingling.
        h.m_246336_(!bottleMenu.m_38853_(0).m_5857_(batch("huichun")), "Different pill rejected");
        HashMap<String,Integer> herbs=new HashMap<>(AlchemyChemistry.formula("qingling").required());herbs.put("ningling_flower",1);
        // The same item with boosted stats is refused too, so the match covers pill data, not just
        // the item.
        h.m_246336_(!bottleMenu.m_38853_(0).m_5857_(PillData.create(AlchemyChemistry.brew(AlchemyChemistry.formula("qingling"),herbs))), "Different stats rejected");
        // A swap between the bottle slot and hotbar slot 0 targets the slot holding the bottle
        // itself; the bottle must stay in place.
        bottleMenu.m_150399_(0, 0, ClickType.SWAP, p);
        h.m_246336_(p.m_150109_().m_8020_(0) == bottle, "Held bottle cannot swap into itself");
        GameApi.registryAccess(h.m_177100_());
        // Serialises the bottle and parses it back; all 32 stored pills must come through.
        ItemStack saved = PersistenceCompat.parseOptional(bottle.m_41739_(new CompoundTag()));
        h.m_246336_(JadeBottleItem.contents(saved).m_41613_() == 32, "Bottle contents persist");
        p.m_150109_().m_6836_(0, saved);
        // Reopens a menu on the restored bottle; its slot must show all 32 pills on opening, and
        // the stored contents must not be trimmed to one loose stack.
        bottleMenu = new JadeBottleMenu(2, p.m_150109_(), 0);
        h.m_246336_(JadeBottleItem.contents(saved).m_41613_()==32&&bottleMenu.m_38853_(0).m_7993_().m_41613_()==32,"Opening saved full bottle preserves all 32 pills");
        // A shift-click on the bottle slot moves everything out into the inventory.
        bottleMenu.m_150399_(0,0,ClickType.QUICK_MOVE,p);
        h.m_246336_(JadeBottleItem.contents(saved).m_41619_(), "Extracting saved bottle empties its contents");
        // 32 extracted plus the 8 still in slot 11 give the expected 40.
        h.m_246336_(p.m_150109_().f_35974_.stream().filter(s->s.m_150930_(AlchemyContent.pill("qingling"))).mapToInt(ItemStack::m_41613_).sum()==40, "No pill duplication or loss");
        // Every inventory stack must stay within its own maximum, so the 32 extracted pills cannot
        // land as one stack.
        h.m_246336_(p.m_150109_().f_35974_.stream().allMatch(s->s.m_41619_()||s.m_41613_()<=s.m_41741_()), "Shift extraction creates only legal inventory stacks");
        p.m_146870_();
        h.m_177412_();
    }

    /**
     * Checks that cursor pickup, hotbar swaps and shift-clicks from a full bottle never create a
     * loose stack above 16, and that no pill is lost.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void bottlePickupAndHotbarRespectLoosePillStackLimit(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        JadeBottleItem.store(bottle, batch("qingling").m_255036_(32));
        p.m_150109_().m_6836_(0, bottle);
        JadeBottleMenu m = new JadeBottleMenu(1, p.m_150109_(), 0);

        // Picking up from a 32-pill bottle takes 16 and leaves 16 inside; the second click puts
        // the cursor pills back.
        m.m_150399_(0, 0, ClickType.PICKUP, p);
        h.m_246336_(m.m_142621_().m_41613_()==16&&JadeBottleItem.contents(bottle).m_41613_()==16, "Normal pickup takes 16 and leaves 16 bottled");
        m.m_150399_(0, 0, ClickType.PICKUP, p);
        h.m_246336_(m.m_142621_().m_41619_()&&JadeBottleItem.contents(bottle).m_41613_()==32, "Returning cursor pills restores full bottle without loss");

        // A swap with hotbar slot 1 fills the empty slot with 16.
        m.m_150399_(0, 1, ClickType.SWAP, p);
        h.m_246336_(p.m_150109_().m_8020_(1).m_41613_()==16&&JadeBottleItem.contents(bottle).m_41613_()==16, "Empty hotbar receives 16 and leaves 16 bottled");
        // Menu slot 29 reaches hotbar slot 1 (one bottle slot, 27 main slots, then hotbar 0 at
        // 28), matching slots 1 to 3 reaching inventory 9 to 11 earlier; quick-moving it refills
        // the bottle to 32.
        m.m_7648_(p,29);
        h.m_246336_(JadeBottleItem.contents(bottle).m_41613_()==32&&p.m_150109_().m_8020_(1).m_41619_(), "Hotbar pills can refill bottle");
        // A fresh 16-pill stack now fills hotbar slot 1, so swapping in the full bottle's contents
        // would exceed the loose limit; the swap must change nothing.
        p.m_150109_().m_6836_(1, batch("qingling").m_255036_(16));
        m.m_150399_(0, 1, ClickType.SWAP, p);
        h.m_246336_(JadeBottleItem.contents(bottle).m_41613_()==32&&p.m_150109_().m_8020_(1).m_41613_()==16, "Full bottle cannot swap an oversized stack into occupied hotbar");
        m.m_150399_(0, 0, ClickType.QUICK_MOVE, p);
        // The 32 bottled pills plus the 16 in the hotbar give 48.
        h.m_246336_(p.m_150109_().f_35974_.stream().filter(s->s.m_150930_(AlchemyContent.pill("qingling"))).mapToInt(ItemStack::m_41613_).sum()==48, "Blocked swap and later extraction conserve every pill");
        h.m_246336_(p.m_150109_().f_35974_.stream().allMatch(s->s.m_41619_()||s.m_41613_()<=s.m_41741_()), "All extracted pills remain within normal stack limit");
        p.m_146870_();
        h.m_177412_();
    }

    /**
     * Checks that throwing from a full bottle drops only one loose stack of 16 and keeps the rest
     * bottled.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void bottleThrowRespectsLoosePillStackLimit(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        JadeBottleItem.store(bottle, batch("qingling").m_255036_(32));
        p.m_150109_().m_6836_(0, bottle);
        JadeBottleMenu m = new JadeBottleMenu(1, p.m_150109_(), 0);
        // The throw click uses button 1 on the bottle slot; item entities near the player that
        // hold qingling pills are then gathered.
        m.m_150399_(0, 1, ClickType.THROW, p);
        List<ItemEntity> drops = h.m_177100_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(4),
            e -> e.m_32055_().m_150930_(AlchemyContent.pill("qingling")));
        // 16 must stay bottled and the drops must total 16, so nothing vanishes and no over-limit
        // stack is thrown.
        h.m_246336_(JadeBottleItem.contents(bottle).m_41613_()==16
            && drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum()==16, "Throwing full bottle drops 16 and retains 16");
        h.m_246336_(drops.stream().allMatch(e -> e.m_32055_().m_41613_()<=e.m_32055_().m_41741_()), "World drops obey pill stack limit");
        // Removes the dropped entities and the player so they do not remain in the shared
        // template.
        drops.forEach(Entity::m_146870_);p.m_146870_();
        h.m_177412_();
    }

    /**
     * Checks that using a bottle takes one pill from its contents rather than the bottle, that an
     * immediate second use changes nothing, and that using the last pill leaves an empty bottle.
     */
    @GameTest(m_177046_="fate_test")
    public static void bottleUseConsumesOnlyOneAndRetainsBottle(GameTestHelper h){
        FakePlayer p=player(h);
        ItemStack bottle=new ItemStack(AlchemyContent.BOTTLE.get());
        ItemStack pills=batch("qingling");pills.m_41764_(24);
        JadeBottleItem.store(bottle,pills);p.m_21008_(InteractionHand.MAIN_HAND,bottle);
        // Calls the item's use method directly while the bottle is in the main hand.
        bottle.m_41720_().m_7203_(h.m_177100_(),p,InteractionHand.MAIN_HAND);
        // 24 stored becomes 23 while the bottle stack itself stays at a count of 1.
        h.m_246336_(bottle.m_41613_()==1&&JadeBottleItem.contents(bottle).m_41613_()==23,"24 becomes 23 without consuming bottle");
        bottle.m_41720_().m_7203_(h.m_177100_(),p,InteractionHand.MAIN_HAND);
        // A second use right away must leave 23; the NextCultivationPill tag is cleared before the
        // next use, as in other tests that consume twice.
        h.m_246336_(JadeBottleItem.contents(bottle).m_41613_()==23,"Cooldown prevents duplicate use");
        // Reuses the pills stack, now set to 1, and stores it again, replacing the bottle's 23.
        p.getPersistentData().m_128473_("NextCultivationPill");pills.m_41764_(1);JadeBottleItem.store(bottle,pills);
        bottle.m_41720_().m_7203_(h.m_177100_(),p,InteractionHand.MAIN_HAND);
        h.m_246336_(JadeBottleItem.contents(bottle).m_41619_()&&bottle.m_41613_()==1,"Last pill leaves empty bottle");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks instant cultivation, Qi spread over time, recovery of thoughts and HP, and a timed
     * cultivation bonus that runs out.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void timedRecoveryAndBuffExpiry(GameTestHelper h) {
        FakePlayer p=player(h);ModAttachments.setData(p,ModAttachments.getData(p).withQi(0));
        h.m_246336_(AlchemyEffects.consume(p,batch("qingling")),"Consume Qingling");
        long need=CultivationLevels.getTotalQiNeeded(ModAttachments.getData(p).cultivationLevel());
        int maxQi=CultivationLevels.getLevelDef(ModAttachments.getData(p).cultivationLevel()).maxQi()+ModAttachments.getData(p).maxQiBonus();
        // qingling adds 0.1 percent of the stage requirement at once, truncated, e.g. 1200 of a
        // 1,200,000 requirement.
        h.m_246336_(ModAttachments.getData(p).cultivationProgress()==(long)(need*.001),"Instant cultivation is 0.1 percent of stage requirement");
        for(int i=0;i<100;i++)AlchemyEffects.tickPlayer(p);
        // After 100 of the 200 ticks half of the 3 percent dose has arrived: floor(maxQi × 0.015),
        // e.g. 15 of 1000.
        h.m_246336_(ModAttachments.getData(p).qi()==(int)Math.floor(maxQi*.015),"1.5 percent of max Qi at halfway");
        for(int i=0;i<100;i++)AlchemyEffects.tickPlayer(p);
        h.m_246336_(ModAttachments.getData(p).qi()==(int)Math.floor(maxQi*.03),"Three percent of max Qi over ten seconds");

        p.getPersistentData().m_128473_("NextCultivationPill");AlchemyEffects.consume(p,batch("yangshen"));
        for(int i=0;i<200;i++)AlchemyEffects.tickPlayer(p);
        // yangshen restores 5 percent of maximum thoughts over the 200 ticks, truncated, e.g. 5 of
        // 100.
        h.m_246336_(ModAttachments.getData(p).thoughts()==(int)(ModAttachments.getData(p).maxThoughts()*.05),"Five percent of mental capacity restored");

        // Health is set to 4 before huichun so the 6 percent gain is measurable; min caps the
        // expectation at the maximum, e.g. 4 + 20 × 0.06 = 5.2.
        p.getPersistentData().m_128473_("NextCultivationPill");p.m_21153_(4);float maxHp=p.m_21233_();AlchemyEffects.consume(p,batch("huichun"));
        for(int i=0;i<120;i++)AlchemyEffects.tickPlayer(p);
        h.m_246336_(Math.abs(p.m_21223_()-Math.min(p.m_21233_(),4+maxHp*.06))<.002,"Six percent of maximum HP over six seconds: "+p.m_21223_());

        p.getPersistentData().m_128473_("NextCultivationPill");AlchemyEffects.consume(p,batch("juling"));
        // A base gain of 100 becomes 110 while juling's bonus runs.
        h.m_246336_(AlchemyEffects.cultivationGain(p,100)==110,"Ten-percent cultivation bonus active");
        // 2400 ticks, two minutes at 20 ticks a second, are expected to outlast the bonus, after
        // which 100 stays 100.
        for(int i=0;i<2400;i++)AlchemyEffects.tickPlayer(p);
        h.m_246336_(AlchemyEffects.cultivationGain(p,100)==100,"Cultivation bonus expires");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks that each formula is a forge slip whose recipe fits the old ding, needs spirit
     * stones, and gives the same pill and effects as brewing directly.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void formulasUseForgeSlipsAndKeepPillChemistry(GameTestHelper h){
        for(AlchemyChemistry.Formula formula:AlchemyChemistry.FORMULAS){
            ItemStack slip=new ItemStack(AlchemyContent.FORMULAS.get(formula.id()).get());
            h.m_246336_(slip.m_41720_() instanceof ForgingYujianItem,"Formula is a real forge slip");
            ForgingSystem.ForgingRecipe recipe=ForgingSystem.recipe(slip);
            // Recipes must output directly and use at most 10 ingredient slots.
            h.m_246336_(recipe!=null&&recipe.directOutput()&&recipe.ingredientSlotCount()<=10,"Recipe fits old crude iron ding");
            ArrayList<ItemStack>inputs=new ArrayList<>();
            recipe.required().forEach((item,count)->{for(int i=0;i<count;i++)inputs.add(new ItemStack(item));});
            // Herbs alone must fail the material check; the 64 high spirit stones added next must
            // make it pass.
            h.m_246336_(!ForgingSystem.hasRequiredMaterials(recipe,inputs),"Old spirit-stone requirement applies");
            inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),64));
            h.m_246336_(ForgingSystem.hasRequiredMaterials(recipe,inputs),"Base herbs and spirit stones accepted");
            // The forged output must be the formula's pill at its yield_2 count, with effects
            // equal to a direct brew of the same herbs.
            ItemStack output=ForgingSystem.createMold(recipe,inputs,1200,"normal_fire");
            h.m_246336_(output.m_150930_(AlchemyContent.pill(formula.id()))&&output.m_41613_()==formula.yield_2(),"Forge produces correct pill batch");
            h.m_246336_(PillData.effects(output).equals(AlchemyChemistry.brew(formula,formula.required()).effects()),"Forge retains medicinal effects");
            // The forge's own metadata must be written as well, checked through the average_temp
            // key under its forging tag.
            h.m_246336_(HigherWeaponItem.data(output).m_128469_("immortal_cultivation_mod.forging").m_128441_("average_temp"),"Old forge quality and temperature metadata retained");
        }
        // The older alchemy menu opened for qingling must refuse button 0, so it cannot make pills
        // outside the forge.
        FakePlayer p=player(h);AlchemyMenu menu=new AlchemyMenu(1,p.m_150109_(),p.m_20183_(),"qingling");
        h.m_246336_(!menu.m_6366_(p,0),"Old instant furnace menu cannot bypass forging");
        // The bottle slip must also resolve to a forge recipe whose result is the bottle item.
        ForgingSystem.ForgingRecipe bottle=ForgingSystem.recipe(new ItemStack(AlchemyContent.BOTTLE_SLIP.get()));
        h.m_246336_(bottle!=null&&ForgingSystem.resultItem(bottle)==AlchemyContent.BOTTLE.get(),"Bottle uses old forging system too");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks that utility pills apply timed vanilla effects, clear and block the debuffs they
     * guard against, and grant amplified effects.
     */
    @GameTest(m_177046_="fate_test")
    public static void newProtectionAndPotionEffects(GameTestHelper h){
        FakePlayer p=player(h);
        // 3600 ticks is three minutes at 20 ticks a second.
        h.m_246336_(AlchemyEffects.consume(p,batch("mingmu"))&&p.m_21124_(MobEffects.f_19611_).m_19557_()==3600,"Night Vision lasts three minutes");
        p.getPersistentData().m_128473_("NextCultivationPill");
        h.m_246336_(AlchemyEffects.consume(p,batch("bishui"))&&p.m_21124_(MobEffects.f_19608_).m_19557_()==3600,"Water Breathing lasts three minutes");
        // Two debuffs are applied for 200 ticks so dingshen has something to clear.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_,200));p.m_7292_(new MobEffectInstance(MobEffects.f_19613_,200));
        p.getPersistentData().m_128473_("NextCultivationPill");AlchemyEffects.consume(p,batch("dingshen"));
        h.m_246336_(!p.m_21023_(MobEffects.f_19597_)&&!p.m_21023_(MobEffects.f_19613_),"Steady Mind removes both debuffs");
        // A debuff applied after dingshen must not take hold, so its protection outlasts the
        // consume call.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19613_,100));
        h.m_246336_(!p.m_21023_(MobEffects.f_19613_),"Steady Mind prevents weakness");
        p.getPersistentData().m_128473_("NextCultivationPill");AlchemyEffects.consume(p,batch("bixie"));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19615_,100));
        h.m_246336_(!p.m_21023_(MobEffects.f_19615_),"Wither Ward prevents wither");

        // A second fresh player keeps tiegu's effects apart from those already on p.
        FakePlayer bone=player(h);AlchemyEffects.consume(bone,batch("tiegu"));
        // Amplifiers count from 0 for level I, so 2 and 1 mean levels III and II; 900 ticks is 45
        // seconds.
        h.m_246336_(bone.m_21124_(MobEffects.f_19606_).m_19557_()==900&&bone.m_21124_(MobEffects.f_19597_).m_19557_()==900&&
            bone.m_21124_(MobEffects.f_19606_).m_19564_()==2&&bone.m_21124_(MobEffects.f_19597_).m_19564_()==1,"Iron Bone grants Resistance III and Slowness II for 45 seconds");
        p.m_146870_();bone.m_146870_();h.m_177412_();
    }

    /**
     * Checks that xumai arms a regen that starts only below 20 percent health, restores 20 percent
     * over 900 ticks, and fires once.
     */
    @GameTest(m_177046_="fate_test")
    public static void emergencyRegenTriggersOnce(GameTestHelper h){
        FakePlayer p=player(h);AlchemyEffects.consume(p,batch("xumai"));
        float maximum=p.m_21233_();
        p.m_21153_(maximum*.3F);AlchemyEffects.tickPlayer(p);
        // 30 percent and exactly 20 percent must not start it, so the threshold is strictly below
        // 20.
        h.m_246336_(!AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.HEALTH),"Thirty percent health no longer triggers recovery");
        p.m_21153_(maximum*.2F);AlchemyEffects.tickPlayer(p);
        h.m_246336_(!AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.HEALTH),"Exactly twenty percent does not trigger");
        // before is read at 19 percent, just ahead of the tick that starts recovery.
        p.m_21153_(maximum*.19F);float before=p.m_21223_();AlchemyEffects.tickPlayer(p);
        h.m_246336_(AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.HEALTH),"Below twenty percent starts recovery");
        // The loop starts at 1 because the starting tick counts as the first of the 900.
        for(int i=1;i<900;i++)AlchemyEffects.tickPlayer(p);
        // Health must rise by 20 percent of maximum, e.g. 4 for a maximum of 20, within 0.02, and
        // the effect must be over by then.
        h.m_246336_(Math.abs(p.m_21223_()-(before+maximum*.2F))<.02F&&!AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.HEALTH),
            "Recovery totals twenty percent maximum health over exactly 45 seconds");
        // Dropping to 10 percent afterwards must not start it again.
        p.m_21153_(maximum*.1F);AlchemyEffects.tickPlayer(p);
        h.m_246336_(!AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.HEALTH),"Regen does not trigger twice");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks ningqi's one-time 10 percent spell discount: kept when a cast cannot be paid, used up
     * by the first cast that is paid.
     */
    @GameTest(m_177046_="fate_test")
    public static void qiSpellDiscountIsOneUseAndRequiresPayment(GameTestHelper h){
        FakePlayer p=player(h);AlchemyEffects.consume(p,batch("ningqi"));
        h.m_246336_(AlchemyEffects.spellDiscount(p)==.1,"Next spell has 10 percent discount");
        // 1000 Qi is more than the 500 the player holds, so the cast fails and the charge remains.
        h.m_246336_(!ServerEvents.spendSpellQiOrBlood(p,ModAttachments.getData(p),1000)&&AlchemyEffects.spellDiscount(p)==.1,"Failed cast preserves charge");
        // 100 less 10 percent costs 90, leaving 410 of 500; the next 100-Qi spell then costs the
        // full 100, leaving 310.
        h.m_246336_(ServerEvents.spendSpellQiOrBlood(p,ModAttachments.getData(p),100)&&ModAttachments.getData(p).qi()==410,"Next paid spell costs 90 Qi");
        h.m_246336_(AlchemyEffects.spellDiscount(p)==0,"Charge consumed once");
        h.m_246336_(ServerEvents.spendSpellQiOrBlood(p,ModAttachments.getData(p),100)&&ModAttachments.getData(p).qi()==310,"Later spell costs full Qi");
        p.m_146870_();h.m_177412_();
    }

    /**
     * Checks that pozhang's bonus is armed on consumption and spent by a single melee hit.
     */
    @GameTest(m_177046_="fate_test")
    public static void barrierBreakingAffectsOneMeleeHit(GameTestHelper h){
        FakePlayer p=player(h);Cow target=h.m_177329_(EntityType.f_20557_,new BlockPos(2,1,2));
        AlchemyEffects.consume(p,batch("pozhang"));
        h.m_246336_(AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.NEXT_MELEE),"Melee bonus armed");
        // The hit of 4 uses a damage source built from p; with the 25 percent bonus it becomes 5,
        // leaving the cow at 5 of its vanilla 10 health.
        target.m_6469_(p.m_269291_().m_269075_(p),4);
        h.m_246336_(!AlchemyEffects.hasActive(p,AlchemyChemistry.Effect.NEXT_MELEE),"Bonus consumed by melee hit");
        h.m_246336_(Math.abs(target.m_21223_()-5)<.01,"Four-damage hit becomes five damage: "+target.m_21223_());
        p.m_146870_();target.m_146870_();h.m_177412_();
    }

    /**
     * Checks that each legacy pill slip forges its older pill from herbs plus spirit stones and is
     * craftable, and that removed item ids resolve to current items.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void legacyPillsUseForgeRecipesAndRetiredItemsMigrate(GameTestHelper h) {
        for (Map.Entry<String, RegistryObject<Item>> entry : AlchemyContent.LEGACY_FORMULAS.entrySet()) {
            ForgingSystem.ForgingRecipe recipe=ForgingSystem.recipe(new ItemStack(entry.getValue().get()));
            h.m_246336_(recipe!=null&&recipe.directOutput()&&recipe.ingredientSlotCount()<=10,"Legacy pill recipe fits ding: "+entry.getKey());
            ArrayList<ItemStack>inputs=new ArrayList<>();
            recipe.required().forEach((item,count)->{for(int i=0;i<count;i++)inputs.add(new ItemStack(item));});
            // Legacy recipes take plain spirit stones rather than high ones; without them the
            // material check fails.
            h.m_246336_(!ForgingSystem.hasRequiredMaterials(recipe,inputs),"Spirit stones still required");
            inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(),64));
            h.m_246336_(ForgingSystem.hasRequiredMaterials(recipe,inputs),"Legacy recipe accepts complete ingredients");
            ItemStack output=ForgingSystem.createMold(recipe,inputs,1200,"normal_fire");
            Item expected=BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod",entry.getKey()+"_pill"));
            // A legacy recipe gives a single pill of the <id>_pill item found in the registry.
            h.m_246336_(output.m_150930_(expected)&&output.m_41613_()==1,"Existing pill item and behavior preserved");
            ResourceLocation recipeId=new ResourceLocation("immortal_cultivation_mod",entry.getKey()+"_formula");
            // A recipe must be found under the id <id>_formula.
            h.m_246336_(h.m_177100_().m_7465_().m_44043_(recipeId).isPresent(),"Forge slip obtainable by crafting");
        }
        // Both old level-up item ids must resolve through the registry to the ash item.
        for(String old:List.of("small_level_up","big_level_up")) h.m_246336_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod",old))==ModItems.ASHES.get(),"Removed level-up item becomes ash");
        // Each old Qi formula id must resolve to the current huiling formula slip.
        for(String old:List.of("low_qi_alchemy_formula","middle_qi_alchemy_formula","high_qi_alchemy_formula")) h.m_246336_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod",old))==AlchemyContent.FORMULAS.get("huiling").get(),"Old recipe maps to current Qi formula");
        h.m_177412_();
    }
}
