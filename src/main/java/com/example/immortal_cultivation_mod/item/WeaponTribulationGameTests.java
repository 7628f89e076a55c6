/*
 * Game tests for the weapon tribulation trial. A test builds a restricted weapon, starts a trial
 * for a fake server player, ticks the trial, and checks strike damage, durability wear, tier
 * advancement and saved data. The `Player` fixture joins the server's player structures through
 * reflection, and its `close` aborts that UUID's trials and restores those structures, so tests
 * can share one level. Tests often write `age`, `hits` or `groundOnly` on the live `Trial` to jump
 * ahead in a sequence. They then tick until the next strike, or round-trip the data through tags,
 * and compare the result. Each test ends by aborting its trial or discarding its item entity
 * before it reports success.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test uses the same `fate_test` template. Each test runs in its own game test, but the
 * trial data and the player list belong to the server, so each test undoes its own changes.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponTribulationGameTests {
    /**
     * Builds a weapon that has completed `tier` evolutions and also holds one more full set of
     * restrictions. For example, `weapon(1)` runs add and evolve once, then adds again: three
     * calls in all, two of them adds. The trailing add is what lets `start` accept `weapon(0)`,
     * which the tests expect to succeed.
     */
    private static ItemStack weapon(int tier) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        // The array has one slot per restriction type, and all slots are zero except QI_STORAGE.
        // The tests treat 72 QI_STORAGE restrictions as one complete cycle for a stage.
        int[] restrictions = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        restrictions[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        // Tier is reached by really evolving, unlike `equalStatWeapon`, which sets the rank
        // directly. Weapons from here can therefore differ in stats as well as rank.
        for (int i = 0; i < tier; i++) {
            WeaponRestrictionSystem.addRestrictions(stack, restrictions);
            WeaponRestrictionSystem.evolve(stack);
        }
        WeaponRestrictionSystem.addRestrictions(stack, restrictions);
        return stack;
    }

    /**
     * A throwaway server player for one test, closed by try-with-resources. Two instances may
     * share one UUID, which stands for the same owner before and after a respawn or reconnect.
     */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final GameTestHelper helper;
        /**
         * True only after `onlineWithLookup`, so `close` leaves the UUID map alone for players
         * that were only added to the list.
         */
        private boolean lookupRegistered;
        /**
         * The map value that this player displaced, or null if the UUID was absent. `close` puts
         * it back.
         */
        private ServerPlayer previousLookup;

        Player(GameTestHelper helper) {
            this(helper, UUID.randomUUID());
        }

        /**
         * The fixed name "weapon-trial" is shared by every instance. Only the UUID tells two
         * instances apart, and trials are matched to owners by UUID.
         */
        Player(GameTestHelper helper, UUID id) {
            this.helper = helper;
            player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(), new GameProfile(id, "weapon-trial"));
            try {
                // The field is found by its string name and zeroed, so the fake player takes test
                // damage as soon as it exists. Failure is an AssertionError, which fails the test.
                Field field = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                field.setAccessible(true);
                field.setInt(player, 0);
            } catch (ReflectiveOperationException error) {
                throw new AssertionError("Cannot expire test spawn protection", error);
            }
            // An embedded Netty channel serves as the connection, so nothing goes to a real
            // network.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener instance is not kept in any field; only its construction matters. Its
            // one override has an empty body, so calls to that method do nothing here.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                }
            };
            // Local (3,2,3) is turned into an absolute position. The player stands at the block
            // centre, with 0.5 added on x and z. The restriction table test places its block at
            // the same local position.
            BlockPos position = helper.m_177449_(new BlockPos(3, 2, 3));
            player.m_6034_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5);
        }

        /**
         * Reaches the player list's private `players` list through reflection, with an unchecked
         * cast. Adding to it directly makes the fake player count as online without any login
         * handling.
         */
        private List<ServerPlayer> mutablePlayers() {
            try {
                Field field = PlayerList.class.getDeclaredField("players");
                field.setAccessible(true);
                return (List<ServerPlayer>) field.get(player.f_8924_.m_6846_());
            } catch (ReflectiveOperationException error) {
                throw new AssertionError("Cannot register test player", error);
            }
        }

        /**
         * Tests that skip this call have an offline owner. In those tests the weapon is never
         * held, and the trial starts on an item entity on the ground.
         */
        void online() {
            mutablePlayers().add(player);
        }

        /**
         * Same reflective pattern as `mutablePlayers`, applied to the `playersByUUID` map.
         */
        private Map<UUID, ServerPlayer> playersById() {
            try {
                Field field = PlayerList.class.getDeclaredField("playersByUUID");
                field.setAccessible(true);
                return (Map<UUID, ServerPlayer>) field.get(player.f_8924_.m_6846_());
            } catch (ReflectiveOperationException error) {
                throw new AssertionError("Cannot register test player UUID lookup", error);
            }
        }

        /**
         * Used by tests whose outcome depends on the owner being found online by UUID, such as the
         * Heavenly Flame reward. The check afterwards confirms that the player list resolves this
         * UUID to this exact instance.
         */
        void onlineWithLookup() {
            online();
            // `put` returns the earlier entry. When a recovered player joins with the original's
            // UUID, this stores the original so it can be restored later.
            previousLookup = playersById().put(player.m_20148_(), player);
            lookupRegistered = true;
            helper.m_246336_(player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player,
                    "Trial reward tests use the real online owner UUID lookup");
        }

        /**
         * Try-with-resources closes fixtures in reverse order. Trace for two players sharing a
         * UUID: the original puts itself with a null previous entry, and the recovered one puts
         * itself with the original as its previous entry. Closing the recovered player puts the
         * original back. Closing the original then finds itself mapped and removes the entry,
         * leaving the map as it was before the test.
         */
        @Override
        public void close() {
            WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
            // Copies the values before the loop because `abort` may remove entries from the map
            // being walked. Ownership is by UUID, so the first of two same-UUID fixtures to close
            // aborts the trials of both.
            for (WeaponTribulationData.Trial trial : new ArrayList<>(data.trials.values())) {
                if (trial.owner.equals(player.m_20148_())) {
                    WeaponTribulation.abort(player.f_8924_, trial.id);
                }
            }
            if (lookupRegistered) {
                // Restores only if the map still points at this instance, so an entry that a later
                // fixture has already replaced is not overwritten.
                if (playersById().get(player.m_20148_()) == player) {
                    if (previousLookup == null) {
                        playersById().remove(player.m_20148_());
                    } else {
                        playersById().put(player.m_20148_(), previousLookup);
                    }
                }
            }
            // Leaves the player list, removes the player entity and closes the channel. This is
            // done whether or not a trial was still running.
            mutablePlayers().remove(player);
            player.m_146870_();
            channel.close();
        }
    }

    /**
     * Returns the first trial owned by this player's UUID and throws NoSuchElementException if
     * there is none. Tests keep the returned live object and change its fields to steer the next
     * tick.
     */
    private static WeaponTribulationData.Trial trial(Player p) {
        return WeaponTribulationData.get(p.player.f_8924_).trials.values().stream()
            .filter(t -> t.owner.equals(p.player.m_20148_()))
            .findFirst()
            .orElseThrow();
    }

    /**
     * Searches every server level for an item entity whose stack carries this trial token, and
     * throws AssertionError if none is found. It does not check that the entity is alive;
     * `countGroundWeapons` does.
     */
    private static ItemEntity entity(Player p, UUID id) {
        for (ServerLevel level : p.player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item && id.equals(WeaponTribulation.token(item.m_32055_()))) {
                    return item;
                }
            }
        }
        throw new AssertionError("Missing trial item");
    }

    /**
     * Checks that `power` reads the stack's real attribute modifiers. It also checks that one
     * weapon strike wears a tenth of maximum durability, rounded up.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void powerUsesActualModifiersAndScalesSequence(GameTestHelper h) {
        ItemStack weak = weapon(0);
        ItemStack strong = weak.m_41777_();
        // The modifier component is rebuilt from the existing entries plus one more. Setting a
        // builder that held only the new entry would drop the weapon's base modifiers and could
        // lower power instead of raising it.
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder();
        for (ItemAttributeModifiers.Entry entry : StackData.getOrDefault(
            strong,
            DataComponents.ATTRIBUTE_MODIFIERS,
            ItemAttributeModifiers.EMPTY
        ).modifiers()) {
            modifiers.add(entry.attribute(), entry.modifier(), entry.slot());
        }
        // Adds a MULTIPLY_TOTAL modifier of 20.0 in the main hand. Because it is a total
        // multiplier, the strong copy must score above the weak one, and so must its strike damage
        // and duration.
        modifiers.add(
            Attributes.f_22281_,
            AttributeBridge.modifier(
                new ResourceLocation("immortal_cultivation_mod", "trial_test_damage"),
                20.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ),
            EquipmentSlotGroup.MAINHAND
        );
        StackData.set(strong, DataComponents.ATTRIBUTE_MODIFIERS, modifiers.build());
        double a = WeaponTribulation.power(weak);
        double b = WeaponTribulation.power(strong);
        h.m_246336_(
            b > a
                && WeaponTribulation.strikeDamage(b) > WeaponTribulation.strikeDamage(a)
                && WeaponTribulation.duration(b) > WeaponTribulation.duration(a),
            "Actual attack multipliers increase trial power, damage and duration"
        );
        // `damageWeapon` must leave the maximum alone and add ceil(max × 0.1) damage. For example,
        // a maximum of 1000 gives 100, and 1001 gives 101.
        int max = weak.m_41776_();
        WeaponTribulation.damageWeapon(weak);
        h.m_246336_(
            weak.m_41773_() == (int) Math.ceil(max * 0.1)
                && weak.m_41776_() == max,
            "Each weapon strike consumes ten percent of maximum durability"
        );
        h.m_177412_();
    }

    /**
     * Follows a forged weapon through save parsing and checks that its thunder resistance scales
     * the health loss from a held strike.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void forgedThunderResistanceReducesRealHeldStrikesAndPersists(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            // Maximum and current health are set to 1000, so a rank-2 strike cannot kill the
            // player and the exact loss can be measured.
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
            p.player.m_21153_(1000.0F);
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
            // A mold made from the "dao" recipe with no extra inputs, a value of 3500.0 and the
            // "thunder_fire" key is tempered into the weapon. `setTier(2)` then fixes its rank.
            ItemStack stack = ForgingSystem.temper(
                ForgingSystem.createMold(recipe, List.of(), 3_500.0, "thunder_fire")
            );
            WeaponRestrictionSystem.setTier(stack, 2);
            int[] restrictions = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            restrictions[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
            h.m_246336_(
                WeaponRestrictionSystem.addRestrictions(stack, restrictions),
                "Prepare a real thunder-forged breakthrough weapon"
            );
            // The stack is written to a tag and parsed back, and the parsed copy is the one held.
            // This proves the forged bonus survives persistence; `orElseThrow` fails the test if
            // parsing yields nothing.
            stack = PersistenceCompat.parse(stack.m_41739_(new CompoundTag())).orElseThrow();
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            h.m_246336_(
                WeaponTribulation.start(p.player, stack),
                "A persisted thunder-forged weapon starts its normal ranked trial"
            );
            WeaponTribulationData.Trial sequence = trial(p);
            float before = p.player.m_21223_();
            tickToNextStrike(p, sequence);
            // Health lost must equal damage × 0.85 within 0.002. For example, damage 40 must take
            // 34 health. The stored damage must also equal the rank-2 value, and the held stack
            // must show no wear.
            h.m_246336_(
                Math.abs(before - p.player.m_21223_() - sequence.damage * 0.85F) < 0.002F
                    && sequence.damage == WeaponTribulation.strikeDamage(sequence.power, 2)
                    && stack.m_41773_() == 0,
                "The actual held lightning strike applies forged resistance after rank scaling and spends player health"
            );
            // A plain DAO stack gets a multiplier of exactly 1.0, so unforged weapons take full
            // damage.
            h.m_246336_(
                WeaponTribulation.flameResistanceMultiplier(new ItemStack(ModItems.DAO.get()))
                    == 1.0F,
                "Weapons without the forged bonus retain their original lightning damage"
            );
        }
        h.m_177412_();
    }

    /**
     * One weapon definition is run at ranks 0 to 6 with equal power. Only the damage should
     * change, doubling per rank, while duration and strike count stay fixed.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void equalStatWeaponsDoubleHeldLightningDamageAtEachRank(GameTestHelper h) {
        final float initialHealth = 2_000.0F;
        double expectedPower = WeaponTribulation.power(equalStatWeapon(0));
        // The unranked damage of the rank-0 power. Each rank's expectation is derived from it.
        float baselineDamage = WeaponTribulation.strikeDamage(expectedPower);
        int baselineDuration = 0;
        int baselineStrikes = 0;
        float previousDamage = 0.0F;
        // Each rank gets a fresh fixture and 2000 health, so one rank's trial and wounds cannot
        // carry into the next.
        for (int rank = 0; rank <= 6; rank++) {
            try (Player p = new Player(h)) {
                p.online();
                p.player.m_21051_(Attributes.f_22276_).m_22100_(initialHealth);
                p.player.m_21153_(initialHealth);
                ItemStack stack = equalStatWeapon(rank);
                h.m_246336_(
                    WeaponTribulation.power(stack) == expectedPower,
                    "Raw restriction rank does not change this fixture's weapon stats or calculated power"
                );
                p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
                h.m_246336_(
                    WeaponTribulation.start(p.player, stack),
                    "Every unfinished rank below maximum can begin its trial"
                );
                WeaponTribulationData.Trial trial = trial(p);
                // `Math.scalb(x, rank)` is x × 2^rank. With a baseline of 17, rank 3 expects 136
                // and rank 6 expects 1088.
                float expectedDamage = Math.scalb(baselineDamage, rank);
                h.m_246336_(
                    trial.originalTier == rank
                        && trial.power == expectedPower
                        && Math.abs(trial.damage - expectedDamage) < 0.001
                        && trial.damage > previousDamage,
                    "Starting a trial snapshots the original rank and doubles lightning damage per stage"
                );
                // Rank 0 records the sequence shape. Every later rank must match it exactly, which
                // shows that rank alone does not lengthen the sequence.
                if (rank == 0) {
                    baselineDuration = trial.duration;
                    baselineStrikes = trial.strikes;
                } else {
                    h.m_246336_(
                        trial.duration == baselineDuration && trial.strikes == baselineStrikes,
                        "Equal power keeps sequence duration and strike count identical while rank increases damage"
                    );
                }
                tickToNextStrike(p, trial);
                float lostHealth = initialHealth - p.player.m_21223_();
                h.m_246336_(
                    p.player.m_6084_()
                        && Math.abs(lostHealth - expectedDamage) < 0.002
                        && stack.m_41773_() == 0
                        && trial.hits == 1,
                    "The real held lightning strike doubles player health damage and leaves weapon durability intact"
                );
                // Carries this rank's damage into the next pass, so the strict `>` check sees
                // growth at every step. After the loop it holds the rank-6 value.
                previousDamage = trial.damage;
            }
        }
        // Out-of-range ranks are clamped: −5 gives the rank-0 value and 100 gives the rank-6 value
        // recorded by the loop.
        h.m_246336_(
            WeaponTribulation.strikeDamage(expectedPower, -5) == baselineDamage
                && WeaponTribulation.strikeDamage(expectedPower, 100) == previousDamage,
            "Out-of-range original ranks clamp to the first and last breakthrough stages"
        );
        h.m_177412_();
    }

    /**
     * Checks the version marker on saved trial damage: version 2 loads unchanged, an unversioned
     * save is recalculated once, and oversized values are capped at 128000.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void scaledDamageAboveOldCapPersistsAndLegacyMigrationRunsOnce(GameTestHelper h) {
        try (Player p = new Player(h)) {
            ItemStack stack = equalStatWeapon(6);
            // The huge maximum durability is what lets the check below expect rank-6 damage above
            // 64000 and at most 128000.
            StackData.set(stack, DataComponents.MAX_DAMAGE, 50_000_000);
            h.m_246336_(
                WeaponTribulation.start(p.player, stack),
                "A powerful last-stage weapon starts its actual trial"
            );
            WeaponTribulationData.Trial original = trial(p);
            // Sets distinctive values for age, hits and ground-only custody, so each reload can
            // prove they were stored and not reset.
            original.age = 123;
            original.hits = 2;
            original.groundOnly = true;
            h.m_246336_(
                original.damage > 64_000.0F && original.damage <= 128_000.0F,
                "Strengthened high-rank lightning can exceed the old ranked 64000-damage ceiling"
            );

            // Called before serializing, as in every other save in this file.
            GameApi.registryAccess(h.m_177100_());
            CompoundTag saved = WeaponTribulationData.get(p.player.f_8924_).m_7176_(new CompoundTag());
            h.m_246336_(
                savedTrial(saved, original.id).m_128451_("damage_version") == 2,
                "New trials mark persisted damage as already strengthened and rank-scaled"
            );
            // Three load-and-save cycles follow. If load multiplied damage each time, the second
            // or third pass would exceed the original and fail the equality check.
            WeaponTribulationData loaded = WeaponTribulationData.load(saved);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(original.id);
                h.m_246336_(
                    restored.damage == original.damage
                        && restored.originalTier == 6
                        && restored.power == original.power
                        && restored.age == 123
                        && restored.hits == 2
                        && restored.groundOnly
                        && Objects.equals(restored.entity, original.entity)
                        && restored.owner.equals(original.owner)
                        && restored.dimension.equals(original.dimension)
                        && restored.position.equals(original.position)
                        && restored.duration == original.duration
                        && restored.strikes == original.strikes,
                    "Repeated current-version saves preserve large damage and sequence progress without scaling again"
                );
                loaded = WeaponTribulationData.load(loaded.m_7176_(new CompoundTag()));
            }

            // The legacy case drops `damage_version` and writes half of the unranked damage.
            // Loading it must still give `original.damage`, which shows the loader recalculates
            // from the stored power and rank instead of scaling the stale field.
            CompoundTag legacy = saved.m_6426_();
            CompoundTag legacyTrial = savedTrial(legacy, original.id);
            legacyTrial.m_128473_("damage_version");
            // Example: if the unranked damage were 1500, the field would hold 750. A correct
            // migration still restores the rank-6 value, not 750 × 2 or 750 × 64.
            legacyTrial.m_128350_("damage", WeaponTribulation.strikeDamage(original.power) / 2.0F);
            loaded = WeaponTribulationData.load(legacy);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial migrated = loaded.trials.get(original.id);
                h.m_246336_(
                    migrated.damage == original.damage
                        && migrated.age == 123
                        && migrated.hits == 2
                        && migrated.groundOnly
                        && Objects.equals(migrated.entity, original.entity)
                        && migrated.duration == original.duration
                        && migrated.strikes == original.strikes,
                    "Legacy saves migrate from original power and rank exactly once while retaining lightning progress"
                );
                CompoundTag rewritten = loaded.m_7176_(new CompoundTag());
                h.m_246336_(
                    savedTrial(rewritten, original.id).m_128451_("damage_version") == 2,
                    "Migrated saves write the damage version so later reloads cannot multiply damage again"
                );
                loaded = WeaponTribulationData.load(rewritten);
            }

            // A Float.MAX_VALUE damage field loads as exactly 128000. That is 2000, the curve's
            // top, × 2^6, the same as the runtime cap for power 1e12 at rank 6.
            CompoundTag excessive = saved.m_6426_();
            savedTrial(excessive, original.id).m_128350_("damage", Float.MAX_VALUE);
            h.m_246336_(
                WeaponTribulationData.load(excessive).trials.get(original.id).damage == 128_000.0F
                    && WeaponTribulation.strikeDamage(1.0E12, 6) == 128_000.0F,
                "Runtime calculation and persisted scaled damage both respect the new 128000 ceiling"
            );
            // The entity is looked up before `abort` so it can be discarded afterwards, and the
            // ground weapon does not outlive the test.
            ItemEntity item = entity(p, original.id);
            WeaponTribulation.abort(p.player.f_8924_, original.id);
            item.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Pins the damage curve to exact values, with no tolerance, so any change to the constants
     * fails here.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void strengthenedLightningDoublesKnownDamageWithoutExtendingSequence(GameTestHelper h) {
        // Known points: power 0 gives 4, 100 gives 17, 400 gives 30 and 1e12 gives the ceiling of
        // 2000.
        h.m_246336_(
            WeaponTribulation.strikeDamage(0.0) == 4.0F
                && WeaponTribulation.strikeDamage(100.0) == 17.0F
                && WeaponTribulation.strikeDamage(400.0) == 30.0F
                && WeaponTribulation.strikeDamage(1_000_000_000_000.0) == 2_000.0F,
            "The strengthened stat curve doubles the former 2, 8.5, 15 and 1000 damage values"
        );
        // Exact float equality holds because scaling by a power of two, as `scalb` does, is exact
        // for these values. For example, rank 4 expects 17 × 16 = 272.
        for (int rank = 0; rank <= 6; rank++) {
            h.m_246336_(
                WeaponTribulation.strikeDamage(100.0, rank) == Math.scalb(17.0F, rank),
                "Each original restriction rank keeps its existing multiplier on the doubled base damage"
            );
        }
        // Power 100 must still give 8 strikes over 520 ticks, so higher damage does not change the
        // length of the sequence.
        h.m_246336_(
            WeaponTribulation.strikeDamage(1_000_000_000_000.0, 6) == 128_000.0F
                && WeaponTribulation.strikeCount(100.0) == 8
                && WeaponTribulation.duration(100.0) == 520,
            "Doubling health damage raises the ranked cap while keeping the same eight-strike, 520-tick sequence"
        );
        h.m_177412_();
    }

    /**
     * Version-1 saves are recalculated once from power and rank, while version-2 saves keep their
     * stored damage even when it differs from a fresh calculation.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void versionOneRankedSavesMigrateOnceAndVersionTwoKeepsItsSnapshot(GameTestHelper h) {
        try (Player p = new Player(h)) {
            ItemStack stack = equalStatWeapon(3);
            h.m_246336_(
                WeaponTribulation.start(p.player, stack),
                "Create an actual ground-custody trial for save migration"
            );
            WeaponTribulationData.Trial original = trial(p);
            original.age = 87;
            original.hits = 1;
            original.groundOnly = true;
            GameApi.registryAccess(h.m_177100_());
            CompoundTag legacy = WeaponTribulationData.get(p.player.f_8924_).m_7176_(new CompoundTag());
            CompoundTag saved = savedTrial(legacy, original.id);
            // Marks the trial as version 1 and halves its damage. Migration must return exactly
            // `original.damage`, and only one ground weapon may exist for the id.
            saved.m_128405_("damage_version", 1);
            saved.m_128350_("damage", original.damage / 2.0F);
            WeaponTribulationData loaded = WeaponTribulationData.load(legacy);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial migrated = loaded.trials.get(original.id);
                h.m_246336_(
                    migrated.damage == original.damage
                        && migrated.originalTier == 3
                        && migrated.age == 87
                        && migrated.hits == 1
                        && migrated.power == original.power
                        && migrated.duration == original.duration
                        && migrated.strikes == original.strikes
                        && migrated.groundOnly
                        && Objects.equals(migrated.entity, original.entity)
                        && migrated.owner.equals(original.owner)
                        && migrated.dimension.equals(original.dimension)
                        && migrated.position.equals(original.position)
                        && countGroundWeapons(p, original.id) == 1,
                    "Version-one ranked saves migrate once without restarting progress, transferring custody or duplicating the weapon"
                );
                CompoundTag rewritten = loaded.m_7176_(new CompoundTag());
                h.m_246336_(
                    savedTrial(rewritten, original.id).m_128451_("damage_version") == 2,
                    "A migrated rank-scaled save records the strengthened damage version"
                );
                loaded = WeaponTribulationData.load(rewritten);
            }

            // Derived from the version-1 tag. A damage of 7.0 still migrates to the computed
            // value, so the stale field is not an input to the result.
            CompoundTag staleDamage = legacy.m_6426_();
            savedTrial(staleDamage, original.id).m_128350_("damage", 7.0F);
            h.m_246336_(
                WeaponTribulationData.load(staleDamage).trials.get(original.id).damage == original.damage,
                "Legacy migration calculates from stored weapon power and rank rather than blindly doubling a stale damage field"
            );

            // Starts from a version-2 save written by the migrated data. A snapshot of three
            // quarters of the damage, for example 102 from 136, must survive three reloads
            // exactly.
            CompoundTag current = loaded.m_7176_(new CompoundTag());
            float snapshot = original.damage * 0.75F;
            savedTrial(current, original.id).m_128350_("damage", snapshot);
            loaded = WeaponTribulationData.load(current);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(original.id);
                h.m_246336_(
                    restored.damage == snapshot
                        && restored.age == 87
                        && restored.hits == 1
                        && restored.groundOnly
                        && Objects.equals(restored.entity, original.entity),
                    "Version-two reloads preserve a valid saved damage snapshot and do not recalculate or scale it again"
                );
                loaded = WeaponTribulationData.load(loaded.m_7176_(new CompoundTag()));
            }
            ItemEntity item = entity(p, original.id);
            WeaponTribulation.abort(p.player.f_8924_, original.id);
            item.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * At every rank, a ground weapon loses the same fixed tenth of durability per strike. The
     * player is not online, so the player keeps its health and the weapon stays at its rank.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void higherRankGroundedLightningStillCostsTenPercentDurability(GameTestHelper h) {
        double expectedPower = WeaponTribulation.power(equalStatWeapon(0));
        for (int rank = 0; rank <= 6; rank++) {
            try (Player p = new Player(h)) {
                ItemStack stack = equalStatWeapon(rank);
                h.m_246336_(
                    WeaponTribulation.start(p.player, stack),
                    "A ground-targeted trial starts at each original rank"
                );
                WeaponTribulationData.Trial trial = trial(p);
                ItemEntity item = entity(p, trial.id);
                int maximum = item.m_32055_().m_41776_();
                // Per-strike wear is ceil(max × 0.1). After strike `hit`, accumulated damage is
                // `hit × perHit`: 2 × 25 = 50 for a maximum of 250.
                int perHit = (int) Math.ceil(maximum * 0.1);
                h.m_246336_(
                    trial.power == expectedPower,
                    "Ground fixtures have equal weapon power across all ranks"
                );
                // Two strikes are enough to show the wear adds up linearly and does not grow with
                // rank. The trial is then aborted, not run to the end.
                for (int hit = 1; hit <= 2; hit++) {
                    tickToNextStrike(p, trial);
                    h.m_246336_(
                        item.m_6084_()
                            && item.m_32055_().m_41773_() == hit * perHit
                            && item.m_32055_().m_41776_() == maximum
                            && p.player.m_21223_() == 20.0F
                            && WeaponRestrictionSystem.tier(item.m_32055_()) == rank,
                        "Higher lightning damage cannot multiply weapon wear or promote a ground weapon early"
                    );
                }
                WeaponTribulation.abort(p.player.f_8924_, trial.id);
                item.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * A dropped weapon in an active trial cannot evolve, restart or be pulled into a hopper. Only
     * after the full duration does it gain one tier.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void droppedWeaponSurvivesThenAdvancesOnlyAtEnd(GameTestHelper h) {
        try (Player p = new Player(h)) {
            ItemStack stack = weapon(0);
            h.m_246336_(WeaponTribulation.start(p.player, stack), "Valid completed cycle starts trial");
            WeaponTribulationData.Trial trial = trial(p);
            ItemEntity item = entity(p, trial.id);
            h.m_246336_(
                WeaponRestrictionSystem.tier(item.m_32055_()) == 0
                    && !WeaponRestrictionSystem.evolve(item.m_32055_()),
                "Active trial cannot evolve early"
            );
            // Starting a second trial on the same stack must return false while the first is
            // active.
            h.m_246336_(!WeaponTribulation.start(p.player, item.m_32055_()), "Duplicate start rejected");
            h.m_246336_(!HopperBlockEntity.m_59331_(new SimpleContainer(5), item), "Hopper cannot hide trial weapon");
            // Ticks exactly `duration` times. The check then expects the trial removed, the tier
            // advanced from 0 to 1 and the restriction progress back at 0.
            for (int i = 0; i < trial.duration; i++) {
                WeaponTribulation.tick(p.player.f_8924_);
            }
            h.m_246336_(
                !WeaponTribulationData.get(p.player.f_8924_).trials.containsKey(trial.id)
                    && WeaponRestrictionSystem.tier(item.m_32055_()) == 1
                    && WeaponRestrictionSystem.tierProgress(item.m_32055_()) == 0,
                "Surviving full sequence advances one stage and merges restrictions"
            );
            h.m_246336_(
                item.m_32055_().m_41773_() > 0
                    && !item.m_20147_()
                    && !WeaponTribulation.active(item.m_32055_()),
                "Completed item retains damage and releases trial protection"
            );
            item.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A weapon one point short of breaking shatters on its last strike into one tier-1 shard and
     * is not promoted.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void lethalDurabilityStrikeShattersWithoutPromotion(GameTestHelper h) {
        try (Player p = new Player(h)) {
            ItemStack stack = weapon(1);
            // Leaves a single durability point, so the next strike's ceil(max × 0.1) wear is
            // certain to break it.
            stack.m_41721_(stack.m_41776_() - 1);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);
            ItemEntity item = entity(p, trial.id);
            // Moves age to the tick just before the end, so one tick reaches the final strike.
            trial.age = trial.duration - 1;
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                item.m_213877_() && !WeaponTribulationData.get(p.player.f_8924_).trials.containsKey(trial.id),
                "Durability failure destroys weapon and ends trial"
            );
            // Counts shard items that carry tier 1 and are close to the player, with the distance
            // value compared against 9.0. Each one is discarded so the level stays clean.
            int shards = 0;
            for (Entity e : h.m_177100_().m_8583_()) {
                if (e instanceof ItemEntity drop && WeaponShardSystem.populated(drop.m_32055_())) {
                    CompoundTag data = WeaponShardSystem.data(drop.m_32055_());
                    if (data.m_128451_("tier") == 1 && drop.m_20280_(p.player) < 9.0) {
                        shards++;
                        drop.m_146870_();
                    }
                }
            }
            h.m_246336_(shards == 1, "Failed spirit weapon creates one shard at old grade, never advances");
        }
        h.m_177412_();
    }

    /**
     * A held weapon sends its strikes into the holder's health. The stack keeps zero damage and
     * still advances to tier 1 at the end.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void heldTrialDamagesHolderAndLeavesWeaponIntact(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
            p.player.m_21153_(1000.0F);
            ItemStack stack = weapon(0);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);
            // Full-duration ticking. With 1000 health the holder must survive every strike of a
            // tier-0 sequence.
            for (int i = 0; i < trial.duration; i++) {
                WeaponTribulation.tick(p.player.f_8924_);
            }
            h.m_246336_(
                p.player.m_21223_() < 1000.0F && p.player.m_6084_() && stack.m_41773_() == 0,
                "Lightning targets holder rather than weapon durability"
            );
            h.m_246336_(
                WeaponRestrictionSystem.tier(stack) == 1 && !WeaponTribulation.active(stack),
                "Holder survives full duration and weapon advances"
            );
        }
        h.m_177412_();
    }

    /**
     * With keepInventory on, death still forces the trial weapon out. Repeated cleanup must not
     * create a second drop.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void deathForcesExactlyOneDropWithKeepInventory(GameTestHelper h) {
        // Saves the game rule before forcing it on. The finally block restores it even if a check
        // throws.
        boolean previous = h.m_177100_().m_46469_().m_46207_(GameRules.f_46133_);
        ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
            .m_46246_(true, h.m_177100_().m_7654_());
        try (Player p = new Player(h)) {
            p.online();
            ItemStack stack = weapon(1);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);
            // Setting `hits` to 2 lets the check see the fatal strike repeated against the weapon:
            // after the death handler and a forced drop the count must read 1.
            trial.hits = 2;

            // The death handler runs, then `forceDrop` with `true`. The check expects the hand to
            // be empty, ground custody, and no second drop from the repeated cleanup.
            WeaponTribulation.death(new LivingDeathEvent(p.player, h.m_177100_().m_269111_().m_269548_()));
            WeaponTribulation.forceDrop(p.player, true);
            h.m_246336_(
                p.player.m_21205_().m_41619_() && trial.groundOnly && trial.hits == 1,
                "Death removes weapon before keepInventory retains other items and repeats fatal strike on weapon"
            );
            ItemEntity item = entity(p, trial.id);
            int damage = item.m_32055_().m_41773_();
            trial.age = trial.duration - 1;
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(item.m_32055_().m_41773_() > damage, "After death lightning damages weapon entity");

            // This count does not filter on alive, so any extra entity carrying the token, live or
            // removed, fails the single-drop check.
            int count = 0;
            for (Entity e : h.m_177100_().m_8583_()) {
                if (e instanceof ItemEntity drop
                    && trial.id.equals(WeaponTribulation.token(drop.m_32055_()))) {
                    count++;
                }
            }
            h.m_246336_(count == 1, "Repeated death cleanup cannot duplicate weapon");
            WeaponTribulation.abort(p.player.f_8924_, trial.id);
            item.m_146870_();
        } finally {
            ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
                .m_46246_(previous, h.m_177100_().m_7654_());
        }
        h.m_177412_();
    }

    /**
     * Saving and reloading keeps age, hits, duration and damage. Logout then moves the off-hand
     * weapon to the ground without resetting progress.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void savedProgressAndLogoutCannotResetLightning(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            ItemStack stack = weapon(1);
            p.player.m_21008_(InteractionHand.OFF_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial original = trial(p);
            original.age = 123;
            original.hits = 2;
            WeaponTribulationData data = WeaponTribulationData.get(p.player.f_8924_);
            // Round-trips the live data through a tag. `restored` is a separate object whose
            // fields must match the originals.
            WeaponTribulationData loaded = WeaponTribulationData.load(data.m_7176_(new CompoundTag()));
            WeaponTribulationData.Trial restored = loaded.trials.get(original.id);
            h.m_246336_(
                restored.age == 123
                    && restored.hits == 2
                    && restored.duration == original.duration
                    && restored.damage == original.damage,
                "Save/restart preserves elapsed time, strikes, power and damage"
            );
            // The live map now holds the restored trial, so `forceDrop` works on the reloaded
            // object, and the checks read its fields.
            data.trials.put(restored.id, restored);
            WeaponTribulation.forceDrop(p.player, false);
            h.m_246336_(
                p.player.m_21206_().m_41619_()
                    && restored.groundOnly
                    && restored.age == 123
                    && restored.hits == 2,
                "Logout forcibly transfers real weapon to item entity, preserving progress"
            );
            ItemEntity item = entity(p, restored.id);
            WeaponTribulation.abort(p.player.f_8924_, restored.id);
            item.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * If the trial's item entity vanishes, the trial ends at once. Age is not advanced, and no
     * replacement item is spawned.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void disappearingItemFailsWithoutRecreatingWeapon(GameTestHelper h) {
        try (Player p = new Player(h)) {
            WeaponTribulation.start(p.player, weapon(0));
            WeaponTribulationData.Trial trial = trial(p);
            entity(p, trial.id).m_146870_();
            // 200 ticks are enough for the trial to notice the missing entity. The check then
            // needs `age` still 0, which shows no strike time was counted.
            for (int i = 0; i < 200; i++) {
                WeaponTribulation.tick(p.player.f_8924_);
            }
            h.m_246336_(
                !WeaponTribulationData.get(p.player.f_8924_).trials.containsKey(trial.id)
                    && trial.age == 0,
                "Missing entity fails without consuming time or awarding advancement"
            );
            int count = 0;
            for (Entity e : h.m_177100_().m_8583_()) {
                if (e instanceof ItemEntity drop
                    && trial.id.equals(WeaponTribulation.token(drop.m_32055_()))
                    && !drop.m_213877_()) {
                    count++;
                }
            }
            h.m_246336_(count == 0, "Missing item is never recreated or duplicated");
        }
        h.m_177412_();
    }

    /**
     * A shift-click from the hotbar in a chest menu must not move the active weapon into the
     * chest.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void activeWeaponCannotBeHiddenInChest(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            ItemStack stack = weapon(0);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            UUID id = trial(p).id;
            SimpleContainer container = new SimpleContainer(27);
            // A 3-row chest has 27 slots, matching the container. The player's main inventory
            // follows at 27–53, so slot 54 is hotbar slot 0, the selected main-hand slot.
            ChestMenu menu = ChestMenu.m_39237_(3, p.player.m_150109_(), container);
            p.player.f_36096_ = menu;
            // QUICK_MOVE on slot 54 is the shift-click. Afterwards the container must be empty,
            // and the main hand must still hold the very same stack object.
            menu.m_150399_(54, 0, ClickType.QUICK_MOVE, p.player);

            h.m_246336_(
                container.m_7983_() && p.player.m_21205_() == stack,
                "Container menu cannot transfer active weapon out of player inventory"
            );
            WeaponTribulation.abort(p.player.f_8924_, id);
        }
        h.m_177412_();
    }

    /**
     * Going through the game's own death path with keepInventory, the stack of 3 in slot 1 is
     * kept, but the trial weapon is dropped and the trial switches to the ground.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void nativeDeathKeepsOtherItemsButDropsTrialWeapon(GameTestHelper h) {
        boolean previous = h.m_177100_().m_46469_().m_46207_(GameRules.f_46133_);
        ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
            .m_46246_(true, h.m_177100_().m_7654_());
        try (Player p = new Player(h)) {
            p.online();
            ItemStack stack = weapon(1);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            // Inventory slot 1 gets 3 items as a marker, showing that keepInventory still holds
            // for unrelated stacks.
            p.player.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 3));
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);

            // Health is set to zero before the death call, so the game's death handling runs on a
            // player who is really dead.
            p.player.m_21153_(0.0F);
            p.player.m_6667_(h.m_177100_().m_269111_().m_269548_());
            h.m_246336_(
                p.player.m_21205_().m_41619_()
                    && p.player.m_150109_().m_8020_(1).m_41613_() == 3,
                "Vanilla death with keepInventory retains ordinary items but must remove tribulating weapon"
            );
            ItemEntity item = entity(p, trial.id);
            h.m_246336_(item.m_6084_() && trial.groundOnly, "Real death redirects remaining lightning to dropped item");
            WeaponTribulation.abort(p.player.f_8924_, trial.id);
            item.m_146870_();
        } finally {
            ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
                .m_46246_(previous, h.m_177100_().m_7654_());
        }
        h.m_177412_();
    }

    /**
     * Moving to another dimension updates the trial's dimension but keeps its age and hit count.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void dimensionalTravelPreservesSequenceAndTarget(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            ItemStack stack = weapon(0);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);
            trial.age = 123;
            trial.hits = 2;
            // The original level is kept, so the player can be moved back before close.
            ServerLevel original = p.player.m_284548_();
            ServerLevel destination = p.player.f_8924_.m_129880_(Level.f_46429_);
            h.m_246336_(destination != null, "Nether available for dimension travel test");
            // The player is moved first, then the dimension-change event is fired by hand. One
            // tick must raise age from 123 to 124, with `hits` still 2.
            p.player.m_284127_(destination);
            WeaponTribulation.dimensionChanged(new PlayerEvent.PlayerChangedDimensionEvent(
                p.player,
                original.m_46472_(),
                destination.m_46472_()
            ));
            WeaponTribulation.tick(p.player.f_8924_);

            h.m_246336_(
                trial.dimension.equals(destination.m_46472_().m_135782_())
                    && trial.age == 124
                    && trial.hits == 2,
                "Player dimension travel moves target without resetting time or consumed strikes"
            );
            p.player.m_284127_(original);
            WeaponTribulation.abort(p.player.f_8924_, trial.id);
        }
        h.m_177412_();
    }

    /**
     * The restriction table's evolve action starts a trial. The weapon moves from the table to one
     * ground entity, and later picking it up keeps the same trial going.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void restrictionTableStartsTrialAndTransfersOneWeapon(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            BlockPos local = new BlockPos(3, 2, 3);
            BlockPos position = h.m_177449_(local);
            h.m_177245_(local, ModBlocks.RESTRICTION_TABLE.get());
            RestrictionTableBlockEntity table = (RestrictionTableBlockEntity) h.m_177100_().m_7702_(position);
            ItemStack stack = weapon(0);
            table.m_6836_(0, stack);

            table.evolveWeapon(p.player);
            WeaponTribulationData.Trial trial = trial(p);
            ItemEntity item = entity(p, trial.id);
            h.m_246336_(
                table.m_8020_(0).m_41619_()
                    && WeaponRestrictionSystem.tier(item.m_32055_()) == 0,
                "Evolve button transfers table weapon to trial entity without early advancement"
            );
            // The entity's stack goes into the main hand and the entity is discarded, as a pickup
            // would do. The next tick must find the held stack, clear `entity` and count age 1.
            p.player.m_21008_(InteractionHand.MAIN_HAND, item.m_32055_());
            item.m_146870_();
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                trial.age == 1
                    && trial.entity == null
                    && WeaponTribulation.active(p.player.m_21205_()),
                "Picking up and holding table weapon transfers lightning target without restarting trial"
            );
            WeaponTribulation.abort(p.player.f_8924_, trial.id);
        }
        h.m_177412_();
    }

    /**
     * A real pickup puts the trial weapon into a free inventory slot. The trial follows it there
     * without duplication, and holding it later brings back player strikes.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void nativePickupKeepsStoredWeaponAndHeldRecoveryContinuesTrial(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1_000.0);
            p.player.m_21153_(1_000.0F);
            // Something else sits in the main hand, so `start` leaves the weapon on the ground and
            // the pickup has to use inventory slot 1.
            ItemStack other = new ItemStack(Items.f_42415_);
            p.player.m_21008_(InteractionHand.MAIN_HAND, other);
            WeaponTribulation.start(p.player, weapon(0));
            WeaponTribulationData.Trial trial = trial(p);
            ItemEntity item = entity(p, trial.id);
            trial.age = 37;

            // These two calls on the item entity make the player collect it. The check right after
            // confirms the entity is removed and slot 1 holds the token.
            item.m_32061_();
            item.m_6123_(p.player);
            // Captures the exact stack object, so later checks can use identity (`==`) to show no
            // copy replaced it.
            ItemStack stored = p.player.m_150109_().m_8020_(1);
            h.m_246336_(
                item.m_213877_()
                    && trial.id.equals(WeaponTribulation.token(stored))
                    && p.player.m_21205_() == other,
                "Native pickup places trial weapon in the free inventory slot without replacing held item"
            );
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                p.player.m_150109_().m_8020_(1) == stored
                    && trial.entity == null
                    && trial.age == 38
                    && trial.hits == 0
                    && countGroundWeapons(p, trial.id) == 0,
                "Server tracking retains the actual picked-up stack and elapsed sequence without spawning a duplicate"
            );

            tickToNextStrike(p, trial);
            h.m_246336_(
                stored.m_41773_()
                        == (int) Math.ceil(
                            stored.m_41776_() * 0.1
                        )
                    && p.player.m_21223_() == 1_000.0F
                    && p.player.m_150109_().m_8020_(1) == stored,
                "Lightning hits an unheld inventory weapon for ten percent durability and does not hurt its carrier"
            );

            int age = trial.age;
            int hits = trial.hits;
            int damage = stored.m_41773_();
            // The weapon moves from slot 1 into the main hand. From now on strikes should hurt the
            // player, and the stack's damage must stay at its earlier value.
            p.player.m_150109_().m_6836_(1, ItemStack.f_41583_);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stored);
            // This field is zeroed before the next strike. The check then expects health below
            // 1000 from that strike.
            p.player.f_19802_ = 0;
            tickToNextStrike(p, trial);
            h.m_246336_(
                trial.age > age
                    && trial.hits == hits + 1
                    && p.player.m_21223_() < 1_000.0F
                    && p.player.m_21205_() == stored
                    && stored.m_41773_() == damage,
                "Holding the recovered weapon resumes player lightning in the same trial without further weapon wear"
            );
        }
        h.m_177412_();
    }

    /**
     * Covers the weapon sitting on the mouse cursor in the inventory menu. Tracking keeps it
     * there, strikes wear its durability, and putting it down keeps the same trial.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void cursorRearrangementRetainsWeaponAndDamagesOnlyDurability(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1_000.0);
            p.player.m_21153_(1_000.0F);
            ItemStack stack = weapon(0);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);

            // In the player's own inventory menu, slot 36 is hotbar slot 0, the main hand, and
            // slot 37 is hotbar slot 1, inventory index 1.
            p.player.f_36096_ = p.player.f_36095_;
            // A PICKUP click on slot 36 lifts the main-hand weapon onto the cursor, which is
            // returned below as the carried stack.
            p.player.f_36095_.m_150399_(36, 0, ClickType.PICKUP, p.player);
            ItemStack carried = p.player.f_36095_.m_142621_();
            h.m_246336_(
                p.player.m_21205_().m_41619_()
                    && trial.id.equals(WeaponTribulation.token(carried)),
                "Native inventory click moves the trial weapon onto the player cursor"
            );
            trial.age = 17;
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                p.player.f_36095_.m_142621_() == carried
                    && trial.age == 18
                    && trial.entity == null
                    && countGroundWeapons(p, trial.id) == 0,
                "Tracking retains the cursor stack during inventory rearrangement instead of forcing a ground drop"
            );

            tickToNextStrike(p, trial);
            h.m_246336_(
                p.player.f_36095_.m_142621_() == carried
                    && carried.m_41773_() == (int) Math.ceil(
                        carried.m_41776_() * 0.1
                    )
                    && p.player.m_21223_() == 1_000.0F,
                "Cursor weapon remains recoverable and bears durability lightning while it is unheld"
            );

            int age = trial.age;
            int hits = trial.hits;
            // Puts the cursor stack into slot 37. The next tick must add one to age, leave `hits`
            // unchanged and find no ground copy.
            p.player.f_36095_.m_150399_(37, 0, ClickType.PICKUP, p.player);
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                p.player.f_36095_.m_142621_().m_41619_()
                    && trial.id.equals(WeaponTribulation.token(p.player.m_150109_().m_8020_(1)))
                    && trial.age == age + 1
                    && trial.hits == hits
                    && countGroundWeapons(p, trial.id) == 0,
                "Putting the cursor weapon back in inventory preserves one stack and the same age and strike count"
            );
        }
        h.m_177412_();
    }

    /**
     * The weapon cannot be left in the player's own 2×2 crafting grid. A rejected click leaves it
     * on the cursor, where it stays tracked.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void cursorWeaponCannotHideInOwnCraftingGrid(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1_000.0);
            p.player.m_21153_(1_000.0F);
            ItemStack stack = weapon(0);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);

            p.player.f_36096_ = p.player.f_36095_;
            p.player.f_36095_.m_150399_(36, 0, ClickType.PICKUP, p.player);
            ItemStack carried = p.player.f_36095_.m_142621_();
            h.m_246336_(
                trial.id.equals(WeaponTribulation.token(carried)),
                "Native hotbar pickup puts the active weapon on the cursor"
            );
            // In the inventory menu, slot 1 is the first crafting-grid slot. After the click it
            // must be empty, and the cursor must still hold the same object.
            p.player.f_36095_.m_150399_(1, 0, ClickType.PICKUP, p.player);
            h.m_246336_(
                p.player.f_36095_.m_38853_(1).m_7993_().m_41619_()
                    && p.player.f_36095_.m_142621_() == carried
                    && trial.id.equals(WeaponTribulation.token(carried)),
                "Own crafting grid rejects the active weapon while retaining the actual cursor stack and trial UUID"
            );

            trial.age = 40;
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                trial.age == 41
                    && trial.entity == null
                    && p.player.f_36095_.m_142621_() == carried
                    && countGroundWeapons(p, trial.id) == 0,
                "Rejected crafting deposit cannot hide the weapon from server tracking or force a duplicate drop"
            );
            tickToNextStrike(p, trial);
            h.m_246336_(
                carried.m_41773_() == (int) Math.ceil(
                    carried.m_41776_() * 0.1
                )
                    && p.player.m_21223_() == 1_000.0F,
                "The protected cursor still receives normal weapon durability lightning"
            );

            int age = trial.age;
            int hits = trial.hits;
            // Clicking slot 36 again returns the weapon to hotbar slot 0, the main hand. The trial
            // must go on, one tick older, with the same hit count.
            p.player.f_36095_.m_150399_(36, 0, ClickType.PICKUP, p.player);
            WeaponTribulation.tick(p.player.f_8924_);
            h.m_246336_(
                p.player.f_36095_.m_142621_().m_41619_()
                    && trial.id.equals(WeaponTribulation.token(p.player.m_21205_()))
                    && trial.age == age + 1
                    && trial.hits == hits,
                "Returning the weapon from cursor to hotbar remains allowed without resetting its trial"
            );
        }
        h.m_177412_();
    }

    /**
     * Runs the same checks for death and for logout. In both, the owner's replacement player can
     * pick the weapon back up, and the trial continues with exactly one copy.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void deathAndLogoutWeaponsCanBeRecoveredWithoutResetOrDuplication(GameTestHelper h) {
        boolean previous = h.m_177100_().m_46469_().m_46207_(GameRules.f_46133_);
        ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
            .m_46246_(true, h.m_177100_().m_7654_());
        try {
            // `true` runs the death path and `false` runs the logout path. Each pass makes its own
            // pair of fixtures.
            for (boolean death : new boolean[] { true, false }) {
                // `recovered` takes the original's UUID, so the trial still counts it as the
                // owner. Only `online()` is used, so the UUID map is never touched here.
                try (Player original = new Player(h);
                     Player recovered = new Player(h, original.player.m_20148_())) {
                    original.online();
                    ItemStack stack = weapon(1);
                    original.player.m_21008_(InteractionHand.MAIN_HAND, stack);
                    original.player.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 3));
                    WeaponTribulation.start(original.player, stack);
                    WeaponTribulationData.Trial trial = trial(original);
                    trial.age = 123;
                    trial.hits = 2;

                    if (death) {
                        original.player.m_21153_(0.0F);
                        original.player.m_6667_(h.m_177100_().m_269111_().m_269548_());
                    } else {
                        WeaponTribulation.logout(
                            new PlayerEvent.PlayerLoggedOutEvent(original.player)
                        );
                    }
                    h.m_246336_(
                        original.player.m_21205_().m_41619_()
                            && trial.groundOnly
                            && original.player.m_150109_().m_8020_(1).m_41613_() == 3
                            && countGroundWeapons(original, trial.id) == 1,
                        "Death or logout creates exactly one trial drop and preserves unrelated inventory"
                    );
                    int age = trial.age;
                    int hits = trial.hits;
                    int duration = trial.duration;

                    // `recovered` comes online only after the drop. At that point the list briefly
                    // holds two players with one UUID.
                    recovered.online();
                    recovered.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));
                    ItemEntity item = entity(original, trial.id);
                    item.m_32061_();
                    item.m_6123_(recovered.player);
                    ItemStack stored = recovered.player.m_150109_().m_8020_(1);
                    h.m_246336_(
                        item.m_213877_()
                            && trial.id.equals(WeaponTribulation.token(stored)),
                        "The living owner can pick up the real weapon after death or logout"
                    );
                    WeaponTribulation.tick(recovered.player.f_8924_);
                    h.m_246336_(
                        !trial.groundOnly
                            && trial.entity == null
                            && trial.age == age + 1
                            && trial.hits == hits
                            && trial.duration == duration
                            && recovered.player.m_150109_().m_8020_(1) == stored
                            && countGroundWeapons(recovered, trial.id) == 0,
                        "Owner recovery clears ground-only custody while preserving sequence and exactly one weapon"
                    );
                }
            }
        } finally {
            ((GameRules.BooleanValue) h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_))
                .m_46246_(previous, h.m_177100_().m_7654_());
        }
        h.m_177412_();
    }

    /**
     * A powerful trial that finishes while its owner is alive and found online records one
     * Heavenly Flame claim for that trial id.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void successfulPowerfulTrialCreatesOneHeavenlyOpportunity(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.onlineWithLookup();
            ItemStack stack = equalStatWeapon(3);
            // A maximum durability of 20000 at rank 3 gives the power of at least 300 that the
            // next check requires.
            StackData.set(stack, DataComponents.MAX_DAMAGE, 20_000);
            h.m_246336_(
                WeaponTribulation.start(p.player, stack),
                "Start a powerful unheld weapon's normal trial"
            );
            WeaponTribulationData.Trial sequence = trial(p);
            ItemEntity item = entity(p, sequence.id);
            h.m_246336_(
                sequence.power >= 300.0
                    && !sequence.ownerDied
                    && !heavenlyClaimed(h, sequence.id),
                "A fresh powerful trial has no death marker and no preexisting rare reward opportunity"
            );

            // Ticks the whole sequence. The tier must go from 3 to 4, and the trial must be gone.
            for (int tick = 0; tick < sequence.duration; tick++) {
                WeaponTribulation.tick(p.player.f_8924_);
            }
            h.m_246336_(
                item.m_6084_()
                    && WeaponRestrictionSystem.tier(item.m_32055_()) == 4
                    && !WeaponTribulationData.get(p.player.f_8924_).trials.containsKey(sequence.id),
                "Surviving every real weapon strike advances this powerful weapon normally"
            );
            h.m_246336_(
                p.player.m_6084_() && heavenlyClaimed(h, sequence.id),
                "Successful trial with a living online owner reaches the one-time Heavenly Flame rare roll"
            );
            item.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Once the owner of a ground trial dies, that fact is saved. After a respawn and recovery the
     * weapon can still advance, but no Heavenly Flame claim is recorded.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void groundTrialOwnerDeathPersistsAndRespawnCannotReward(GameTestHelper h) {
        try (Player original = new Player(h);
             Player recovered = new Player(h, original.player.m_20148_())) {
            original.onlineWithLookup();
            ItemStack stack = equalStatWeapon(3);
            StackData.set(stack, DataComponents.MAX_DAMAGE, 20_000);
            h.m_246336_(
                WeaponTribulation.start(original.player, stack),
                "Start a powerful weapon already on the ground"
            );
            WeaponTribulationData.Trial sequence = trial(original);
            ItemEntity item = entity(original, sequence.id);
            // One strike first, so the checks after death can show that death left `age` and
            // `hits` untouched.
            tickToNextStrike(original, sequence);
            h.m_246336_(
                original.player.m_21205_().m_41619_()
                    && item.m_6084_()
                    && !sequence.ownerDied
                    && countGroundWeapons(original, sequence.id) == 1,
                "Ground-custody fixture keeps exactly one real weapon while its owner remains outside"
            );
            int age = sequence.age;
            int hits = sequence.hits;

            // The owner dies while holding nothing. The trial must still be marked `ownerDied`,
            // and its single ground weapon stays alive.
            original.player.m_21153_(0.0F);
            original.player.m_6667_(h.m_177100_().m_269111_().m_269548_());
            h.m_246336_(
                sequence.ownerDied
                    && item.m_6084_()
                    && sequence.age == age
                    && sequence.hits == hits
                    && countGroundWeapons(original, sequence.id) == 1,
                "Actual owner death marks an owned ground trial even when no weapon can be forcibly dropped"
            );

            // Three save-and-load cycles. Each must keep `ownerDied`, the owner UUID, the progress
            // and the UUID of the same item entity.
            GameApi.registryAccess(h.m_177100_());
            WeaponTribulationData data = WeaponTribulationData.get(original.player.f_8924_);
            WeaponTribulationData loaded = WeaponTribulationData.load(data.m_7176_(new CompoundTag()));
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(sequence.id);
                h.m_246336_(
                    restored.ownerDied
                        && restored.owner.equals(original.player.m_20148_())
                        && restored.age == age
                        && restored.hits == hits
                        && restored.entity.equals(item.m_20148_()),
                    "Repeated world saves preserve death disqualification, weapon custody and elapsed trial progress"
                );
                loaded = WeaponTribulationData.load(loaded.m_7176_(new CompoundTag()));
            }
            // The reloaded trial replaces the live one in the level data, so the rest of the test
            // runs on the object that went through saving.
            sequence = loaded.trials.get(sequence.id);
            data.trials.put(sequence.id, sequence);

            recovered.onlineWithLookup();
            recovered.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));
            item.m_32061_();
            item.m_6123_(recovered.player);
            ItemStack restoredWeapon = recovered.player.m_150109_().m_8020_(1);
            h.m_246336_(
                item.m_213877_() && sequence.id.equals(WeaponTribulation.token(restoredWeapon)),
                "Respawned owner recovers the actual surviving weapon into inventory"
            );
            WeaponTribulation.tick(recovered.player.f_8924_);
            h.m_246336_(
                !sequence.groundOnly
                    && sequence.ownerDied
                    && sequence.age == age + 1
                    && sequence.hits == hits,
                "Recovery clears ground custody without clearing persisted death disqualification"
            );
            // Ticks from the current age to the end, so the loop runs exactly the strikes that
            // remain.
            for (int tick = sequence.age; tick < sequence.duration; tick++) {
                WeaponTribulation.tick(recovered.player.f_8924_);
            }
            h.m_246336_(
                recovered.player.m_6084_()
                    && WeaponRestrictionSystem.tier(restoredWeapon) == 4
                    && !WeaponTribulationData.get(recovered.player.f_8924_).trials.containsKey(sequence.id),
                "Recovered weapon may survive its remaining strikes and advance while its respawned owner lives"
            );
            h.m_246336_(
                !heavenlyClaimed(h, sequence.id),
                "Owner death followed by save, respawn, pickup and eventual success never grants a Heavenly Flame opportunity"
            );
        }
        h.m_177412_();
    }

    /**
     * A dying weapon stored in inventory shatters: its slot is emptied, and exactly one tier-1
     * shard appears. The player carrying it is unharmed.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void lethalStoredWeaponStrikeShattersItsActualStackOnce(GameTestHelper h) {
        try (Player p = new Player(h)) {
            p.online();
            p.player.m_21051_(Attributes.f_22276_).m_22100_(1_000.0);
            p.player.m_21153_(1_000.0F);
            ItemStack stack = weapon(1);
            p.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(p.player, stack);
            WeaponTribulationData.Trial trial = trial(p);

            // The held stack is replaced, and the trial stack moves to inventory slot 9, the first
            // main-inventory slot after the 9 hotbar slots.
            p.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));
            // Durability is set to one point short of breaking only after the move, so the trial
            // only ever sees a weapon that is already stored.
            p.player.m_150109_().m_6836_(9, stack);
            stack.m_41721_(stack.m_41776_() - 1);
            tickToNextStrike(p, trial);
            h.m_246336_(
                p.player.m_150109_().m_8020_(9).m_41619_()
                    && p.player.m_21223_() == 1_000.0F
                    && !WeaponTribulationData.get(p.player.f_8924_).trials.containsKey(trial.id)
                    && countGroundWeapons(p, trial.id) == 0,
                "Fatal durability strike removes the real stored weapon and fails advancement without hurting carrier"
            );
            // One extra tick after the trial ends. The shard count then shows that a second tick
            // cannot shatter the weapon again.
            WeaponTribulation.tick(p.player.f_8924_);

            int shards = 0;
            for (Entity entity : h.m_177100_().m_8583_()) {
                if (entity instanceof ItemEntity drop && drop.m_6084_()
                    && WeaponShardSystem.populated(drop.m_32055_())
                    && WeaponShardSystem.data(drop.m_32055_()).m_128451_("tier") == 1
                    && drop.m_20280_(p.player) < 9.0) {
                    shards++;
                    drop.m_146870_();
                }
            }
            h.m_246336_(
                shards == 1,
                "Stored spirit weapon shatters once at its original tier and cannot duplicate shards"
            );
        }
        h.m_177412_();
    }

    /**
     * Sets the rank with `setTier` instead of really evolving, so every rank has the same stats
     * and power. It then adds one QI_STORAGE cycle of 72, and fails if the weapon cannot take it.
     */
    private static ItemStack equalStatWeapon(int rank) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        WeaponRestrictionSystem.setTier(stack, rank);
        int[] restrictions = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        restrictions[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        if (!WeaponRestrictionSystem.addRestrictions(stack, restrictions)) {
            throw new AssertionError("Cannot prepare equal-stat trial weapon");
        }
        return stack;
    }

    /**
     * Looks up the flame data class by name and calls its static `get` through reflection. It
     * serializes the result and searches the `Claims` string list for an entry "heavenly:" plus
     * the trial UUID. Any reflection failure becomes an AssertionError.
     */
    private static boolean heavenlyClaimed(GameTestHelper helper, UUID trialId) {
        try {
            Class<?> type = Class.forName(
                "com.example.immortal_cultivation_mod.flame.FlameAcquisitionData"
            );
            Method get = type.getDeclaredMethod("get", ServerLevel.class);
            get.setAccessible(true);
            SavedData data = (SavedData) get.invoke(null, helper.m_177100_());
            CompoundTag saved = data.m_7176_(new CompoundTag());
            // An empty or missing list simply yields no match, so the method returns false.
            for (Tag claim : saved.m_128437_("Claims", Tag.TAG_STRING)) {
                if (claim.m_7916_().equals("heavenly:" + trialId)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException error) {
            throw new AssertionError("Cannot inspect saved Heavenly Flame opportunities", error);
        }
    }

    private static CompoundTag savedTrial(CompoundTag saved, UUID id) {
        // Each saved trial is a compound keyed by its UUID "id".
        // The tag returned is the live child, so changes to it affect the parent save.
        for (Tag entry : saved.m_128437_("trials", Tag.TAG_COMPOUND)) {
            CompoundTag trial = (CompoundTag) entry;
            if (trial.m_128342_("id").equals(id)) {
                return trial;
            }
        }
        throw new AssertionError("Missing serialized trial");
    }

    /**
     * Ticks until `hits` changes, for at most `duration` ticks, so a trial that never strikes
     * cannot loop forever. The check then requires exactly one new hit.
     */
    private static void tickToNextStrike(Player player, WeaponTribulationData.Trial trial) {
        int previousHits = trial.hits;
        for (int ticks = 0; ticks < trial.duration && trial.hits == previousHits; ticks++) {
            WeaponTribulation.tick(player.player.f_8924_);
        }
        player.helper.m_246336_(trial.hits == previousHits + 1, "Active trial reaches its next lightning strike");
    }

    /**
     * Like `entity`, this scans all levels, but it counts only item entities that are still alive.
     * Removed entities left from a pickup or discard do not count.
     */
    private static int countGroundWeapons(Player player, UUID id) {
        int count = 0;
        for (ServerLevel level : player.player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item && item.m_6084_()
                    && id.equals(WeaponTribulation.token(item.m_32055_()))) {
                    count++;
                }
            }
        }
        return count;
    }
}
