/*
 * Checks when the Ding forge sends its forging-visual pose packet to the forging player and when
 * it withdraws it, using a real server player, real menus and real forge ticks. Each test builds
 * one or two forges with `forge`, creates one or two `Forger` players, and opens menus through
 * `open`. It drives the forge with `tick`, which calls `DingBlockEntity.serverTick` directly.
 * Every `Forger` records only the decoded `ForgingVisualPayload`s addressed to itself, so each
 * test clears that list before a step and then inspects what the step alone produced. The tests
 * read `ding.data(4)` as the running flag and `ding.data(2)` as batch progress, and treat slot 31
 * as the output slot.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the Ding forging visual lifecycle.
 *
 * <p>The tests open a server-side {@link ServerPlayer}'s container menu, record packets through a
 * {@link ServerGamePacketListenerImpl} and decode the custom-payload packets. Forging advances
 * through {@code DingBlockEntity.serverTick}.</p>
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgingVisualGameTests {
    /**
     * Positions are relative to the test structure. The two forges sit three blocks apart along x
     * at the same height, and `forge` places their supporting blocks below each one.
     */
    private static final BlockPos FORGE_POS = new BlockPos(3, 2, 3);
    private static final BlockPos OTHER_FORGE_POS = new BlockPos(6, 2, 3);

    /**
     * Checks that the pose stops as soon as the menu closes, that the batch keeps running while no
     * pose is sent, and that the pose returns after reopening.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void closingStopsPoseImmediatelyWhileBatchContinuesAndReopeningResumes(
            GameTestHelper helper) {
        DingBlockEntity ding = forge(helper, FORGE_POS, 95);
        try (Forger forger = new Forger(helper)) {
            DingMenu menu = open(helper, forger, ding);
            menu.startForging(forger.player);

            // Progress is read right after the start and asserted to be 0, so the later `progress
            // + 30` check expects exactly 30.
            helper.m_246336_(menu.forging() && ding.data(2) == 0,
                    "A real paid batch starts with its owner's forge menu open");
            assertLastVisual(helper, forger, ding, true, "Starting the open forge sends an active pose");
            int progress = ding.data(2);

            // Clear prior start packets; closing the menu must send `active=false` right away.
            forger.visuals.clear();
            // Closes the owner's current menu through the player, as a normal close would.
            forger.player.m_6915_();
            assertLastVisual(helper, forger, ding, false,
                    "Closing the menu immediately sends the pose stop packet");
            // After closing, the player's current menu field must point back at its default menu,
            // and the batch flag and progress must be unchanged.
            helper.m_246336_(forger.player.f_36096_ == forger.player.f_36095_
                            && ding.data(4) == 1 && ding.data(2) == progress,
                    "Native menu close keeps the existing batch and its progress");

            forger.visuals.clear();
            // Thirty direct ticks must move progress from 0 to 30 while output slot 31 stays
            // empty, which shows the batch neither completed nor restarted.
            tick(helper, ding, 30);
            helper.m_246336_(ding.data(4) == 1 && ding.data(2) == progress + 30
                            && ding.m_8020_(31).m_41619_(),
                    "Closed-menu forging continues melting the same batch");
            helper.m_246336_(forger.visuals.stream().noneMatch(ForgingVisualPayload::active),
                    "Further forge ticks cannot restart the closed menu's pose");
            helper.m_246336_(!ModAttachments.getData(forger.player).isMeditating(),
                    "Forge animation does not enable actual cultivation meditation");

            // Opening again must attach to the same batch. Its progress still reads 30, so no
            // fresh batch began at 0.
            DingMenu reopened = open(helper, forger, ding);
            helper.m_246336_(reopened.forging() && reopened.progress() == progress + 30,
                    "Reopening exposes the original running batch rather than starting a replacement");
            // The active pose is not expected at menu open here; one forge tick has to run before
            // the resumed pose packet appears.
            tick(helper, ding, 1);
            assertLastVisual(helper, forger, ding, true, "Reopening the same running forge resumes its pose");
        }
        // Success is reported after the try block, so every `Forger` has closed its menu and left
        // the player list first.
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void onlyOwnersExactForgeMenuActivatesOrClearsItsPose(GameTestHelper helper) {
        // Two independent forges let the test tell "a forge menu is open" apart from "this forge's
        // menu is open".
        DingBlockEntity ding = forge(helper, FORGE_POS, 95);
        DingBlockEntity other = forge(helper, OTHER_FORGE_POS, 95);
        try (Forger forger = new Forger(helper); Forger spectator = new Forger(helper)) {
            // The owner first opens the other forge, so the batch below starts while the owner is
            // looking at an unrelated menu.
            DingMenu unrelated = open(helper, forger, other);
            helper.m_246336_(unrelated.usesForge(other) && !unrelated.usesForge(ding),
                    "An actual forge menu identifies its exact block entity");
            // Starts the batch through the block entity rather than a menu, so no menu for this
            // forge is open yet.
            ding.startForging(forger.player);
            tick(helper, ding, 1);
            helper.m_246336_(ding.data(4) == 1 && forger.visuals.isEmpty(),
                    "Opening another nearby forge cannot animate the running batch's owner");

            open(helper, forger, ding);
            // A tick is needed after opening the matching menu, because the running batch sends
            // its pose from the tick path.
            tick(helper, ding, 1);
            assertLastVisual(helper, forger, ding, true, "The matching owner menu enables its running batch pose");
            forger.visuals.clear();

            // A second player closing their own menu for the same forge must not clear the
            // owner's pose.
            open(helper, spectator, ding);
            // The spectator's packets go to the spectator's own list. The owner's list stays empty
            // only if that close sends the owner nothing at all.
            spectator.player.m_6915_();
            helper.m_246336_(forger.visuals.isEmpty(),
                    "Another viewer closing the same forge cannot clear the owner's pose");

            // Opening a different menu replaces the current one, and the forge must treat that as
            // closing its own menu.
            open(helper, forger, other);
            assertLastVisual(helper, forger, ding, false,
                    "Switching menus closes and clears the original forge pose");
            forger.visuals.clear();
            // Twelve ticks with the owner still viewing the other forge must produce no active
            // packet for the original batch.
            tick(helper, ding, 12);
            helper.m_246336_(ding.data(4) == 1 && forger.visuals.stream()
                            .noneMatch(ForgingVisualPayload::active),
                    "The other forge's open menu cannot restart the original batch pose");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void realCompletionAndFireInterruptionStopPoseBeforeFurtherTicks(GameTestHelper helper) {
        try (Forger forger = new Forger(helper)) {
            // Purity 100 is the case this test expects to complete, per its own assertion message;
            // the other tests use 95.
            DingBlockEntity completed = forge(helper, FORGE_POS, 100);
            DingMenu menu = open(helper, forger, completed);
            menu.startForging(forger.player);
            assertLastVisual(helper, forger, completed, true, "Successful batch begins with its forge pose");

            forger.visuals.clear();
            // Runs exactly `maxProgress()` ticks. Afterwards the menu must report no forging, slot
            // 31 must hold the finished item, and the final packet must be a stop.
            tick(helper, completed, menu.maxProgress());
            helper.m_246336_(!menu.forging() && completed.m_8020_(31)
                            .m_150930_((Item) ModItems.CRIMSON_FLAME_SEED.get()),
                    "Guaranteed-purity ingredients complete through real forge ticks");
            assertLastVisual(helper, forger, completed, false, "Completing the batch stops the forge pose");
            forger.visuals.clear();
            tick(helper, completed, 12);
            helper.m_246336_(forger.visuals.isEmpty(), "Completed forging cannot refresh its old pose");

            // The second forge runs the failure case on its own, with a separate block entity and
            // a separate pose.
            DingBlockEntity interrupted = forge(helper, OTHER_FORGE_POS, 95);
            open(helper, forger, interrupted).startForging(forger.player);
            assertLastVisual(helper, forger, interrupted, true, "Second actual batch begins with its own pose");
            forger.visuals.clear();
            // Replaces the block under this forge, the fire that `forge` placed, with air.
            helper.m_177245_(OTHER_FORGE_POS.m_7495_(), Blocks.f_50016_);
            // A single tick must be enough to notice the missing fire, end the batch, leave ashes
            // in slot 31 and send the stop packet.
            tick(helper, interrupted, 1);
            helper.m_246336_(interrupted.data(4) == 0 && interrupted.m_8020_(31)
                            .m_150930_((Item) ModItems.ASHES.get()),
                    "Removing the real fire ends the batch through the interruption path");
            assertLastVisual(helper, forger, interrupted, false, "Fire interruption immediately stops its pose");
            forger.visuals.clear();
            tick(helper, interrupted, 12);
            helper.m_246336_(forger.visuals.isEmpty(), "Failed forging cannot refresh its old pose");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void forgeCloseAndInterruptionPreserveExplicitCultivationMeditation(GameTestHelper helper) {
        DingBlockEntity ding = forge(helper, FORGE_POS, 95);
        try (Forger forger = new Forger(helper)) {
            // Sets meditation and a known progress value beforehand, so the final check can prove
            // the forge neither cleared nor changed them.
            ModAttachments.setData(forger.player, ModAttachments.getData(forger.player)
                    .withMeditating(true)
                    .withCultivationProgress(12_345L));
            ModAttachments.CultivationData before = ModAttachments.getData(forger.player);

            open(helper, forger, ding).startForging(forger.player);
            assertLastVisual(helper, forger, ding, true,
                    "Forge pose also works for an explicitly meditating player");
            forger.visuals.clear();

            forger.player.m_6915_();
            assertLastVisual(helper, forger, ding, false,
                    "Forge menu close still stops only its own visual");
            forger.visuals.clear();
            tick(helper, ding, 12);
            helper.m_246336_(forger.visuals.stream().noneMatch(ForgingVisualPayload::active),
                    "Actual meditation does not keep the closed forge's pose packet active");

            // Fire is removed after the menu is already closed, so the interruption path runs with
            // no open menu.
            helper.m_177245_(FORGE_POS.m_7495_(), Blocks.f_50016_);
            tick(helper, ding, 1);
            ModAttachments.CultivationData after = ModAttachments.getData(forger.player);
            helper.m_246336_(ding.data(4) == 0 && after.isMeditating()
                            && after.cultivationProgress() == before.cultivationProgress()
                            && after.activeCultivationMethod().equals(before.activeCultivationMethod()),
                    "Closing and interrupting the forge preserve the player's explicit meditation "
                            + "and cultivation state");
        }
        helper.m_177412_();
    }

    /**
     * Opens the forge's menu for the player and returns it. The test fails if opening gives no
     * result or the player's current menu is not a `DingMenu`.
     */
    private static DingMenu open(GameTestHelper helper, Forger forger, DingBlockEntity ding) {
        helper.m_246336_(forger.player.m_5893_(ding).isPresent(),
                "Open the genuine server-side Ding menu");
        helper.m_246336_(forger.player.f_36096_ instanceof DingMenu,
                "The player owns a real Ding menu");
        return (DingMenu) forger.player.f_36096_;
    }

    /**
     * Calls the static server tick directly with the test level, the forge position and its block
     * state, so each count is an exact number of forge steps.
     */
    private static void tick(GameTestHelper helper, DingBlockEntity ding, int ticks) {
        for (int i = 0; i < ticks; i++) {
            DingBlockEntity.serverTick(helper.m_177100_(), ding.m_58899_(),
                    ding.m_58900_(), ding);
        }
    }

    /**
     * Checks only the most recent recorded packet, after first asserting the list is non-empty so
     * `getLast` has something to return. Both the player dimension and the forge dimension must
     * equal the test level's dimension, and the forge position must be the absolute position of
     * the given block entity.
     */
    private static void assertLastVisual(GameTestHelper helper, Forger forger,
            DingBlockEntity ding, boolean active, String message) {
        helper.m_246336_(!forger.visuals.isEmpty(), message + ": packet was delivered to the actual player");
        ForgingVisualPayload payload = GameApi.getLast(forger.visuals);
        helper.m_246336_(payload.active() == active
                        && payload.player().equals(forger.player.m_20148_())
                        && payload.dimension().equals(helper.m_177100_().m_46472_().m_135782_())
                        && payload.forgeDimension().equals(helper.m_177100_().m_46472_().m_135782_())
                        && payload.forge().equals(ding.m_58899_()),
                message + ": packet identifies the correct player, world, and forge");
    }

    /**
     * Builds a ready-to-forge Ding at `position`. A support block goes two below, fire goes
     * directly below, and the forge goes on top. The block entity is then filled with the recipe's
     * ingredients.
     */
    private static DingBlockEntity forge(GameTestHelper helper, BlockPos position, int purity) {
        helper.m_177245_(position.m_7495_().m_7495_(), Blocks.f_50069_);
        helper.m_177245_(position.m_7495_(), Blocks.f_50683_);
        helper.m_177245_(position, ModBlocks.QINGTONG_YINHUO_DING.get());
        DingBlockEntity ding =
                (DingBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(position));
        // Slot 0 holds the item whose recipe is looked up; the ingredients go into the slots after
        // it.
        ding.m_6836_(0, new ItemStack((ItemLike) ModItems.CRIMSON_FLAME_SEED_YUJIAN.get()));
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(ding.m_8020_(0));
        List<ItemStack> inputs = new ArrayList<>();
        // Adds one stack per required item with its required count, then one stack of high spirit
        // stones sized by the recipe.
        recipe.required().forEach((item, count) -> inputs.add(new ItemStack(item, count)));
        inputs.add(new ItemStack(
                (ItemLike) com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                recipe.spiritStoneCount()));
        // Input i goes into slot 1 + i. Each input carries the same purity value under the mod's
        // purity key in its custom data, so one number sets the purity of the whole batch.
        for (int i = 0; i < inputs.size(); i++) {
            CompoundTag data = new CompoundTag();
            data.m_128405_("immortal_cultivation_mod.purity", purity);
            StackData.set(inputs.get(i), DataComponents.CUSTOM_DATA, CustomData.of(data));
            ding.m_6836_(1 + i, inputs.get(i));
        }
        return ding;
    }

    /**
     * Returns the decoded forging visual, or null for any packet on another channel or with
     * another payload type id.
     */
    private static Object decodeVisual(ClientboundCustomPayloadPacket packet) {
        if (!packet.m_132042_().equals(new ResourceLocation("immortal_cultivation_mod", "payloads"))) {
            return null;
        }
        // Reads from a duplicate so the packet's own buffer read position is not moved.
        FriendlyByteBuf buffer = new FriendlyByteBuf(packet.m_132045_().duplicate());
        // The payload starts with a leading number that must be 0 and a type id that must match,
        // before the codec reads the body.
        if (buffer.m_130242_() != 0 || !buffer.m_130281_().equals(ForgingVisualPayload.TYPE.id())) {
            return null;
        }
        return ForgingVisualPayload.CODEC.decode(buffer);
    }

    /**
     * Represents one test player backed by an in-memory channel. The player must be closed to
     * leave the server's player list, so every test holds it in try-with-resources; with two
     * Forgers, the spectator is closed first.
     */
    private static final class Forger implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final List<ForgingVisualPayload> visuals = new ArrayList<>();
        final List<ServerPlayer> onlinePlayers;
        final Map<UUID, ServerPlayer> playersByUuid;

        Forger(GameTestHelper helper) {
            // A random UUID per instance keeps two Forgers in one test distinct, and the owner
            // filter depends on that.
            this.player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "forge-visual"));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            this.channel = new EmbeddedChannel(connection);
            // The handler registers itself with the connection and records the forging visual
            // packets sent to this player.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                    // Records a packet only when it decodes to a forging visual whose player is
                    // this listener's own player.
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && decodeVisual(custom) instanceof ForgingVisualPayload visual
                            && visual.player().equals(f_9743_.m_20148_())) {
                        visuals.add(visual);
                    }
                }
            };
            BlockPos position = helper.m_177449_(FORGE_POS);
            // Puts the player at the block centre of the first forge position, the position `open`
            // relies on for menu access.
            player.m_6034_(position.m_123341_() + 0.5, position.m_123342_() + 0.5,
                    position.m_123343_() + 0.5);
            // Gives the player 20,000 qi before any forging starts.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20_000));
            // Register the test player in the server's player list so it can own and close a real
            // container menu.
            this.onlinePlayers = playerListField(player.f_8924_.m_6846_(), "players");
            // Reads the player list's online list and UUID map directly, because the player is
            // constructed by hand and not through a login.
            this.playersByUuid = playerListField(player.f_8924_.m_6846_(), "playersByUUID");
            onlinePlayers.add(player);
            playersByUuid.put(player.m_20148_(), player);
            // Adds the player to the test level as well as to the server's player list.
            helper.m_177100_().m_8834_(player);
        }

        @SuppressWarnings("unchecked")
        private static <T> T playerListField(PlayerList list, String name) {
            try {
                Field field = PlayerList.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(list);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot register the packet-recording GameTest player",
                        exception);
            }
        }

        @Override
        public void close() {
            // Closes a still-open forge menu first, so cleanup goes through the same close path
            // the tests check.
            if (player.f_36096_ != player.f_36095_) {
                player.m_6915_();
            }
            onlinePlayers.remove(player);
            // Removes the map entry only while it still maps to this player.
            playersByUuid.remove(player.m_20148_(), player);
            // Removes the player entity from the level, then closes the channel.
            player.m_146870_();
            channel.close();
        }
    }
}
