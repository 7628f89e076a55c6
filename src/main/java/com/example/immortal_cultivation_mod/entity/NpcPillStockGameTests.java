/*
 * Game tests for the NPC alchemy pill stock: they roll batches with NpcPillStock.randomBatch and
 * run NPC inventories through NpcProfile.ensure, writeInventory, save and load. The first test
 * checks that rolled pills are real, carry chemistry stats, survive an item save and parse, and
 * vary between seeds. The second checks that a repeated ensure leaves the stock unchanged and that
 * emptied pill slots stay empty after a save, a load and another ensure. The third deletes the
 * profile's AlchemyStockVersion key from a full inventory and calls ensure again, then checks that
 * nothing already held was altered or lost.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcPillStockGameTests {
	/**
	 * For each formula this rolls 48 batches of 3 and requires more than 20 distinct stat sets
	 * among them.
	 */
	@GameTest(m_177046_ = "fate_test")
	public static void everyNewFormulaHasVariedValidSavedStats(GameTestHelper h) {
		for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
			HashSet<String> variants = new HashSet<>();
			// A fresh Random per seed makes each batch independent of the others, and fixed seeds
			// 0 to 47 make any failure repeat the same way.
			for (int seed = 0; seed < 48; seed++) {
				ItemStack pill = NpcPillStock.randomBatch(formula, 3, new Random(seed));
				h.m_246336_(pill.m_41720_() instanceof AlchemyPillItem && pill.m_41613_() == 3,
						"NPC batches are real pills, never failed ash");
				CompoundTag data = PillData.raw(pill);
				h.m_246336_(data.m_128459_("Stability") >= 20.0 && !data.m_128469_("Elements").m_128456_()
								&& !PillData.effects(pill).isEmpty(),
						"Pills carry valid chemistry stats");
				// Saves the stack and parses it back, then compares the original and the reparsed
				// stack by item and NBT.
				ItemStack parsed = PersistenceCompat.parseOptional(PersistenceCompat.saveOptional(pill));
				h.m_246336_(ItemStack.m_150942_(pill, parsed), "Item serialization preserves rolled stats");
				// The NBT text is the fingerprint of one roll, so identical rolls collapse into
				// one entry of the set.
				variants.add(data.toString());
			}
			h.m_246336_(variants.size() > 20, "Independent NPC batches vary for " + formula.id());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = "fate_test")
	public static void npcPillStockSurvivesReloadWithoutRefill(GameTestHelper h) {
		// Covers the four NPC entity types, one mortal and three cultivator tiers.
		for (EntityType<?> type : List.of(ModEntities.FANREN_NPC.get(), ModEntities.LIANQI_CULTIVATOR.get(),
				ModEntities.ZHUJI_CULTIVATOR.get(), ModEntities.JINDAN_CULTIVATOR.get())) {
			PathfinderMob npc = (PathfinderMob) type.m_20615_(h.m_177100_());
			String archetype = ((CultivationNpc) npc).npcArchetype();
			NpcProfile.ensure(npc, archetype);
			List<ItemStack> inventory = NpcProfile.inventory(npc);
			int newPills = 0;
			for (ItemStack stack : inventory) {
				if (stack.m_41720_() instanceof AlchemyPillItem pill) {
					h.m_246336_(!PillData.raw(stack).m_128456_(), "NPC alchemy pills have rolled stats");
					// Huiling pills are left out of the count, so each tier must hold at least one
					// pill of some other formula.
					if (!pill.formula.equals("huiling")) newPills++;
				}
			}
			h.m_246336_(newPills > 0, "Each NPC tier receives new pills");

			CompoundTag profile = NpcProfile.cultivationProfile(npc);
			// 10 = compound tag type
			ListTag before = profile.m_128437_("Inventory", Tag.TAG_COMPOUND).m_6426_();
			NpcProfile.ensure(npc, archetype);
			h.m_246336_(before.equals(profile.m_128437_("Inventory", Tag.TAG_COMPOUND)),
					"Repeated ensure does not reroll or duplicate stock");

			// Sets every pill slot to the empty stack, as if the pills had been used or traded
			// away, before writing the inventory back.
			for (int i = 0; i < inventory.size(); i++) {
				if (inventory.get(i).m_41720_() instanceof AlchemyPillItem) inventory.set(i, ItemStack.f_41583_);
			}
			NpcProfile.writeInventory(npc, profile, inventory);
			CompoundTag saved = new CompoundTag();
			NpcProfile.save(npc, saved);
			// A new entity with the same UUID loads the saved data, and the ensure that follows
			// must not refill the pill slots.
			PathfinderMob loaded = (PathfinderMob) type.m_20615_(h.m_177100_());
			loaded.m_20084_(npc.m_20148_());
			NpcProfile.load(loaded, saved);
			NpcProfile.ensure(loaded, archetype);
			h.m_246336_(NpcProfile.inventory(loaded).stream().noneMatch(s -> s.m_41720_() instanceof AlchemyPillItem),
					"Used or traded pills do not respawn after loading");
			npc.m_146870_();
			loaded.m_146870_();
		}
		h.m_177412_();
	}

	/**
	 * Fills a Lianqi NPC's inventory with stacks of 64 of one item, puts a crafted huichun batch
	 * of 5 (seed 73) in slot 0, removes the stock version key and runs ensure again.
	 */
	@GameTest(m_177046_ = "fate_test")
	public static void existingNpcUpdatePreservesCraftedPillsAndFullInventory(GameTestHelper h) {
		LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(h.m_177100_());
		NpcProfile.ensure(npc, npc.npcArchetype());
		CompoundTag profile = NpcProfile.cultivationProfile(npc);
		ArrayList<ItemStack> inventory = new ArrayList<>(NpcProfile.inventory(npc));
		for (int i = 0; i < inventory.size(); i++) inventory.set(i, new ItemStack(Items.f_42415_, 64));
		ItemStack crafted = NpcPillStock.randomBatch(AlchemyChemistry.formula("huichun"), 5, new Random(73L));
		// A copy goes into the inventory so that crafted stays unchanged as the reference for the
		// later comparison.
		inventory.set(0, crafted.m_41777_());
		NpcProfile.writeInventory(npc, profile, inventory);
		profile.m_128473_("AlchemyStockVersion");

		NpcProfile.ensure(npc, npc.npcArchetype());

		List<ItemStack> after = NpcProfile.inventory(npc);
		h.m_246336_(ItemStack.m_150942_(GameApi.getFirst(after), crafted) && GameApi.getFirst(after).m_41613_() == 5,
				"Existing crafted pill stats and quantity remain intact");
		for (int i = 1; i < after.size(); i++) {
			h.m_246336_(after.get(i).m_150930_(Items.f_42415_) && after.get(i).m_41613_() == 64,
					"Full inventory never loses existing items to new stock");
		}
		npc.m_146870_();
		h.m_177412_();
	}
}
