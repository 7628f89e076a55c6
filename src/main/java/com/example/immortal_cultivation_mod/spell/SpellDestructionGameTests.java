/*
 * Game tests that drive SpellDestruction and BeastMoveBlockBreaker against real blocks in test
 * structures, then assert on the resulting world state. Some tests only call pure helpers
 * (blockLimit, fractured, SpellFractureTraversal) and finish at once. Others queue terrain work
 * and then poll each tick until completion callbacks or block changes show that the work has run.
 * Two tests change shared state for a while: the private static probes counter in
 * SpellDestruction, through reflection, and the mob-griefing game rule. Each restores the old
 * value in a finally block, so later tests and ticks see the previous values.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.BeastMoveBlockBreaker;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for bounded spell and beast terrain destruction. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SpellDestructionGameTests {
	/** Confirms external Qi keeps its own block policy when its work is deferred to a later tick. */
	@GameTest(m_177046_ = "npc_combat_arena")
	public static void externalQiQueueKeepsItsBlockPolicy(GameTestHelper helper) throws Exception {
		ServerLevel level = helper.m_177100_();
		FakePlayer caster = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "QiBlockTest"));
		caster.m_146884_(helper.m_177227_(new Vec3(8.0D, 6.0D, 8.0D)));
		// The four target blocks sit in a row along +x, so each one can be checked on its own
		// against both break policies.
		BlockPos obsidian = helper.m_177449_(new BlockPos(12, 6, 12));
		BlockPos crucible = obsidian.m_7918_(1, 0, 0);
		BlockPos bedrock = obsidian.m_7918_(2, 0, 0);
		BlockPos barrier = obsidian.m_7918_(3, 0, 0);

		level.m_7731_(obsidian, Blocks.f_50080_.m_49966_(), 2);
		level.m_7731_(crucible, ModBlocks.CU_TIE_XIAODING.get().m_49966_(), 2);
		level.m_7731_(bedrock, Blocks.f_50752_.m_49966_(), 2);
		level.m_7731_(barrier, ModBlocks.SUOKONG_BARRIER.get().m_49966_(), 2);

		// The same obsidian and crucible positions must be refused by canBreakBlock but accepted
		// by canExternalQiBreakBlock, which shows the two policies really differ.
		helper.m_246336_(!SpellDestruction.canBreakBlock(level, obsidian, caster)
				&& !SpellDestruction.canBreakBlock(level, crucible, caster),
				"Other spells retain their original block restrictions");
		helper.m_246336_(SpellDestruction.canExternalQiBreakBlock(level, obsidian, caster)
				&& SpellDestruction.canExternalQiBreakBlock(level, crucible, caster),
				"External Qi accepts obsidian and destroyable mod block entities");
		helper.m_246336_(!SpellDestruction.canExternalQiBreakBlock(level, bedrock, caster)
				&& !SpellDestruction.canExternalQiBreakBlock(level, barrier, caster),
				"Bedrock and unbreakable mod barriers remain protected");

		SpellDestruction.hasBudget(level);
		// probes is read and written with a null instance, so it must be a static int. Setting it
		// to 1 << 16 (65536) makes the following calls see the tick budget as spent, which the
		// next assertions expect to force queueing instead of immediate removal.
		Field probes = SpellDestruction.class.getDeclaredField("probes");
		probes.setAccessible(true);
		int previousProbes = probes.getInt(null);
		try {
			probes.setInt(null, 1 << 16);
			// breakExternalQiBlock returns true here even though nothing is removed yet, so a true
			// result means the work was accepted, not that the block is gone.
			helper.m_246336_(SpellDestruction.breakExternalQiBlock(level, obsidian, false, caster)
					&& SpellDestruction.breakExternalQiBlock(level, crucible, false, caster),
					"Qi block work is queued when the tick budget is spent");
			helper.m_246336_(!level.m_8055_(obsidian).m_60795_() && !level.m_8055_(crucible).m_60795_(),
					"Queued blocks stay intact until work is processed");
		} finally {
			// Restoring the saved counter keeps the forced value from throttling the queued work
			// and any other test sharing the server.
			probes.setInt(null, previousProbes);
		}

		// Three ticks later the queued cuts must have run. They still had to use the external-Qi
		// policy, or obsidian and the crucible would have been refused like the first assertion
		// showed.
		helper.m_177306_(3L, () -> {
			helper.m_246336_(level.m_8055_(obsidian).m_60795_() && level.m_8055_(crucible).m_60795_(),
					"Deferred cuts retain the external-Qi policy");
			helper.m_246336_(level.m_8055_(bedrock).m_60713_(Blocks.f_50752_), "Bedrock survives");
			caster.m_146870_();
			helper.m_177412_();
		});
	}

	/** Verifies that only golden-core and higher beasts get amplified block limits, and that mob griefing still applies. */
	@GameTest(m_177046_ = "fate_test")
	public static void beastDestructionAmplifiesOnlyGoldenCoreAndHigher(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		CrimsonScaleFlameLizardEntity lowLizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(level);
		BloodApeDemonGeneralEntity earlyApe = ModEntities.BLOOD_APE_DEMON_GENERAL.get().m_20615_(level);
		FrostspineCaveBearEntity lowBear = ModEntities.FROSTSPINE_CAVE_BEAR.get().m_20615_(level);
		PhantomVeilFoxEntity lowFox = ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get().m_20615_(level);
		PhantomVeilFoxEntity highFox = ModEntities.PHANTOM_VEIL_FOX.get().m_20615_(level);
		// With a base budget of 24: Golden Core gives 24 × 64 = 1536, Nascent Soul gives 24 × 96 =
		// 2304, and Foundation beasts keep the plain 24.
		helper.m_246336_(BeastMoveBlockBreaker.blockLimit(lowLizard, 24) == 1536,
				"Golden Core attacks get sixty-four times the old solid-block budget");
		helper.m_246336_(BeastMoveBlockBreaker.blockLimit(earlyApe, 24) == 2304
				&& BeastMoveBlockBreaker.blockLimit(highFox, 24) == 2304,
				"Nascent Soul beasts get ninety-six times the old budget");
		helper.m_246336_(BeastMoveBlockBreaker.blockLimit(lowBear, 24) == 24
				&& BeastMoveBlockBreaker.blockLimit(lowFox, 24) == 24,
				"Foundation beasts retain their existing destruction limits");
		// Integer.MAX_VALUE × 96 would overflow an int, so blockLimit must clamp the result to
		// 16,384 instead of wrapping to a negative or small number.
		helper.m_246336_(BeastMoveBlockBreaker.blockLimit(earlyApe, Integer.MAX_VALUE) == 16_384,
				"Large move budgets are capped without integer overflow");

		GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
		// The current rule value is saved before it is forced off, and the finally block puts it
		// back even if the assertion throws.
		boolean previous = mobGriefing.m_46223_();
		mobGriefing.m_46246_(false, level.m_7654_());
		try {
			// breakSphere returns the number of blocks it broke. A Golden Core lizard that would
			// otherwise get an enlarged budget must break 0 while mob griefing is off.
			helper.m_246336_(BeastMoveBlockBreaker.breakSphere(level, lowLizard,
					helper.m_177227_(new Vec3(2.0D, 2.0D, 2.0D)), 2.0D, 2.0D, 24, 8.0F) == 0,
					"Mob griefing still disables enhanced terrain damage");
		} finally {
			mobGriefing.m_46246_(previous, level.m_7654_());
		}
		helper.m_177412_();
	}

	/** Mixes stone, inventories, and fluids in a high-impact arena. */
	@GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 160)
	public static void highRealmBeastImpactsExcavateLargeVolumesAndKeepProtectedBlocks(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		// beasts[i] pairs with craters[i]: index 0 is the Golden Core lizard and index 1 is the
		// Nascent Soul ape.
		Mob[] beasts = new Mob[2];
		beasts[0] = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(level);
		beasts[1] = ModEntities.BLOOD_APE_DEMON_GENERAL.get().m_20615_(level);
		// Centers 30 blocks apart on y keep the two 17 × 13 × 17 stone cubes (y ± 6) from
		// overlapping, so each crater's count is independent.
		BlockPos[] craters = {
				helper.m_177449_(new BlockPos(14, 70, 14)),
				helper.m_177449_(new BlockPos(14, 100, 14))
		};
		for (int i = 0; i < craters.length; i++) {
			BlockPos center = craters[i];
			for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -6, -8), center.m_7918_(8, 6, 8))) {
				level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
			}
			// The center holds bedrock, with an inventory block to the east and water to the west,
			// so one impact tests all three protection and fluid rules.
			level.m_7731_(center, Blocks.f_50752_.m_49966_(), 2);
			level.m_7731_(center.m_7918_(1, 0, 0), Blocks.f_50087_.m_49966_(), 2);
			level.m_7731_(center.m_7918_(-1, 0, 0), Blocks.f_49990_.m_49966_(), 2);
			// The beast stands 15 blocks above the impact point. breakSphere gets the old per-move
			// budget of 24, and its return value is ignored because the deferred check counts air
			// directly.
			beasts[i].m_146884_(Vec3.m_82512_(center).m_82520_(0.0D, 15.0D, 0.0D));
			BeastMoveBlockBreaker.breakSphere(level, beasts[i], Vec3.m_82512_(center), 2.4D, 1.8D, 24, 6.0F);
		}
		// Air is recounted inside each cube on every check until all assertions hold, so a crater
		// that grows over several ticks can still pass.
		helper.m_177361_(() -> {
			int[] removed = new int[2];
			for (int i = 0; i < craters.length; i++) {
				BlockPos center = craters[i];
				for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -6, -8), center.m_7918_(8, 6, 8))) {
					if (level.m_8055_(pos).m_60795_()) {
						removed[i]++;
					}
				}
				helper.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50752_), "Bedrock survives beast impacts");
				helper.m_246336_(level.m_8055_(center.m_7918_(1, 0, 0)).m_60713_(Blocks.f_50087_),
						"Inventory blocks survive beast impacts");
				helper.m_246336_(level.m_8055_(center.m_7918_(-1, 0, 0)).m_60795_(),
						"Water clears inside the enlarged impact");
			}
			helper.m_246336_(removed[0] > 200, "Golden Core impact removes hundreds of blocks instead of twenty-four: "
					+ removed[0]);
			// For example, if the lizard removed 300 blocks, the ape must remove more than 450.
			helper.m_246336_(removed[1] > removed[0] * 1.5D,
					"Nascent Soul impact leaves a substantially larger crater: " + removed[1]);
		});
	}

	/** Exhaustively checks bounded, deterministic impact traversal without spawning entities. */
	@GameTest(m_177046_ = "fate_test")
	public static void impactCoversFootprintWithoutSkippingOrRepeatingBlocks(GameTestHelper helper) {
		// The box spans 32 × 24 × 32 whole blocks, so a full traversal must yield 24,576 distinct
		// positions.
		AABB bounds = new AABB(-16.0D, -12.0D, -16.0D, 16.0D, 12.0D, 16.0D);
		SpellFractureTraversal traversal = new SpellFractureTraversal(bounds, 1234L);
		SpellFractureTraversal repeat = new SpellFractureTraversal(bounds, 1234L);
		SpellFractureTraversal differentImpact = new SpellFractureTraversal(bounds, 48763L);
		HashSet<Long> seen = new HashSet<>();
		int distinctFractures = 0;
		int nonMonotonicSteps = 0;
		double furthestDistance = 0.0D;
		while (traversal.hasNext()) {
			// seen holds packed long keys, so a duplicate position fails the add on the next line.
			BlockPos pos = traversal.next().m_7949_();
			helper.m_246336_(bounds.m_82390_(Vec3.m_82512_(pos)), "Traversal stays inside spell bounds");
			helper.m_246336_(seen.add(pos.m_121878_()), "Each block visited exactly once");
			// repeat and differentImpact are advanced in lockstep with traversal, so this compares
			// the i-th position of each sequence.
			helper.m_246336_(pos.equals(repeat.next()), "Seed produces repeatable impact order");
			if (!pos.equals(differentImpact.next())) distinctFractures++;
			double distance = Vec3.m_82512_(pos).m_82553_();
			// Only the first 6000 visits are checked. A step counts as non-monotonic when it lands
			// more than 5 blocks closer to the origin than the furthest point reached so far, so
			// more than 100 such steps rule out a pure outward sweep.
			if (seen.size() < 6000 && distance + 5.0D < furthestDistance) nonMonotonicSteps++;
			furthestDistance = Math.max(furthestDistance, distance);
		}
		helper.m_246336_(seen.size() == 32 * 32 * 24, "Every block remains reachable in the impact");
		helper.m_246336_(distinctFractures > 1000, "Separate impacts have different growth patterns");
		helper.m_246336_(nonMonotonicSteps > 100, "Impact visits the entire footprint without an outward sweep");
		helper.m_177412_();
	}

	/** Pins the visible impact contract without accepting an unbreakable floating shell. */
	@GameTest(m_177046_ = "fate_test")
	public static void fracturedCraterHasSolidCoreAndUnevenEdges(GameTestHelper helper) {
		Vec3 impact = new Vec3(0.5D, 0.5D, 0.5D);
		int asymmetricSamples = 0;
		for (int x = -12; x <= 12; x++) {
			for (int z = -12; z <= 12; z++) {
				BlockPos pos = new BlockPos(x, 0, z);
				// One fixed seed and equal radii of 12 are used for every call in this test, so
				// any difference between results comes from position alone.
				boolean fractured = SpellDestruction.fractured(pos, impact, 12.0D, 12.0D, 5678L);
				// At y = 0, every column with x² + z² < 36 (within radius 6 of the center) must be
				// fractured.
				helper.m_246336_(x * x + z * z >= 36 || fractured,
						"Dense center must not turn into scattered holes");
				// Each cell is compared with its point mirror through the origin. More than ten
				// mismatches show the rim is not radially symmetric.
				if (fractured != SpellDestruction.fractured(new BlockPos(-x, 0, -z), impact, 12.0D, 12.0D, 5678L)) {
					asymmetricSamples++;
				}
				helper.m_246336_(fractured == SpellDestruction.fractured(pos, impact, 12.0D, 12.0D, 5678L),
						"Stable shape across ticks");
			}
		}
		helper.m_246336_(asymmetricSamples > 10, "Crater rim is asymmetric, not a perfect circle");
		// Each vertical column is scanned upward. Once a fractured run has ended (leftCrater), no
		// later y may be fractured again, so every column holds at most one contiguous run.
		for (int x = -12; x <= 12; x++) {
			for (int z = -12; z <= 12; z++) {
				boolean seenCrater = false;
				boolean leftCrater = false;
				for (int y = -12; y <= 12; y++) {
					boolean inside = SpellDestruction.fractured(new BlockPos(x, y, z), impact, 12.0D, 12.0D, 5678L);
					helper.m_246336_(!inside || !leftCrater,
							"Crater columns have no internal ledges or floating pockets");
					if (inside) {
						seenCrater = true;
					} else if (seenCrater) {
						leftCrater = true;
					}
					// No fractured block may lie below y = -8, even though the vertical radius
					// passed in is 12.
					helper.m_246336_(!inside || y >= -8, "Impact forms a shallow bowl rather than a deep sphere");
				}
			}
		}
		helper.m_177412_();
	}

	/** Runs the complete large-area path with an overlapping pattern and spell-style skip filter. */
	@GameTest(m_177046_ = "fate_test", m_177042_ = 240)
	public static void denseOverlappingAttacksAreBoundedAndPreserveProtectedBlocks(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		// The cube is 12 × 12 × 12, or 1728 stone blocks, with bedrock and an inventory block
		// placed next to each other at its middle.
		BlockPos min = helper.m_177449_(new BlockPos(2, 30, 2));
		BlockPos max = min.m_7918_(11, 11, 11);
		for (BlockPos pos : BlockPos.m_121940_(min, max)) {
			level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
		}
		BlockPos bedrock = min.m_7918_(6, 6, 6);
		BlockPos container = min.m_7918_(7, 6, 6);
		level.m_7731_(bedrock, Blocks.f_50752_.m_49966_(), 2);
		level.m_7731_(container, Blocks.f_50087_.m_49966_(), 2);
		Vec3 center = Vec3.m_82528_(min).m_82520_(6.0D, 6.0D, 6.0D);
		// The box runs to max plus one because AABB corners are block corners; without it the top
		// layer of the cube would be left out.
		AABB area = new AABB(Vec3.m_82528_(min), Vec3.m_82528_(max.m_7918_(1, 1, 1)));
		int[] completed = {0};
		int[] processed = {0};
		long started = level.m_46467_();
		// Two identical area calls overlap the same volume. Each passes a null per-block callback
		// and adds its reported count to the shared totals.
		for (int i = 0; i < 2; i++) {
			SpellDestruction.area(level, null, area, center, 10_000, 10.0F,
					pos -> SpellDestruction.fractured(pos, center, 8.0D, 8.0D, 98_765L),
					null, count -> {
						completed[0]++;
						processed[0] += count;
					});
		}
		// Right after casting, the stone in the middle must still be present, because area only
		// enqueues work.
		helper.m_246336_(level.m_8055_(min.m_7918_(5, 5, 5)).m_60713_(Blocks.f_50069_),
				"Cast only queues terrain work");
		// Checked every tick; the test finishes once both impacts have reported completion.
		helper.m_177423_(() -> {
			SpellDestruction.Stats stats = SpellDestruction.stats(level);
			// These bounds are checked on every tick, including while the jobs are still running,
			// not only at the end.
			helper.m_246336_(stats.broken() <= 147456,
					"Only one complete impact can overrun the scheduling budget");
			helper.m_246336_(stats.queuedJobs() <= 128, "Impact queue remains bounded");
			if (completed[0] < 2) {
				return;
			}
			// A total below 1728 means the overlapping second impact did not count blocks the
			// first had already taken. More than 700 means most of the fractured volume was
			// cleared.
			helper.m_246336_(processed[0] > 700 && processed[0] < 12 * 12 * 12,
					"Large solid volume clears without duplicate rewards");
			helper.m_246336_(level.m_8055_(bedrock).m_60713_(Blocks.f_50752_), "Unbreakable blocks survive");
			helper.m_246336_(level.m_8055_(container).m_60713_(Blocks.f_50087_), "Inventory blocks survive");
			System.out.println("Spell destruction dense-volume check: " + processed[0] + " blocks in "
					+ (level.m_46467_() - started) + " ticks");
			helper.m_177412_();
		});
	}

	/** Measures a high-limit impact over a large volume together with the deferred update of a broken support block. */
	@GameTest(m_177046_ = "fate_test", m_177042_ = 240)
	public static void largeVolumeAndDeferredSupportUpdates(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		BlockPos min = helper.m_177449_(new BlockPos(0, 100, 0));
		BlockPos max = min.m_7918_(23, 23, 23);
		for (BlockPos pos : BlockPos.m_121940_(min, max)) {
			level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
		}
		// The base sits on top of the cube, just outside it, with the torch above it. Breaking the
		// base now means the torch loses its support and is expected to drop later.
		BlockPos base = min.m_7918_(0, 24, 0);
		BlockPos torch = base.m_7494_();
		level.m_7731_(base, Blocks.f_50069_.m_49966_(), 2);
		level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 2);
		SpellDestruction.breakNow(level, base, false, null);

		long started = level.m_46467_();
		int[] completedTotal = {-1};
		long[] firstRemovalTick = {-1L};
		// A limit of 20,000 is above the 24³ = 13,824 stone blocks, and the filter accepts every
		// position, so nothing should be held back.
		SpellDestruction.area(level, null,
				new AABB(Vec3.m_82528_(min), Vec3.m_82528_(max.m_7918_(1, 1, 1))),
				Vec3.m_82512_(min), 20_000, 10.0F, pos -> true,
				pos -> {
					// The first per-block callback records its tick, and every later callback must
					// report that same tick.
					if (firstRemovalTick[0] < 0) firstRemovalTick[0] = level.m_46467_();
					helper.m_246336_(firstRemovalTick[0] == level.m_46467_(),
							"Entire large impact completes in one server tick");
				},
				count -> completedTotal[0] = count);
		// Checked every tick until the impact has completed and the unsupported torch is gone.
		helper.m_177423_(() -> {
			// completedTotal starts at -1 to mean not finished yet. The check waits for both the
			// completion callback and the torch's removal.
			if (completedTotal[0] >= 0 && level.m_8055_(torch).m_60795_()) {
				helper.m_246336_(completedTotal[0] == 24 * 24 * 24,
						"Whole dense volume clears without skipped blocks");
				System.out.println("Spell destruction large-volume check: " + completedTotal[0] + " blocks in "
						+ (level.m_46467_() - started) + " ticks");
				helper.m_177412_();
				return;
			}
		});
	}

	/** Verifies that clearing water does not consume the solid-block budget. */
	@GameTest(m_177046_ = "fate_test", m_177042_ = 100)
	public static void impactClearsAllWaterBeyondSolidLimit(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		BlockPos min = helper.m_177449_(new BlockPos(0, 70, 0));
		BlockPos max = min.m_7918_(7, 3, 7);
		for (BlockPos pos : BlockPos.m_121940_(min, max)) {
			// Even x columns get source water and odd x columns get water with its level property
			// set to 4, so the area mixes both kinds of fluid.
			BlockState state = (pos.m_123341_() & 1) == 0
					? Blocks.f_49990_.m_49966_()
					: Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, 4);
			level.m_7731_(pos, state, 18);
		}
		BlockPos waterlogged = min.m_7918_(3, 1, 3);
		BlockPos solid = min.m_7918_(2, 1, 2);
		// nearbyWater is one block east of max and lies outside the area box, so it must survive.
		BlockPos nearbyWater = max.m_122029_();
		level.m_7731_(waterlogged, Blocks.f_50398_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true), 2);
		level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 2);
		level.m_7731_(nearbyWater, Blocks.f_49990_.m_49966_(), 2);
		AABB area = new AABB(Vec3.m_82528_(min), Vec3.m_82528_(max.m_7918_(1, 1, 1)));
		// The solid-block limit is 1. The single stone block uses it up, so the reported count
		// must be exactly 1 even though the water and waterlogged blocks are cleared too.
		SpellDestruction.area(level, null, area, Vec3.m_82512_(min), 1, 10.0F,
				pos -> true, null, count -> {
					helper.m_246336_(count == 1, "Water must not consume the solid-block budget");
					for (BlockPos pos : BlockPos.m_121940_(min, max)) {
						helper.m_246336_(!level.m_6425_(pos).m_205070_(FluidTags.f_13131_),
								"Source, flowing, and waterlogged water all clear in the same impact");
					}
					helper.m_246336_(level.m_6425_(nearbyWater).m_205070_(FluidTags.f_13131_),
							"Water outside impact stays intact");
					helper.m_177412_();
				});
	}
}
