/*
 * Game tests that check the companion beast's server-side rules: binding a seal lantern to a
 * player, unlocking seals, feeding and regeneration, combat commands, the GUI session bridge, and
 * permanent release. Each test builds its own fake player or beast through the two shared
 * factories below. It then writes precondition values straight into the bond's CompoundTag, calls
 * XuanjinCompanion, XuanjinCombat, XuanjinInterface or XuanjinRules, and reads the same tag and
 * entity back. The tag returned by XuanjinCompanion.state is the live ledger that those calls read
 * and update, so setup writes and result reads go through one shared object. Tests that span
 * several ticks finish inside deferred blocks instead of at the end of the method.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Server authority tests for progression, abilities and permanent release. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class XuanjinGameTests {
	/**
	 * Records the damage amount that reaches one chosen entity, so a test can compare the final
	 * amount in a real incoming-damage event against an expected post-shield figure.
	 */
	public static final class ShieldProbe {
		private final LivingEntity target;
		/**
		 * Starts as NaN so that any comparison computed from it is false. A check fails if the
		 * target was never hit, instead of passing on a default zero.
		 */
		float amount = Float.NaN;

		ShieldProbe(LivingEntity target) {
			this.target = target;
		}

		/**
		 * Lowest priority runs this listener after higher-priority handlers of the same event. The
		 * amount it reads then already includes their adjustments, such as a shield taking part of
		 * the hit.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public void hit(LivingIncomingDamageEvent event) {
			// Reference equality limits recording to the probed entity, and damage to any other
			// entity leaves amount alone. A later matching event overwrites an earlier one, so
			// only the last hit is kept.
			if (event.getEntity() == target)
				amount = event.getAmount();
		}
	}

	/**
	 * Creates a new fake player on every call with a random UUID, so two calls give two distinct
	 * identities; the foreign-lantern test relies on this.
	 */
	private static ServerPlayer player(GameTestHelper h) {
		ServerPlayer p = new net.minecraftforge.common.util.FakePlayer(h.m_177100_(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "passenger-test"));
		// Converts the relative block (4,2,3) into the level's absolute coordinates before
		// positioning.
		net.minecraft.core.BlockPos pos = h.m_177449_(new net.minecraft.core.BlockPos(4, 2, 3));
		// The half-block offsets on x and z place the player at the centre of that block.
		p.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
		// Sets the cultivation level string and 250 Qi before any bind. The first test relies on
		// this level being enough to bind but not enough to unlock the first seal.
		ModAttachments.setData(p, ModAttachments.getData(p).withCultivationLevel("练气后期").withQi(250));
		// Puts a fresh seal in the main hand; most tests then hand that same held stack to bind.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.XUANJIN_SEAL.get()));
		return p;
	}

	/**
	 * Creates a beast at relative block (5,2,5) on its corner, not its centre; callers that need
	 * it in the level pass it to the level themselves.
	 */
	private static XuanjinZhengEntity beast(GameTestHelper h) {
		XuanjinZhengEntity b = ModEntities.XUANJIN_ZHENG.get().m_20615_(h.m_177100_());
		net.minecraft.core.BlockPos pos = h.m_177449_(new net.minecraft.core.BlockPos(5, 2, 5));
		b.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		// Tests that tick the beast and expect it to move or attack call this same setter with
		// false first.
		b.m_21557_(true);
		return b;
	}

	/**
	 * Proves unlock tiers are server-enforced.
	 */
	@GameTest(m_177046_ = "fate_test")
	public static void realmGatesAndCostsAreServerAuthoritative(GameTestHelper h) {
		ServerPlayer p = player(h);
		// Binding succeeds at the starting level, but unlocking must not, even though trust is set
		// to 100 next.
		h.m_246336_(XuanjinCompanion.bind(p, p.m_21205_()), "Late Qi can awaken the cub");
		CompoundTag s = XuanjinCompanion.state(p);
		// Trust is set to the maximum so that only the realm can block the first unlock attempt.
		s.m_128405_("Trust", 100);
		// Energy still equals 100 after the refused unlock. This shows that bind starts the ledger
		// at 100 energy and that the realm check runs before any payment.
		h.m_246336_(XuanjinCompanion.execute(p, "unlock") == 0 && s.m_128451_("Seal") == 0 && s.m_128451_("Energy") == 100, "Insufficient realm spends no energy");
		// Raising only the level lets the same call succeed: seal goes 0 to 1 and energy goes 100
		// to 0.
		ModAttachments.setData(p, ModAttachments.getData(p).withCultivationLevel("筑基前期"));
		h.m_246336_(XuanjinCompanion.execute(p, "unlock") == 1 && s.m_128451_("Seal") == 1 && s.m_128451_("Energy") == 0, "First seal consumes the full prior capacity");
		// Health 250 and Freedom 12 are written by the unlock itself, since nothing in this test
		// sets them.
		h.m_246336_(s.m_128457_("Health") == 250 && s.m_128451_("Freedom") == 12, "Unlock applies the supplied stats and freedom");
		h.m_177412_();
	}

	/** Proves every unlock requires both authority requirements independently. */
	@GameTest(m_177046_ = "fate_test")
	public static void allSealsRequireTrustAndFullEnergy(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		// A high level is set once so that the realm never blocks any of the six seals, and the
		// loop tests only trust and energy.
		ModAttachments.setData(p, ModAttachments.getData(p).withCultivationLevel("化神前期"));
		CompoundTag s = XuanjinCompanion.state(p);
		// Pair i gives the requirements for reaching seal i+1. For example, at i=2, trust 70 and
		// exactly 500 energy unlock seal 3.
		int[] trust = {40, 55, 70, 80, 90, 100};
		int[] energy = {100, 250, 500, 1000, 1600, 4000};
		for (int i = 0; i < 6; i++) {
			// Trust one below the threshold with exact energy must be refused, and must leave both
			// the seal and the energy unchanged.
			s.m_128405_("Trust", trust[i] - 1);
			s.m_128405_("Energy", energy[i]);
			h.m_246336_(XuanjinCompanion.execute(p, "unlock") == 0 && s.m_128451_("Seal") == i && s.m_128451_("Energy") == energy[i], "Low trust blocks seal " + (i + 1) + " without consuming energy");
			s.m_128405_("Trust", trust[i]);
			// Exact trust with energy one short must also be refused, with no partial deduction
			// from the 499-style remainder.
			s.m_128405_("Energy", energy[i] - 1);
			h.m_246336_(XuanjinCompanion.execute(p, "unlock") == 0 && s.m_128451_("Seal") == i && s.m_128451_("Energy") == energy[i] - 1, "An incomplete energy bar blocks seal " + (i + 1) + " without partial payment");
			// With both values exact, the seal advances to i+1, energy drops to 0 and trust stays.
			// The next pass starts from that seal, so the loop only works in ascending order.
			s.m_128405_("Energy", energy[i]);
			h.m_246336_(XuanjinCompanion.execute(p, "unlock") == 1 && s.m_128451_("Seal") == i + 1 && s.m_128451_("Energy") == 0 && s.m_128451_("Trust") == trust[i], "Exact requirements unlock seal " + (i + 1) + ", consuming energy but preserving trust");
		}
		h.m_177412_();
	}

	/** Proves copied vessels and other players cannot alter the authoritative bond. */
	@GameTest(m_177046_ = "fate_test")
	public static void copiedAndForeignLanternsCannotCreateAnotherBond(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		// The bond UUID is saved here so it can be compared after a copied stack is bound.
		java.util.UUID bond = XuanjinCompanion.state(p).m_128342_("Bond");
		// Binding a copy of the held stack returns true because it resolves to the existing bond,
		// not because it makes a new one.
		h.m_246336_(XuanjinCompanion.bind(p, p.m_21205_().m_41777_()), "Copy refers to the same authoritative bond");
		h.m_246336_(XuanjinCompanion.state(p).m_128342_("Bond").equals(bond), "No duplicate bond created");
		// While the player holds the bound lantern, a blank seal is refused rather than starting a
		// second companion.
		h.m_246336_(!XuanjinCompanion.bind(p, new ItemStack(ModItems.XUANJIN_SEAL.get())), "A second blank lantern cannot create another companion");
		// The second call to player() gets a random UUID, so the copied token belongs to a
		// different identity and must be refused.
		ServerPlayer other = player(h);
		h.m_246336_(!XuanjinCompanion.bind(other, p.m_21205_().m_41777_()), "Other players cannot command a copied token");
		h.m_177412_();
	}

	/** Proves the offering cooldown rejects macro spam before any resource changes. */
	@GameTest(m_177046_ = "fate_test")
	public static void feedingCannotBeSpammedOrResetCooldown(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Energy", 0);
		h.m_246336_(XuanjinCompanion.execute(p, "feed") == 1, "First willing Qi offering succeeds");
		// Qi and trust are captured after the first successful feed, so the second, refused feed
		// can be checked for no change at all.
		int qi = ModAttachments.getData(p).qi();
		int trust = s.m_128451_("Trust");
		h.m_246336_(XuanjinCompanion.execute(p, "feed") == 0, "Second offering is cooling down");
		h.m_246336_(ModAttachments.getData(p).qi() == qi && s.m_128451_("Trust") == trust, "Spam grants neither trust nor energy");
		// Freedom is set to 80, then recall is called twice with no manifested beast; freedom must
		// still read exactly 80.
		s.m_128405_("Freedom", 80);
		XuanjinCompanion.recall(p);
		XuanjinCompanion.recall(p);
		h.m_246336_(s.m_128451_("Freedom") == 80, "Recalling an inactive bond cannot farm obedience");
		h.m_177412_();
	}

	/** Proves stage lookup, exact attributes and complete save/load data. */
	@GameTest(m_177046_ = "fate_test")
	public static void finalStatsAndRoundTripPersistence(GameTestHelper h) {
		XuanjinZhengEntity bare = beast(h);
		// Loading an empty tag must yield the free seal-6 form, not an ownerless cub.
		bare.m_7378_(new CompoundTag());
		h.m_246336_(bare.isFree() && bare.seal() == 6, "A bare summon tag creates the free true form instead of an ownerless disappearing cub");

		XuanjinZhengEntity b = beast(h);
		// Freeing with a fresh ledger sets up the true form before the non-default values are
		// written below.
		b.free(XuanjinCompanion.fresh());
		// Health 43210, energy 8345 and a claw cooldown of 123456 are unusual values, so a reload
		// that fell back to defaults would show.
		b.m_21153_(43210);
		b.companionState().m_128405_("Energy", 8345);
		b.companionState().m_128356_("Cooldown.claw", 123456L);
		CompoundTag tag = new CompoundTag();
		// Round trip: write into an empty tag, then read it into a separately built beast, so
		// nothing is shared between the two.
		b.m_7380_(tag);
		XuanjinZhengEntity loaded = beast(h);
		loaded.m_7378_(tag);
		// A maximum health of 50000 after loading shows that the stage attributes are re-applied
		// from the saved seal.
		h.m_246336_(loaded.isFree() && loaded.seal() == 6 && loaded.m_21233_() == 50000, "True form survives save/reload");
		h.m_246336_(loaded.m_21223_() == 43210 && loaded.companionState().m_128451_("Energy") == 8345, "Health and energy persist");
		h.m_246336_(loaded.companionState().m_128454_("Cooldown.claw") == 123456L, "Cooldown is not reset by reload");
		// Speed uses a tolerance because 0.42 is not exact in floating point. Armor 350 and the
		// value 32 are compared exactly.
		h.m_246336_(loaded.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) == 350 && Math.abs(loaded.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) - 0.42) < 0.001 && loaded.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_) == 32, "Armor, speed and follow attribute match the request");
		h.m_177412_();
	}

	/** Proves a free beast acts as a genuine mob and targets former owner and passive mobs. */
	@GameTest(m_177046_ = "fate_test")
	public static void freeBeastTargetsPassiveCreaturesAndFormerOwner(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinZhengEntity b = beast(h);
		// An unbound cow stands in as the passive creature for both enemy checks.
		net.minecraft.world.entity.animal.Cow cow = net.minecraft.world.entity.EntityType.f_20557_.m_20615_(h.m_177100_());
		// Bound at seal 6, the beast must treat neither its owner nor the cow as an enemy.
		b.bind(p, 6);
		h.m_246336_(!XuanjinCombat.enemy(b, p) && !XuanjinCombat.enemy(b, cow), "A bound beast protects its owner and passive creatures");
		// After free, both become enemies and the owner id reads null.
		b.free(XuanjinCompanion.fresh());
		h.m_246336_(XuanjinCombat.enemy(b, p) && XuanjinCombat.enemy(b, cow), "Free means no owner or passive-mob exemption");
		h.m_246336_(b.ownerId() == null, "Final release permanently removes ownership");
		h.m_177412_();
	}

	/** Proves devouring heals only from loose energy and cannot reuse it. */
	@GameTest(m_177046_ = "fate_test")
	public static void devourNeedsLooseEnergyAndNeverDrainsAllies(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		// Health 10000, seal 6 and energy 0 give a known baseline for the exact heal checked
		// below.
		b.m_21153_(10000);
		CompoundTag s = b.companionState();
		s.m_128405_("Seal", 6);
		s.m_128405_("Energy", 0);
		// Without the LooseEnergy flag, devour is refused even at full seal.
		h.m_246336_(!XuanjinCombat.command(b, s, "devour", null), "Cannot heal from nothing");
		// With the flag set, devour heals 10000 to 15000 (+5000) and sets energy to 1000.
		s.m_128379_("LooseEnergy", true);
		h.m_246336_(XuanjinCombat.command(b, s, "devour", null), "Loose energy feeds the body");
		h.m_246336_(b.m_21223_() == 15000 && s.m_128451_("Energy") == 1000, "Exact true-form healing and energy");
		// A second devour is refused, which shows the first call cleared the loose-energy flag.
		h.m_246336_(!XuanjinCombat.command(b, s, "devour", null), "Cannot reuse the same energy");
		h.m_177412_();
	}

	/** Proves the forty-thousand cap and its single-use healing payout. */
	@GameTest(m_177046_ = "fate_test")
	public static void vortexCapsAndPayoutAreSingleUse(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		b.m_21153_(10000);
		CompoundTag s = b.companionState();
		s.m_128405_("Seal", 6);
		// 100000 damage at fraction 0.8 would be 80000, but absorb returns 40000, the total cap.
		h.m_246336_(XuanjinCombat.absorb(s, 100000, .8F) == 40000, "Total absorption capped at forty thousand");
		// The absorbed total builds up in the tag, so the next call returns 0 even at fraction 1.
		h.m_246336_(XuanjinCombat.absorb(s, 10000, 1) == 0, "No capacity remains");
		// finishVortex runs before swallow so that the stored amount can be paid out.
		XuanjinCombat.finishVortex(s);
		h.m_246336_(XuanjinCombat.command(b, s, "swallow", null), "Stored vortex can be consumed");
		// 40000 is stored, but the heal is capped: 10000 + 16000 = 26000.
		h.m_246336_(b.m_21223_() == 26000, "Healing is capped at sixteen thousand");
		// A second swallow is refused, and Absorbed reads 0 after the payout.
		h.m_246336_(!XuanjinCombat.command(b, s, "swallow", null) && s.m_128457_("Absorbed") == 0, "Payout cannot be duplicated");
		h.m_177412_();
	}

	/** Proves ordinary melee is untouched and high-realm lightning is only partly absorbed. */
	@GameTest(m_177046_ = "fate_test")
	public static void vortexDoesNotAbsorbMeleeOrAllHighRealmDamage(GameTestHelper h) {
		// The second argument changes the result for lightning: 5 gives fraction 1, while 6 gives
		// 0.5.
		h.m_246336_(XuanjinRules.absorbFraction("physical", 0) == 0, "Melee is unaffected");
		h.m_246336_(XuanjinRules.absorbFraction("projectile", 5) == .8F && XuanjinRules.absorbFraction("aoe", 5) == .6F, "Spell and AoE fractions");
		h.m_246336_(XuanjinRules.absorbFraction("lightning", 5) == 1 && XuanjinRules.absorbFraction("lightning", 6) == .5F, "Lianxu lightning cannot be completely absorbed");
		// 7000 lightning damage yields exactly 2000 energy.
		h.m_246336_(XuanjinRules.lightningEnergy(7000F) == 2000, "Ten thousand lightning example obeys energy gain cap");
		h.m_177412_();
	}

	/** Proves the full-energy hysteresis, aura tiers and refusal rules. */
	@GameTest(m_177046_ = "fate_test")
	public static void fullEnergyHysteresisAndAuraTiers(GameTestHelper h) {
		// Hysteresis: entering the full state needs 10000, one below does not count.
		h.m_246336_(XuanjinRules.fullEnergy(false, 10000) && !XuanjinRules.fullEnergy(false, 9999), "Full state begins only at ten thousand");
		// Once full, the state holds down to 7500 and drops at 7499.
		h.m_246336_(XuanjinRules.fullEnergy(true, 7500) && !XuanjinRules.fullEnergy(true, 7499), "Full state persists down to seventy-five percent");
		// Level 1 with the flag gives about 0.55 aura damage, and level 6 gives 0.
		h.m_246336_(Math.abs(XuanjinRules.auraDamage(1, true) - .55) < 0.001 && XuanjinRules.auraDamage(6, true) == 0, "Spirit bonus and Lianxu immunity");
		// refusal(90,100) is 0 while refusal(10,100) is above 0.5, so a low first argument drives
		// refusal even at the same second argument.
		h.m_246336_(XuanjinRules.refusal(90, 100) == 0 && XuanjinRules.refusal(10, 100) > .5, "Trust and freedom have separate consequences");
		h.m_177412_();
	}

	/** Proves two distinct authority mechanisms must succeed before release. */
	@GameTest(m_177046_ = "fate_test")
	public static void finalReleaseRequiresExplicitLiveConfirmation(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 6);
		// free_confirm before any free call returns 0 and does not set Freed.
		h.m_246336_(XuanjinCompanion.execute(p, "free_confirm") == 0 && !s.m_128471_("Freed"), "A stale or forged confirmation cannot free the beast");
		// free returns 1 but leaves Freed unset; it only writes a confirmation deadline.
		h.m_246336_(XuanjinCompanion.execute(p, "free") == 1 && !s.m_128471_("Freed"), "Opening the choice does not mutate the bond");
		// The deadline must lie after the level's current time value.
		h.m_246336_(s.m_128454_("FreeConfirmUntil") > h.m_177100_().m_46467_(), "Confirmation expires after a bounded interval");
		h.m_177412_();
	}

	/** Proves piercing and shield multipliers cannot corrupt mixed source paths. */
	@GameTest(m_177046_ = "fate_test")
	public static void nullShieldSourcesAndClawContextStayCompatible(GameTestHelper h) {
		// Null shield inputs give zero bypass and a multiplier of 1.
		h.m_246336_(DefensePiercingProjectile.defenseBypass(null) == 0, "Null shield damage has no piercing");
		h.m_246336_(DefensePiercingProjectile.shieldMultiplier(null) == 1, "Legacy shield calls keep their original multiplier");
		// A generic magic damage source from the level reports zero claw penetration.
		h.m_246336_(XuanjinCombat.penetration(h.m_177100_().m_269111_().m_269425_()) == 0, "Unrelated magic cannot inherit claw penetration");
		h.m_177412_();
	}

	/** Proves possession adds exact attributes, consumes energy and removes both bonuses together. */
	@GameTest(m_177046_ = "fate_test")
	public static void possessionExpiresAndRemovesEveryModifier(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 6);
		s.m_128405_("Trust", 100);
		s.m_128405_("Energy", 10000);
		// Armor and speed baselines are taken before possessing, so the end state can be compared
		// to the exact starting values.
		double armor = p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
		double speed = p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
		h.m_246336_(XuanjinCompanion.execute(p, "possess") == 1, "Possession begins from a fully unlocked bond");
		// Possessing takes 1000 energy: 10000 becomes 9000.
		h.m_246336_(s.m_128451_("Energy") == 9000 && XuanjinCompanion.possessing(p), "Possession reserves its cost");
		// 6000 ticks is five minutes at twenty ticks per second.
		h.m_246336_(s.m_128454_("PossessUntil") == p.m_9236_().m_46467_() + 6000L, "Possession lasts five full minutes");
		// Possession alone adds exactly 350 armor.
		h.m_246336_(p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) == armor + 350, "Possession armor is temporary");
		// Energy is put back to 10000 so that one combat tick applies the full-energy bonus: 350 +
		// 100 = 450.
		s.m_128405_("Energy", 10000);
		XuanjinCombat.tick(p, s);
		h.m_246336_(p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) == armor + 450, "Full-energy armor stacks during possession");
		// Setting PossessUntil to the current time and running the END phase of a player tick
		// expires possession.
		s.m_128356_("PossessUntil", p.m_9236_().m_46467_());
		XuanjinCompanion.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
		// Both attributes must return exactly to the baselines, so neither modifier may be left
		// behind.
		h.m_246336_(!XuanjinCompanion.possessing(p) && p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) == armor && p.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) == speed, "Ending possession removes both possession and full-energy bonuses");
		// Possessing again straight after expiry returns 0.
		h.m_246336_(XuanjinCompanion.execute(p, "possess") == 0, "Recall cannot reset possession cooldown");
		h.m_177412_();
	}

	/** Proves a new token recovers the ledger by UUID rather than instance identity. */
	@GameTest(m_177046_ = "fate_test")
	public static void replacementLanternRecoversStateWithoutDuplicatingIt(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		java.util.UUID id = s.m_128342_("Bond");
		// Trust 73 and manifest cooldown 12345 are marker values that a reset ledger would not
		// carry.
		s.m_128405_("Trust", 73);
		s.m_128356_("Cooldown.manifest", 12345L);
		// The hand is emptied before binding a new blank seal. Unlike the refused blank in the
		// copied-lantern test, the original stack is no longer held.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		ItemStack replacement = new ItemStack(ModItems.XUANJIN_SEAL.get());
		h.m_246336_(XuanjinCompanion.bind(p, replacement), "A lost lantern can be replaced");
		// The replacement reads back the same Bond UUID and the marker values, so the ledger was
		// recovered rather than rebuilt.
		h.m_246336_(s.m_128342_("Bond").equals(id) && s.m_128451_("Trust") == 73 && s.m_128454_("Cooldown.manifest") == 12345L, "Replacing the vessel does not reset the passenger");
		h.m_177412_();
	}

	/** Proves pursuit beyond thirty blocks preserves the exact target identity. */
	@GameTest(m_177046_ = "fate_test")
	public static void releasedHunterKeepsPursuingOutsideDetectionRadius(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		// The flag is cleared and the beast is passed to the level so that its own tick logic
		// runs.
		b.m_21557_(false);
		h.m_177100_().m_7967_(b);
		net.minecraft.world.entity.animal.Cow cow = h.m_177176_(net.minecraft.world.entity.EntityType.f_20557_, new net.minecraft.core.BlockPos(6, 2, 7));
		cow.m_21557_(true);
		// The target is set first, then the cow is moved 40 blocks along x, past the 30 named in
		// the check message.
		b.m_6710_(cow);
		cow.m_6034_(b.m_20185_() + 40, b.m_20186_(), b.m_20189_());
		// A single tick must keep the same cow as the target.
		b.m_8119_();
		h.m_246336_(b.m_5448_() == cow, "Leaving thirty blocks does not drop an acquired target");
		CompoundTag saved = new CompoundTag();
		// The saved tag must hold the cow's UUID under HuntTarget.
		b.m_7380_(saved);
		h.m_246336_(saved.m_128403_("HuntTarget") && saved.m_128342_("HuntTarget").equals(cow.m_20148_()), "Pursuit identity is saved across unloading");
		// Both entities are removed so they do not outlive the test.
		b.m_146870_();
		cow.m_146870_();
		h.m_177412_();
	}

	/** Proves five strikes reach one nearby enemy despite vanilla invulnerability frames. */
	@GameTest(m_177046_ = "fate_test")
	public static void fiveTailsReallyDealFiveHitsAgainstOneEnemy(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		XuanjinZhengEntity target = beast(h);
		// The target stands 3 blocks away with zero armor and zero energy, so the loss can be
		// checked against an exact figure.
		target.m_6034_(b.m_20185_() + 3, b.m_20186_(), b.m_20189_());
		target.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_).m_22100_(0);
		target.companionState().m_128405_("Energy", 0);
		h.m_177100_().m_7967_(target);
		// Health is read before the command, and the loss must equal 10000 within 0.01, the total
		// of all five strikes.
		float health = target.m_21223_();
		h.m_246336_(XuanjinCombat.command(b, b.companionState(), "tails", null), "Tail attack finds a nearby target");
		h.m_246336_(Math.abs(health - target.m_21223_() - 10000F) < .01F, "Single target receives all five tail strikes despite invulnerability frames");
		target.m_146870_();
		h.m_177412_();
	}

	/** Proves confirmed release consumes the vessel and permanently blocks rebinding. */
	@GameTest(m_177046_ = "fate_test")
	public static void permanentReleaseConsumesVesselAndCannotBeRebound(GameTestHelper h) {
		ServerPlayer p = player(h);
		p.m_6034_(p.m_20185_(), p.m_20186_() + 20, p.m_20189_());
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 6);
		s.m_128350_("Health", 50000);
		s.m_128405_("Trust", 100);
		// free must come before free_confirm, because confirmation needs the deadline that free
		// writes.
		XuanjinCompanion.execute(p, "free");
		h.m_246336_(XuanjinCompanion.execute(p, "free_confirm") == 1 && s.m_128471_("Freed"), "Confirmed release becomes terminal");
		// The held stack is replaced in the same hand by a plain vanilla item.
		h.m_246336_(p.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42778_), "The possessed item becomes an ordinary lantern in place");
		// A new blank seal cannot bind after release.
		h.m_246336_(!XuanjinCompanion.bind(p, new ItemStack(ModItems.XUANJIN_SEAL.get())), "New lanterns cannot undo the final choice");
		// The search box is the player's bounds grown by 10. Exactly one beast found there must be
		// free and treat the player as an enemy.
		List<XuanjinZhengEntity> released = h.m_177100_().m_45976_(XuanjinZhengEntity.class, p.m_20191_().m_82400_(10));
		h.m_246336_(released.size() == 1 && GameApi.getFirst(released).isFree() && XuanjinCombat.enemy(GameApi.getFirst(released), p), "One free beast is spawned and its former owner is prey");
		// Every beast found is removed.
		released.forEach(Entity::m_146870_);
		h.m_177412_();
	}

	/** Proves all shipped geometry and animation bones resolve consistently. */
	@GameTest(m_177046_ = "fate_test")
	public static void allSevenFormsHaveCompatiblePackagedAssets(GameTestHelper h) throws Exception {
		String base = "/assets/immortal_cultivation_mod/";
		JsonObject animations;
		// Reads the packaged animation JSON from the classpath; try-with-resources closes the
		// reader.
		try (InputStreamReader reader = new InputStreamReader(XuanjinGameTests.class.getResourceAsStream(base + "animations/entity/xuanjin_zheng.animation.json"), StandardCharsets.UTF_8)) {
			animations = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
		}
		// Exactly ten clips must be present, including the opposite-paw claw.
		h.m_246336_(animations.size() == 10 && animations.has("animation.xuanjin_zheng.claw_right"), "All ten clips including the opposite-paw attack are packaged");
		for (int seal = 0; seal <= 6; seal++) {
			// Seals 0 to 5 read files suffixed "_seal_N", and seal 6 reads the unsuffixed file:
			// seven geometry files in all.
			String suffix = seal < 6 ? "_seal_" + seal : "";
			try (InputStreamReader reader = new InputStreamReader(XuanjinGameTests.class.getResourceAsStream(base + "geo/entity/xuanjin_zheng" + suffix + ".geo.json"), StandardCharsets.UTF_8)) {
				// Only the first entry of the geometry array is inspected.
				JsonObject geo = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
				java.util.HashSet<String> names = new java.util.HashSet<>();
				// HashSet.add returns false for a repeated name, so a duplicate bone fails its
				// check.
				for (JsonElement bone : geo.getAsJsonArray("bones"))
					h.m_246336_(names.add(bone.getAsJsonObject().get("name").getAsString()), "Bone names are unique");
				// Every bone key in every clip must exist in each of the seven forms.
				for (JsonElement clip : animations.asMap().values())
					h.m_246336_(names.containsAll(clip.getAsJsonObject().getAsJsonObject("bones").keySet()), "Every animation bone resolves in each sealed form");
				// Each geometry must declare a texture width of 1792.
				h.m_246336_(geo.getAsJsonObject("description").get("texture_width").getAsInt() == 1792, "All stages use the matching atlas");
			}
		}
		for (String texture : List.of("xuanjin_zheng.png", "xuanjin_zheng_glowmask.png")) {
			try (DataInputStream stream = new DataInputStream(XuanjinGameTests.class.getResourceAsStream(base + "textures/entity/" + texture))) {
				// A PNG starts with an 8-byte signature, a 4-byte chunk length and the 4-byte IHDR
				// type, 16 bytes in all. Width and height follow as big-endian ints, which readInt
				// reads.
				stream.skipNBytes(16);
				h.m_246336_(stream.readInt() == 1792 && stream.readInt() == 1792, "Texture and emissive atlas dimensions match");
			}
		}
		// Looking up a recipe with the lantern's id must find nothing.
		h.m_246336_(h.m_177100_().m_7465_().m_44043_(new net.minecraft.resources.ResourceLocation("immortal_cultivation_mod", "xuanjin_seal")).isEmpty(), "The lantern has no crafting recipe");
		h.m_177412_();
	}

	/** Proves element capture cannot contaminate later ordinary melee attacks. */
	@GameTest(m_177046_ = "fate_test")
	public static void spellElementIsCapturedWithoutLeakingIntoLaterMelee(GameTestHelper h) {
		ServerPlayer p = player(h);
		// The cast marker is opened and closed in try/finally so it is cleared even if the check
		// throws. The next check depends on it being cleared.
		CenterEffectSupport.beginSpellCast(p, "fireball");
		try {
			h.m_246336_(XuanjinCombat.element(p.m_269291_().m_269104_(p, p)).equals("fire"), "Synchronous magic retains its exact active spell element");
		} finally {
			CenterEffectSupport.endSpellCast();
		}
		// A melee source made after the cast ends must report "physical".
		h.m_246336_(XuanjinCombat.element(p.m_269291_().m_269075_(p)).equals("physical"), "Later ordinary melee is not mislabeled as the last spell");
		h.m_177412_();
	}

	/** Proves both spirit bonuses enter the real event and are consumed once by shields. */
	@GameTest(m_177046_ = "fate_test")
	public static void spiritClawBonusesApplyOnceToRealShields(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		// The NPC gets 50000 maximum and current health so the claw cannot kill it, and zero armor
		// so the hit is not reduced.
		FanrenNpcEntity target = ModEntities.FANREN_NPC.get().m_20615_(h.m_177100_());
		target.m_6034_(b.m_20185_() + 3, b.m_20186_(), b.m_20189_());
		target.m_21557_(true);
		target.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(50000);
		target.m_21153_(50000);
		target.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_).m_22100_(0);
		h.m_177100_().m_7967_(target);
		// The shield is activated and its remaining amount read before the hit; the expected
		// post-shield amount is 13500 minus that value.
		DielangShield.activateNext(target);
		float shield = DielangShield.remaining(target);
		ShieldProbe probe = new ShieldProbe(target);
		// The probe is registered only around the claw call and unregistered in finally, so it
		// never sees later damage.
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(probe);
		try {
			h.m_246336_(XuanjinCombat.command(b, b.companionState(), "claw", null), "Claw attacks a shielded target");
			// The message includes the recorded hit and the shield, so a failure shows both
			// numbers.
			h.m_246336_(Math.abs(probe.amount - (13500F - shield)) < .01F, "Shielded target takes the 13,500 bonus exactly once; post-shield hit=" + probe.amount + ", shield=" + shield);
		} finally {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(probe);
			DielangShield.clear(target);
			target.m_146870_();
		}
		h.m_177412_();
	}

	/** Proves the opened GUI cannot be replayed, forged or used after a reopen. */
	@GameTest(m_177046_ = "fate_test")
	public static void guiRejectsForgedStaleAndRepeatedActions(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		// Feeding through the GUI from 0 energy should give 40 energy, cost 20 Qi and raise trust
		// from 20 to 25.
		s.m_128405_("Energy", 0);
		int qi = ModAttachments.getData(p).qi();
		// open returns the session UUID that each action must present.
		java.util.UUID session = XuanjinInterface.open(p);
		// A random UUID is refused as a forged session.
		h.m_246336_(!XuanjinInterface.action(p, java.util.UUID.randomUUID(), "feed"), "Forged session cannot feed");
		h.m_246336_(!XuanjinInterface.action(p, session, "set_energy"), "Unknown GUI action is rejected");
		h.m_246336_(XuanjinInterface.action(p, session, "feed"), "Validated GUI feed uses the real server action");
		h.m_246336_(s.m_128451_("Energy") == 40 && ModAttachments.getData(p).qi() == qi - 20, "GUI cannot bypass Qi payment");
		// A second feed on the same session is refused, and trust stays at 25.
		h.m_246336_(!XuanjinInterface.action(p, session, "feed") && s.m_128451_("Trust") == 25, "Repeated packets cannot grant extra trust");
		// After close, a reopen yields a new UUID, and the old one is refused even for recall.
		XuanjinInterface.action(p, session, "close");
		java.util.UUID reopened = XuanjinInterface.open(p);
		h.m_246336_(!session.equals(reopened) && !XuanjinInterface.action(p, session, "recall"), "A reopened screen rejects old clicks");
		XuanjinInterface.action(p, reopened, "close");
		h.m_177412_();
	}

	/** Proves losing the held lantern revokes GUI control. */
	@GameTest(m_177046_ = "fate_test")
	public static void guiLosingLanternRevokesControl(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		java.util.UUID session = XuanjinInterface.open(p);
		// Emptying the hand after open must void the session.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		int qi = ModAttachments.getData(p).qi();
		h.m_246336_(!XuanjinInterface.action(p, session, "feed"), "Dropping the lantern revokes the screen session");
		// Trust 20 is the value left by bind, so it shows the refused feed changed nothing.
		h.m_246336_(ModAttachments.getData(p).qi() == qi && XuanjinCompanion.state(p).m_128451_("Trust") == 20, "Revoked action changes no resources");
		h.m_177412_();
	}

	/** Proves closing the confirmation page clears authoritative release arming. */
	@GameTest(m_177046_ = "fate_test")
	public static void guiCancelDisarmsPermanentRelease(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 6);
		// Health 50000 and energy 10000 are set before the GUI release flow is opened.
		s.m_128350_("Health", 50000);
		s.m_128405_("Energy", 10000);
		java.util.UUID session = XuanjinInterface.open(p);
		h.m_246336_(XuanjinInterface.action(p, session, "free") && !s.m_128471_("Freed"), "Release opens confirmation without freeing the beast");
		// After 5 ticks, cancel must succeed and reset FreeConfirmUntil to 0.
		h.m_177306_(5, () -> h.m_246336_(XuanjinInterface.action(p, session, "cancel_free") && s.m_128454_("FreeConfirmUntil") == 0L, "GUI cancel clears server confirmation"));
		// After 10 ticks, replaying confirm must fail. The test finishes inside this block because
		// the method has already returned.
		h.m_177306_(10, () -> {
			h.m_246336_(!XuanjinInterface.action(p, session, "free_confirm") && !s.m_128471_("Freed"), "Cancelled confirmation cannot be replayed");
			XuanjinInterface.action(p, session, "close");
			h.m_177412_();
		});
	}

	/** Proves UI snapshots only expose display values. */
	@GameTest(m_177046_ = "fate_test")
	public static void guiSnapshotIsDetachedFromBondState(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag snapshot = XuanjinInterface.snapshot(p);
		// Writing Trust 100 to the snapshot must leave the ledger's trust at 20.
		snapshot.m_128405_("Trust", 100);
		h.m_246336_(XuanjinCompanion.state(p).m_128451_("Trust") == 20, "UI snapshot does not expose mutable authoritative NBT");
		// The snapshot has no Bond or Body keys but still shows Energy 100 from bind.
		h.m_246336_(!snapshot.m_128441_("Bond") && !snapshot.m_128441_("Body") && snapshot.m_128451_("Energy") == 100, "Snapshot exposes display data only");
		h.m_177412_();
	}

	/** Proves book page and spell selection are cached on the authority vessel. */
	@GameTest(m_177046_ = "fate_test")
	public static void lanternRemembersViewAndSelectionWithoutCasting(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		// Seal 1 unlocks eyes but not vortex.
		s.m_128405_("Seal", 1);
		java.util.UUID session = XuanjinInterface.open(p);
		// "view_1_1" is stored as tab 1, page 1, as the check after reopening shows.
		h.m_246336_(XuanjinInterface.action(p, session, "view_1_1"), "Technique page is saved");
		h.m_246336_(!XuanjinInterface.action(p, session, "select_free_confirm"), "Release can never be armed as a spell");
		h.m_246336_(!XuanjinInterface.action(p, session, "select_vortex"), "Locked spells cannot be selected");
		h.m_246336_(XuanjinInterface.action(p, session, "select_eyes"), "Unlocked spell can be selected");
		// A zero eyes cooldown and zero freedom show that selecting did not cast.
		h.m_246336_(s.m_128454_("Cooldown.eyes") == 0L && s.m_128451_("Freedom") == 0, "Selecting does not cast or consume resources");
		XuanjinInterface.action(p, session, "close");
		java.util.UUID reopened = XuanjinInterface.open(p);
		CompoundTag view = XuanjinInterface.snapshot(p);
		h.m_246336_(view.m_128451_("GuiTab") == 1 && view.m_128451_("GuiPage") == 1 && view.m_128461_("SelectedTechnique").equals("eyes"), "Reopening restores page and selection");
		// The closed session cannot change the selection.
		h.m_246336_(!XuanjinInterface.action(p, session, "select_claw"), "Old sessions cannot alter selection");
		XuanjinInterface.action(p, reopened, "close");
		h.m_177412_();
	}

	/** Proves the world-click bridge uses server selection and enforces the true cooldown. */
	@GameTest(m_177046_ = "fate_test")
	public static void leftClickUsesSavedSpellAndRealCooldown(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 1);
		java.util.UUID session = XuanjinInterface.open(p);
		XuanjinInterface.action(p, session, "select_eyes");
		// While the menu session is open, casting the selected spell is refused.
		h.m_246336_(!XuanjinInterface.castSelected(p), "Clicks within the menu cannot cast");
		XuanjinInterface.action(p, session, "close");
		// After close, the saved selection casts.
		h.m_246336_(XuanjinInterface.castSelected(p), "World left-click executes the selected spell");
		long cooldown = s.m_128454_("Cooldown.eyes");
		// The cooldown is now + 100 ticks (five seconds), and freedom goes from 0 to 1.
		h.m_246336_(cooldown == p.m_9236_().m_46467_() + 100L && s.m_128451_("Freedom") == 1, "Cast applies the real spell cost and cooldown");
		// A second cast in the same tick is refused.
		h.m_246336_(!XuanjinInterface.castSelected(p), "Same-tick spam is rejected");
		// After 5 ticks, the cooldown and freedom are unchanged by the extra click.
		h.m_177306_(5, () -> {
			h.m_246336_(!XuanjinInterface.castSelected(p) && s.m_128454_("Cooldown.eyes") == cooldown && s.m_128451_("Freedom") == 1, "Cooldown cannot be bypassed by another click");
			h.m_177412_();
		});
	}

	/** Proves a selected spell cannot move to another lantern-shaped inventory token. */
	@GameTest(m_177046_ = "fate_test")
	public static void leftClickRequiresOwnHeldLantern(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 1);
		// The selection is written straight into the tag, so no GUI session is needed.
		s.m_128359_("SelectedTechnique", "eyes");
		ItemStack own = p.m_21205_();
		// The bound stack is moved to inventory list index 1, and a blank seal takes the hand.
		p.m_150109_().f_35974_.set(1, own);
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.XUANJIN_SEAL.get()));
		h.m_246336_(!XuanjinInterface.castSelected(p), "A blank lantern cannot cast through a different inventory token");
		// With the bound lantern back in hand but seal 0, the cast is refused and leaves the
		// cooldown at 0.
		p.m_21008_(InteractionHand.MAIN_HAND, own);
		s.m_128405_("Seal", 0);
		h.m_246336_(!XuanjinInterface.castSelected(p) && s.m_128454_("Cooldown.eyes") == 0L, "Cast rechecks the current seal");
		h.m_177412_();
	}

	/** Proves bounding boxes rather than only the visual model use the render scale. */
	@GameTest(m_177046_ = "fate_test")
	public static void largerSealFormsKeepMatchingCollisionBounds(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		float previous = 0;
		for (int seal = 0; seal < 7; seal++) {
			b.setSeal(seal);
			// The scale must rise at every step from 0 up.
			float scale = XuanjinRules.stage(seal).scale();
			h.m_246336_(scale > previous, "Forms grow progressively");
			previous = scale;
			// Height is 3.2 × scale and width 2.2 × scale; at seal 6, scale 1 gives 3.2 by 2.2.
			h.m_246336_(Math.abs(b.m_20206_() - 3.2F * scale) < .001F && Math.abs(b.m_20205_() - 2.2F * scale) < .001F, "Server collision dimensions match the render scale");
		}
		h.m_246336_(XuanjinRules.stage(0).scale() >= .2F && XuanjinRules.stage(6).scale() == 1, "Cub is larger and true form keeps its full size");
		h.m_177412_();
	}

	/** Proves exact one-second timing and an exact cap for automatic regeneration. */
	@GameTest(m_177046_ = "fate_test")
	public static void energyRegeneratesOncePerSecondAndCaps(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Seal", 2);
		s.m_128405_("Energy", 50);
		// Two calls in the same tick add 5 only once: 50 becomes 55.
		XuanjinCompanion.regenerate(p);
		XuanjinCompanion.regenerate(p);
		h.m_246336_(s.m_128451_("Energy") == 55, "Second-seal energy restores five per second, not per call or item");
		h.m_177306_(20, () -> {
			XuanjinCompanion.regenerate(p);
			h.m_246336_(s.m_128451_("Energy") == 60, "Regeneration resumes after twenty ticks");
			// RegenAt is removed so the timing gate does not block the next call. 499 + 5 would be
			// 504, but capacity holds it at 500.
			s.m_128405_("Energy", 499);
			s.m_128473_("RegenAt");
			XuanjinCompanion.regenerate(p);
			h.m_246336_(s.m_128451_("Energy") == 500, "Automatic energy never exceeds the seal capacity");
			h.m_177412_();
		});
	}

	/** Proves losing the selected lantern or permanent release stops automatic recovery. */
	@GameTest(m_177046_ = "fate_test")
	public static void missingOrFreedLanternDoesNotRegenerate(GameTestHelper h) {
		ServerPlayer p = player(h);
		XuanjinCompanion.bind(p, p.m_21205_());
		CompoundTag s = XuanjinCompanion.state(p);
		s.m_128405_("Energy", 0);
		ItemStack lantern = p.m_21205_();
		// First the lantern is taken from the hand, then it is put back with Freed set; both cases
		// must keep energy at 0.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		XuanjinCompanion.regenerate(p);
		h.m_246336_(s.m_128451_("Energy") == 0, "Lost lantern grants no passive energy");
		p.m_21008_(InteractionHand.MAIN_HAND, lantern);
		s.m_128379_("Freed", true);
		XuanjinCompanion.regenerate(p);
		h.m_246336_(s.m_128451_("Energy") == 0, "Permanent release stops energy generation");
		h.m_177412_();
	}

	/** Proves the final basic hit is not replaced by an automatic spell in its own tick. */
	@GameTest(m_177046_ = "fate_test")
	public static void basicAttackIsNotOverwrittenByAutomaticAbilities(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		XuanjinZhengEntity target = beast(h);
		// The target stands 2 blocks away; both are passed to the level and the beast targets it
		// before one tick.
		target.m_6034_(b.m_20185_() + 2, b.m_20186_(), b.m_20189_());
		h.m_177100_().m_7967_(b);
		h.m_177100_().m_7967_(target);
		b.m_21557_(false);
		b.m_6710_(target);
		b.m_8119_();
		// Combo 1 with zero claw and tails cooldowns means the melee strike was not replaced in
		// that tick.
		h.m_246336_(b.isActing() && b.companionState().m_128451_("Combo") == 1, "First melee strike starts an attack animation");
		h.m_246336_(b.companionState().m_128454_("Cooldown.claw") == 0L && b.companionState().m_128454_("Cooldown.tails") == 0L, "Automatic abilities do not overwrite the new strike in the same tick");
		// A second tick keeps the same strike running.
		b.m_8119_();
		h.m_246336_(b.isActing() && b.companionState().m_128451_("Combo") == 1, "Attack continues across server ticks");
		b.m_146870_();
		target.m_146870_();
		h.m_177412_();
	}

	/** Proves the roar ignores everything outside the horizontal forward cone. */
	@GameTest(m_177046_ = "roar_test")
	public static void roarAffectsOnlyTheForwardExpandingCone(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		// Yaw 0 and pitch 0 aim the beast along +z, so each offset below is {sideways x, forward
		// z}.
		b.m_146922_(0);
		b.m_146926_(0);
		net.minecraft.world.phys.Vec3 origin = b.m_146892_();
		java.util.ArrayList<net.minecraft.world.entity.animal.Cow> targets = new java.util.ArrayList<>();
		// Trace: (0,8) is straight ahead and (12,28) is inside the widening cone; (8,8) is too far
		// sideways, (0,-4) is behind and (0,34) is too distant.
		double[][] offsets = {{0, 8}, {12, 28}, {8, 8}, {0, -4}, {0, 34}};
		for (double[] offset : offsets) {
			net.minecraft.world.entity.animal.Cow cow = net.minecraft.world.entity.EntityType.f_20557_.m_20615_(h.m_177100_());
			cow.m_21557_(true);
			// Feet half a cow-height below eye level put the cow's centre at the beast's eye
			// height.
			cow.m_6034_(origin.f_82479_ + offset[0], origin.f_82480_ - cow.m_20206_() * 0.5D, origin.f_82481_ + offset[1]);
			h.m_177100_().m_7967_(cow);
			targets.add(cow);
		}
		h.m_246336_(XuanjinCombat.command(b, b.companionState(), "voice", null), "Actual roar command casts");
		for (int i = 0; i < targets.size(); i++)
			h.m_246336_(targets.get(i).m_21023_(MobEffects.f_19597_) == i < 2, "Only front and widening-cone targets are affected; target=" + i);
		// 150 ticks is the 7.5-second cooldown.
		h.m_246336_(b.isActing() && b.companionState().m_128454_("Cooldown.voice") == h.m_177100_().m_46467_() + 150L, "Roar starts animation and its 7.5-second cooldown");
		targets.forEach(Entity::m_146870_);
		h.m_177412_();
	}

	/** Proves pitch rotates the same full directional cone instead of creating a dome. */
	@GameTest(m_177046_ = "fate_test")
	public static void roarConeFollowsVerticalAim(GameTestHelper h) {
		net.minecraft.world.phys.Vec3 origin = net.minecraft.world.phys.Vec3.f_82478_;
		net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
		// Aimed straight up, a point at (2,8,0) is in the cone, while (0,-3,0) behind the origin
		// is not.
		h.m_246336_(XuanjinRules.inRoarCone(origin, up, new net.minecraft.world.phys.Vec3(2, 8, 0), 0), "Upward aim rotates the expanding cone");
		h.m_246336_(!XuanjinRules.inRoarCone(origin, up, new net.minecraft.world.phys.Vec3(0, -3, 0), 0), "Roar does not extend backwards");
		h.m_177412_();
	}

	/** Proves the extended claw hits a target ten blocks away and rejects one beyond its range. */
	@GameTest(m_177046_ = "fate_test")
	public static void extendedClawHitsWithinRangeAndRejectsBeyondIt(GameTestHelper h) {
		for (int seal : new int[] { 2, 6 }) {
			XuanjinZhengEntity b = beast(h);
			b.setSeal(seal);
			CompoundTag state = b.companionState();
			state.m_128405_("Seal", seal);
			// Energy is filled to the stage's own capacity so the claw is not refused for cost.
			state.m_128405_("Energy", XuanjinRules.stage(seal).energy());
			net.minecraft.world.entity.animal.Cow cow = net.minecraft.world.entity.EntityType.f_20557_.m_20615_(h.m_177100_());
			cow.m_21557_(true);
			cow.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(50000);
			cow.m_21153_(50000);
			// The cow is placed 10 blocks away, within the extended claw's reach.
			cow.m_6034_(b.m_20185_() + 10, b.m_20186_(), b.m_20189_());
			h.m_177100_().m_7967_(cow);
			h.m_246336_(XuanjinCombat.command(b, state, "claw", null), "Seal " + seal + " can project its claw beyond the old range");
			h.m_246336_(cow.m_21223_() < 50000F && cow.m_21023_(MobEffects.f_19597_), "Extended claw actually damages and slows its target");
			// The claw cooldown is removed so that only range can refuse the second attempt.
			state.m_128473_("Cooldown.claw");
			// At 13 blocks the claw must be refused without spending energy.
			cow.m_6034_(b.m_20185_() + 12.0 + 1.0, b.m_20186_(), b.m_20189_());
			int energy = state.m_128451_("Energy");
			h.m_246336_(!XuanjinCombat.command(b, state, "claw", null) && state.m_128451_("Energy") == energy, "Out-of-range targets cannot consume energy or be hit");
			cow.m_146870_();
			b.m_146870_();
		}
		// The roar radius at distance 28 must exceed three times the radius at 8.
		h.m_246336_(XuanjinRules.roarRadius(28) > XuanjinRules.roarRadius(8) * 3.0D, "Distant sonic rings and the matching hit cone grow substantially larger");
		h.m_177412_();
	}

	/** Proves manifested companions use the claw spell before closing to melee range. */
	@GameTest(m_177046_ = "fate_test")
	public static void automaticClawUsesExtendedRange(GameTestHelper h) {
		XuanjinZhengEntity b = beast(h);
		XuanjinZhengEntity target = beast(h);
		// With the target 10 blocks away, one tick must start the claw spell (its cooldown is set
		// in the future) while combo stays 0.
		target.m_6034_(b.m_20185_() + 10, b.m_20186_(), b.m_20189_());
		h.m_177100_().m_7967_(b);
		h.m_177100_().m_7967_(target);
		b.m_21557_(false);
		b.m_6710_(target);
		b.m_8119_();
		h.m_246336_(b.isActing() && b.companionState().m_128454_("Cooldown.claw") > h.m_177100_().m_46467_(), "Manifested companion uses the claw spell before entering melee distance");
		h.m_246336_(b.companionState().m_128451_("Combo") == 0, "Extended spell range does not turn basic melee into a distant bite");
		b.m_146870_();
		target.m_146870_();
		h.m_177412_();
	}
}
