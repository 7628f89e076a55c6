/*
 * Game tests that right-click the Sanyang ding's body through ScaledDingInteractionSupport, using
 * a temporary server player attached to an in-memory channel. bodyHit puts the player's eye beside
 * the ding, casts a horizontal ray toward its centre with findNearestScaledDing, and returns the
 * surface hit that interact must then accept or reject. The first test sweeps every horizontal
 * facing at scales 1, 2 and 5 and expects the 20-slot menu to open and then release the lid. The
 * second keeps the native size and expects a wall, an off-hull point, NaN coordinates and a
 * distant eye to be refused.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_ding_models")
@PrefixGameTestTemplate(false)
public final class DingInteractionGameTests {
    /**
     * Relative position inside the test structure; both tests convert it to an absolute position
     * before placing or reading blocks.
     */
    private static final BlockPos FORGE = new BlockPos(3, 2, 3);

    @GameTest(m_177046_ = "fate_test")
    public static void sanyangBodyClicksOpenItsMenuAtNativeAndEnlargedSizes(GameTestHelper h) {
        // The X and Z come from FORGE but Y is replaced by a level-derived height minus 16, and
        // this one cell is reused for all placements in the loop.
        BlockPos anchor = h.m_177449_(FORGE).m_175288_(h.m_177100_().m_151558_() - 16);
        // try-with-resources discards the temporary player, and the finally block clears the
        // anchor cell even when a check throws.
        try (User user = new User(h)) {
            user.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Four facings times three scales gives 12 placements, each overwriting the
                // previous ding at the same anchor; scale 1 also runs bodyHit's vanilla-miss
                // check.
                for (int scale : new int[]{1, 2, 5}) {
                    BlockState state = ModBlocks.CHI_JIN_SANYANG_DING.get().m_49966_()
                            .m_61124_(DingBlock.FACING, facing).m_61124_(DingBlock.SCALE, scale);
                    h.m_177100_().m_46597_(anchor, state);
                    // Fetched after each placement so the lid and menu checks refer to the block
                    // entity of the current state.
                    DingBlockEntity ding = (DingBlockEntity) h.m_177100_().m_7702_(anchor);
                    BlockHitResult hit = bodyHit(h, user.player, anchor, state);
                    // The hit must be on the anchor cell itself, not on a neighbouring cell.
                    h.m_246336_(hit != null && hit.m_82425_().equals(anchor),
                            "Client ray finds the overhanging body at " + facing + " / " + scale);
                    boolean accepted = ScaledDingInteractionSupport.interact(
                            user.player, anchor, hit.m_82450_());
                    // The end point lies 0.08 blocks past the surface along the eye-to-surface
                    // direction; this clip only adds what an ordinary ray sees to the failure
                    // message.
                    Vec3 eye = user.player.m_146892_();
                    Vec3 end = hit.m_82450_().m_82549_(
                            hit.m_82450_().m_82546_(eye).m_82541_().m_82490_(0.08D));
                    BlockHitResult normalHit = h.m_177100_().m_45547_(new ClipContext(
                            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, user.player));
                    h.m_246336_(accepted, "Server accepts the same nearby body hit at "
                            + facing + " / " + scale + "; distance="
                            + eye.m_82554_(hit.m_82450_())
                            + "; vanilla=" + normalHit.m_6662_() + " " + normalHit.m_82425_()
                            + "; anchor=" + anchor
                            + "; surface=" + hit.m_82450_());
                    // The menu must be a DingMenu bound to this exact ding with 20 material slots,
                    // and opening it must also open the lid.
                    h.m_246336_(user.player.f_36096_ instanceof DingMenu menu
                                    && menu.usesForge(ding)
                                    && menu.materialSlotCount() == 20
                                    && ding.isLidOpen(),
                            "Actual right-click opens the correct 20-slot forge and its lid");
                    // Closing here leaves no menu open for the next iteration and lets the
                    // following check confirm the lid closes.
                    user.player.m_6915_();
                    h.m_246336_(!ding.isLidOpen(), "Closing the real menu releases its lid viewer");
                }
            }
        } finally {
            // Runs even after a failed check, so the last ding does not stay in the cell.
            h.m_177100_().m_7471_(anchor, false);
        }
        h.m_177412_();
    }

    /**
     * Native-size body: a wall in the line of sight, a claimed point outside the hull, invalid
     * coordinates and a position outside reach must all be rejected, while the same body click
     * succeeds once the wall is gone.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void nativeSanyangBodyClicksStillRespectWallsReachAndActualGeometry(GameTestHelper h) {
        // The helper takes the relative FORGE, while anchor is the absolute cell that the
        // interaction calls need.
        h.m_177245_(FORGE, ModBlocks.CHI_JIN_SANYANG_DING.get());
        BlockPos anchor = h.m_177449_(FORGE);
        BlockState state = h.m_177100_().m_8055_(anchor);
        try (User user = new User(h)) {
            BlockHitResult hit = bodyHit(h, user.player, anchor, state);
            h.m_246336_(hit != null, "Native-size overhanging body is detectable");
            Vec3 start = user.player.m_146892_();

            // Wall one block up and two toward negative Z; the check also needs the two player
            // menu fields to still be the same object, so no ding menu replaced it.
            BlockPos wall = anchor.m_7918_(0, 1, -2);
            h.m_177100_().m_46597_(wall, Blocks.f_50069_.m_49966_());
            h.m_246336_(!ScaledDingInteractionSupport.interact(user.player, anchor, hit.m_82450_())
                            && user.player.f_36096_ == user.player.f_36095_,
                    "A wall blocks an otherwise valid body hit");
            // Cleared again so the remaining refusals are caused by the input alone.
            h.m_177100_().m_46597_(wall, Blocks.f_50016_.m_49966_());

            // Claimed point 1 block east and 0.2 south of the eye, close to the player but not on
            // the hull.
            h.m_246336_(!ScaledDingInteractionSupport.interact(
                            user.player, anchor, start.m_82520_(1.0D, 0.0D, 0.2D)),
                    "A nearby claimed point outside the actual hull cannot open the menu");
            h.m_246336_(!ScaledDingInteractionSupport.interact(
                            user.player, anchor, new Vec3(Double.NaN, 0.0D, 0.0D)),
                    "Invalid coordinates cannot open the menu");

            // Eye moved 10 blocks toward negative Z; it is restored before the final success
            // check.
            placeEye(user.player, start.m_82520_(0.0D, 0.0D, -10.0D));
            h.m_246336_(!ScaledDingInteractionSupport.interact(user.player, anchor, hit.m_82450_()),
                    "A valid surface outside interaction reach cannot open the menu");
            placeEye(user.player, start);
            h.m_246336_(ScaledDingInteractionSupport.interact(user.player, anchor, hit.m_82450_())
                            && user.player.f_36096_ instanceof DingMenu,
                    "The same body click opens normally after the wall is removed");
        }
        h.m_177412_();
    }

    /**
     * Places the eye at the anchor's centre X, 1.55 times scale above the anchor (scale 5 gives
     * 7.75) and at a bounds-based Z offset minus 1.5. The aim point keeps that height at the
     * centre of the anchor, so the ray is horizontal. End reaches one interaction range from
     * GameApi along that line, and the last argument passes a distance measure between start and
     * end.
     */
    private static BlockHitResult bodyHit(
            GameTestHelper h, ServerPlayer player, BlockPos anchor, BlockState state) {
        int scale = state.m_61143_(DingBlock.SCALE);
        AABB bounds = state.m_60808_(h.m_177100_(), anchor).m_83215_();
        Vec3 start = new Vec3(anchor.m_123341_() + 0.5D, anchor.m_123342_() + 1.55D * scale,
                anchor.m_123343_() + bounds.f_82290_ - 1.5D);
        placeEye(player, start);
        Vec3 aim = new Vec3(anchor.m_123341_() + 0.5D, start.f_82480_, anchor.m_123343_() + 0.5D);
        Vec3 end = start.m_82549_(aim.m_82546_(start).m_82541_()
                .m_82490_(GameApi.blockInteractionRange(player)));
        // At native size an ordinary outline clip toward the centre must miss, which is the case
        // the scaled search has to cover.
        if (scale == 1) {
            BlockHitResult vanilla = h.m_177100_().m_45547_(new ClipContext(
                    start, aim, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            h.m_246336_(vanilla.m_6662_() == HitResult.Type.MISS,
                    "The native body lies above the anchor cell and reproduces the original vanilla "
                            + "ray miss");
        }
        return ScaledDingInteractionSupport.findNearestScaledDing(h.m_177100_(), start, end,
                CollisionContext.m_82750_(player), start.m_82557_(end));
    }

    /**
     * Eye height is subtracted so the player's eye lands on the given point rather than their
     * feet.
     */
    private static void placeEye(ServerPlayer player, Vec3 eye) {
        player.m_6034_(eye.f_82479_, eye.f_82480_ - player.m_20192_(), eye.f_82481_);
    }

    /**
     * Disposable player with a random UUID, closed by try-with-resources in both tests.
     */
    private static final class User implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        User(GameTestHelper h) {
            player = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "sanyang-clicks"));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener is built only for its side effects on the player and connection; the
            // overridden method discards packets so no client is needed.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                    // The test checks server interaction state, not client packet processing.
                }
            };
        }

        @Override
        public void close() {
            // The menu is closed first so a ding lid is released before the player is removed and
            // the channel is closed.
            player.m_6915_();
            player.m_146870_();
            channel.close();
        }
    }
}
