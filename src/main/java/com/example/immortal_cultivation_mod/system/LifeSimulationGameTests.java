/*
 * Runs game tests that drive a life simulation end to end through real server players whose system
 * item sits in the genuine Curios "system" slot. Each test builds Player fixtures, starts a life,
 * patches chosen NBT fields through write, sends action strings to
 * LifeSimulationSystem.handleAction, and compares what read returns with the expected tags. The
 * tests cover manual settlement, clearing of pending state, rejection of stale or duplicate
 * actions, a single inheritance claim that survives a player save and load, and refusal to settle
 * without the right equipped system or a living life.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;

/** Black-box settlement coverage through the real Curios slot. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LifeSimulationGameTests {
    /**
     * Key of the simulation's compound inside the outer system data; read and write both use it,
     * so every test sees the same subtree.
     */
    private static final String LIFE = "LifeSimulation";

    private LifeSimulationGameTests() {
    }

    /** A real player whose simulation system occupies the genuine Curios slot. */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        private final EmbeddedChannel channel;

        /**
         * Builds a server player with a random UUID in the test level, gives it a serverbound
         * connection on an embedded channel, and parks it at the structure-relative position (3,
         * 2, 3) turned into absolute coordinates.
         */
        Player(GameTestHelper helper) {
            player = new ServerPlayer(
                    helper.m_177100_().m_7654_(),
                    helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "life-settlement"));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener is constructed only for its link to the player and the connection and
            // is not stored; its one overridden method has an empty body.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                }
            };
            BlockPos position = helper.m_177449_(new BlockPos(3, 2, 3));
            player.m_6034_(position.m_123341_(), position.m_123342_(), position.m_123343_());
            // The system slot is ensured before any equip, because equip and unequip resolve the
            // "system" stacks handler with orElseThrow.
            OuterSystemData.ensureSlot(player);
        }

        /**
         * Clears the slot first so a leftover system cannot satisfy the checks, equips a fresh
         * item of the given type, then reads slot 0 back to confirm the active type comes from the
         * equipped stack.
         */
        void equip(GameTestHelper helper, OuterSystemType type) {
            unequip(helper);
            helper.m_246336_(OuterSystemData.equip(
                            player,
                            OuterSystemItem.create(type)),
                    "Test system is equipped through its real Curios slot");
            helper.m_246336_(OuterSystemItem.getType(CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                            .getStacksHandler("system").orElseThrow()
                            .getStacks().getStackInSlot(0)) == type,
                    "Equipped system determines the active system type");
        }

        /**
         * After removal, every slot in the handler must be empty, not just slot 0, so a test never
         * starts with a stray system item.
         */
        void unequip(GameTestHelper helper) {
            OuterSystemData.removeEquipped(player);
            var stacks = CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                    .getStacksHandler("system").orElseThrow().getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                helper.m_246336_(stacks.getStackInSlot(slot).m_41619_(),
                        "Fixture actually removed the system before configuring its equipment");
            }
        }

        /**
         * Sets attempts to 3 before "start"; a normal start must leave 2, which later tests rely
         * on when they check that settling and inheriting do not change attempts.
         */
        CompoundTag start(GameTestHelper helper) {
            equip(helper, OuterSystemType.LIFE_SIMULATION);
            LifeSimulationSystem.setAttempts(player, 3);
            LifeSimulationSystem.handleAction(player, "start");
            CompoundTag life = LifeSimulationGameTests.read(player);
            helper.m_246336_(life.m_128471_("Active") && life.m_128471_("Alive")
                            && life.m_128403_("SimulationId") && life.m_128451_("Attempts") == 2,
                    "A normal start creates a generated living simulation and consumes one attempt");
            return life;
        }

        @Override
        public void close() {
            player.m_146870_();
            channel.close();
        }
    }

    @GameTest(m_177046_ = "fate_test")
    public static void highRealmLifeSettlesAtCurrentAgeAndStats(GameTestHelper helper) {
        try (Player fixture = new Player(helper)) {
            CompoundTag life = fixture.start(helper);
            // Index of the last entry in the level list; it serves as both the current and the
            // highest realm, and its max age must be over 100 so age 37 is far below the lifespan.
            int realm = CultivationLevels.allLevels().size() - 1;
            int lifespan = CultivationLevels.getLevelDef(CultivationLevels.allLevels().get(realm)).maxAge();
            helper.m_246336_(lifespan > 100,
                    "High cultivation realm has a long lifespan");
            // Settlement must use this current age rather than awarding remaining-lifespan achievements.
            life.m_128405_("Age", 37);
            life.m_128405_("Realm", realm);
            life.m_128405_("HighestRealm", realm);
            life.m_128405_("MaximumLifespan", lifespan);
            life.m_128405_("Health", 91);
            life.m_128405_("Mentality", 84);
            life.m_128356_("Wealth", 12_000L);
            life.m_128405_("Reputation", 40);
            life.m_128405_("Morality", 25);
            life.m_128356_("CultivationProgress", 1_234L);
            life.m_128405_("AnnualActionPoints", 2);
            life.m_128405_("Insight", 40);
            write(fixture.player, life);

            // Settling must keep Active true and RewardClaimed false so the player can still pick
            // an inheritance.
            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);
            helper.m_246336_(settled.m_128471_("Finished") && !settled.m_128471_("Alive")
                            && settled.m_128471_("Active") && !settled.m_128471_("RewardClaimed"),
                    "Manual settlement ends the living simulation and opens inheritance selection");
            // Compares the values written before settling with the settled ones; Insight and Score
            // are left out because settlement may change them.
            for (String key : new String[]{
                    "Age", "Realm", "HighestRealm", "MaximumLifespan", "Health", "Mentality",
                    "Wealth", "Reputation", "Morality", "CultivationProgress",
                    "AnnualActionPoints", "Attempts", "SimulationId"}) {
                helper.m_246336_(life.m_128423_(key).equals(settled.m_128423_(key)),
                        "Settlement preserves current simulation value: " + key);
            }
            // Expected score is 4110 plus 1100 per realm index, e.g. with ten levels the realm is
            // 9 and the score must be 4110 + 9900 = 14010.
            helper.m_246336_(settled.m_128454_("Score") == 4_110L + realm * 1_100L,
                    "Existing score rewards only the years and achievements already earned");
            // InsightEarned must fall in 8..160 and be added once to the starting 40, so earning
            // 20 must give exactly 60.
            helper.m_246336_(settled.m_128451_("InsightEarned") >= 8
                            && settled.m_128451_("InsightEarned") <= 160
                            && settled.m_128451_("Insight") == 40 + settled.m_128451_("InsightEarned"),
                    "Existing bounded insight reward is granted once at settlement");
            helper.m_246336_(settled.m_128437_("InheritanceRewards", Tag.TAG_COMPOUND).size() == 3
                            && !settled.m_128437_("EndingCollection", Tag.TAG_STRING).isEmpty(),
                    "Existing inheritance options and ending collection are generated immediately");
        }
        // Runs after the try block has closed the fixture, so the test ends only after cleanup.
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void pendingChoicesAndTravelCannotBlockSettlementOrConsumeRescue(GameTestHelper helper) {
        try (Player fixture = new Player(helper)) {
            CompoundTag life = fixture.start(helper);
            // Low health and mentality plus the fate_not_end upgrade set up a case where a rescue
            // could fire; the test checks that voluntary settlement does not trigger it.
            life.m_128405_("Age", 22);
            life.m_128405_("Health", 2);
            life.m_128405_("Mentality", 7);
            ListTag upgrades = new ListTag();
            upgrades.add(net.minecraft.nbt.StringTag.m_129297_("fate_not_end"));
            life.m_128365_("Upgrades", upgrades);
            // Starts from the flags the fresh life already has and adds root_tested, so the later
            // equality check covers both the old flags and the added one.
            ListTag flags = life.m_128437_("Flags", Tag.TAG_STRING).m_6426_();
            flags.add(net.minecraft.nbt.StringTag.m_129297_("root_tested"));
            life.m_128365_("Flags", flags);
            life.m_128365_("CurrentEvent", pendingEvent());
            // A journey toward futian_academy with 2 segments left and a pending arrival flag,
            // both of which settlement must clear.
            CompoundTag map = life.m_128469_("WorldMap");
            CompoundTag journey = new CompoundTag();
            journey.m_128359_("Origin", map.m_128461_("CurrentLocation"));
            journey.m_128359_("Destination", "futian_academy");
            journey.m_128405_("RemainingSegments", 2);
            map.m_128365_("ActiveJourney", journey);
            map.m_128379_("PendingArrival", true);
            life.m_128365_("WorldMap", map);
            write(fixture.player, life);

            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);
            helper.m_246336_(settled.m_128471_("Finished") && !settled.m_128471_("Alive"),
                    "Unresolved event and travel choices cannot prevent manual settlement");
            helper.m_246336_(!settled.m_128441_("CurrentEvent")
                            && !LifeSimulationWorldMap.hasActiveJourney(settled)
                            && !LifeSimulationWorldMap.hasPendingArrival(settled),
                    "Settlement clears pending event, journey and arrival state");
            helper.m_246336_(settled.m_128437_("Flags", Tag.TAG_STRING).equals(flags)
                            && settled.m_128451_("Health") == 2
                            && settled.m_128451_("Mentality") == 7,
                    "Fate Not End cannot resurrect a voluntarily settled life or consume its rescue flag");
            helper.m_246336_(settled.m_128451_("Age") == 22
                            && settled.m_128451_("Attempts") == 2
                            && settled.m_128437_("InheritanceRewards", Tag.TAG_COMPOUND).size() == 3,
                    "Blocked-state settlement keeps current age and attempts and produces inheritance");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void settledLifeRejectsStaleActionsAndInheritanceSurvivesSaveOnce(GameTestHelper helper) {
        // A second fixture is opened only to receive the first player's saved state later in the
        // test.
        try (Player fixture = new Player(helper); Player restored = new Player(helper)) {
            fixture.start(helper);
            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);

            // The stale list also holds "settle", so this checks that a repeated settlement
            // changes nothing.
            sendStaleActions(fixture.player);
            helper.m_246336_(read(fixture.player).equals(settled),
                    "Repeated settlement and stale event, map and year packets leave settled data unchanged");

            Item spiritStone = ModItems.SPIRIT_STONE.get();
            int before = inventoryCount(fixture.player, spiritStone);
            LifeSimulationSystem.handleAction(
                    fixture.player,
                    "inherit:materials");
            int received = inventoryCount(fixture.player, spiritStone);
            // One materials inheritance must add exactly 18 spirit stones; this count is the
            // baseline for every later duplicate check.
            helper.m_246336_(received == before + 18, "Normal material inheritance is delivered once");
            CompoundTag claimed = read(fixture.player);
            helper.m_246336_(claimed.m_128471_("RewardClaimed") && !claimed.m_128471_("Active")
                            && claimed.m_128451_("Attempts") == 2,
                    "Inheritance completes the life without refunding or consuming attempts");

            // A second materials claim and a progress claim come after the first claim, and both
            // must be ignored.
            LifeSimulationSystem.handleAction(
                    fixture.player,
                    "inherit:materials");
            LifeSimulationSystem.handleAction(
                    fixture.player,
                    "inherit:progress");
            sendStaleActions(fixture.player);
            helper.m_246336_(inventoryCount(fixture.player, spiritStone) == received
                            && read(fixture.player).equals(claimed),
                    "Duplicate inheritance and stale actions cannot grant rewards or mutate final data");

            // The first player's state is written into a new tag and loaded into the second
            // player, so the restored checks compare the saved copy with the claimed data.
            CompoundTag saved = new CompoundTag();
            fixture.player.m_20240_(saved);
            restored.player.m_20258_(saved);
            helper.m_246336_(OuterSystemData.equipped(restored.player).isPresent()
                            && OuterSystemData.type(restored.player) == OuterSystemType.LIFE_SIMULATION,
                    "Player save/load retains the equipped simulation system");
            helper.m_246336_(read(restored.player).equals(claimed)
                            && inventoryCount(restored.player, spiritStone) == received,
                    "Player save/load preserves settled state, claimed flag and material reward");
            LifeSimulationSystem.handleAction(
                    restored.player,
                    "inherit:materials");
            sendStaleActions(restored.player);
            helper.m_246336_(read(restored.player).equals(claimed)
                            && inventoryCount(restored.player, spiritStone) == received,
                    "Reloaded claimed life cannot settle or award inheritance again");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void settlementRequiresEquippedSystemAndCurrentLivingLife(GameTestHelper helper) {
        try (Player fixture = new Player(helper);
                Player unequipped = new Player(helper);
                Player otherSystem = new Player(helper)) {
            // The same generated life is written to three players; only the equipment and the
            // life's own fields change from case to case.
            CompoundTag generated = fixture.start(helper);
            write(unequipped.player, generated);
            LifeSimulationSystem.handleAction(unequipped.player,
                    "settle");
            helper.m_246336_(read(unequipped.player).equals(generated),
                    "Saved simulation data alone cannot settle without an equipped system");

            // This player holds a daily sign-in system instead of the simulation, so only the
            // equipped type differs from the passing case.
            otherSystem.equip(helper, OuterSystemType.DAILY_SIGN_IN);
            write(otherSystem.player, generated);
            LifeSimulationSystem.handleAction(otherSystem.player,
                    "settle");
            helper.m_246336_(read(otherSystem.player).equals(generated),
                    "Another equipped system cannot settle a saved simulation");

            // Each case changes one field of a valid life, or replaces it with an empty tag, and
            // expects the stored data to stay the same after "settle".
            for (String invalidState : new String[]{
                    "inactive", "dead", "finished", "ungenerated", "missing"}) {
                CompoundTag life = generated.m_6426_();
                switch (invalidState) {
                    case "inactive" -> life.m_128379_("Active", false);
                    case "dead" -> life.m_128379_("Alive", false);
                    case "finished" -> life.m_128379_("Finished", true);
                    // Removing Name is this test's way to represent a life that was never
                    // generated.
                    case "ungenerated" -> life.m_128473_("Name");
                    case "missing" -> life = new CompoundTag();
                    // Fails fast if a new name is added to the array without a matching case.
                    default -> throw new IllegalStateException(invalidState);
                }
                write(fixture.player, life);
                LifeSimulationSystem.handleAction(fixture.player,
                        "settle");
                helper.m_246336_(read(fixture.player).equals(life),
                        "Settlement ignores nonliving or absent simulation: " + invalidState);
            }
        }
        helper.m_177412_();
    }

    /**
     * Returns the LIFE compound from the player's outer system data; tests compare it with equals
     * to detect any change.
     */
    private static CompoundTag read(ServerPlayer player) {
        return OuterSystemData.read(player).m_128469_(LIFE).m_6426_();
    }

    /**
     * Reads the whole outer data, replaces only the LIFE entry and saves it back, so other
     * systems' data in the same tag is kept.
     */
    private static void write(ServerPlayer player, CompoundTag life) {
        CompoundTag outer = OuterSystemData.read(player);
        outer.m_128365_(LIFE, life.m_6426_());
        OuterSystemData.save(player, outer);
    }

    /**
     * Builds a pending event whose single choice "stale_choice" carries a wealth:1000 effect; if
     * that choice were applied after settling, Wealth would change and the equality checks would
     * fail.
     */
    private static CompoundTag pendingEvent() {
        CompoundTag choice = new CompoundTag();
        choice.m_128359_("Id", "stale_choice");
        net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
        effects.add(net.minecraft.nbt.StringTag.m_129297_("wealth:1000"));
        choice.m_128365_("Effects", effects);
        net.minecraft.nbt.ListTag choices = new net.minecraft.nbt.ListTag();
        choices.add(choice);
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "test_pending_event");
        event.m_128365_("Choices", choices);
        return event;
    }

    /**
     * Sends every action kind the tests cover, in order: settle, year advances, event choice,
     * activity, relationship, and the map actions; a settled or claimed life must ignore all of
     * them.
     */
    private static void sendStaleActions(ServerPlayer player) {
        for (String action : new String[]{
                "settle",
                "advance",
                "advance_5",
                "choice:stale_choice",
                "activity:work",
                "relationship:0:help",
                "map:select:futian_academy",
                "map:travel:foot",
                "map:arrival:enter",
                "map:quest",
                "map:local_activity",
                "map:buy_mount",
                "map:register_teleport",
                "map:companion_next"
        }) {
            LifeSimulationSystem.handleAction(player, action);
        }
    }

    /**
     * Adds up the counts of every stack of the item in the player's inventory item list; the
     * inheritance checks compare this total before and after claiming.
     */
    private static int inventoryCount(ServerPlayer player, net.minecraft.world.item.Item item) {
        return player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_)
                .sum();
    }
}
