/*
 * Game tests for shrinking external Qi slashes to fit the space around a player. A cleared room
 * with a stone floor is built, with two optional wall rows at x=11 and x=13 forming a one-block
 * corridor along z, and a player is centred at x=12.5. The first test checks
 * ExternalQiSpaceFit.fit in the open, in the corridor and under a low roof, and checks the on/off
 * preference and its copy to a cloned player. The second releases real slashes with fitting off
 * and then on, compares their saved data, and round-trips the settings packet.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.entity.ExternalQiSpaceFit;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalQiSpaceFitGameTests {
    /**
     * Positions the player at the centre of column x=12, the one open column between the two wall
     * rows.
     */
    private static FakePlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "space-fit"));
        player.m_146884_(helper.m_177227_(new Vec3(12.5D, 3.0D, 12.5D)));
        return player;
    }

    /**
     * Stone floor at y=2 and air from y=3 to y=11 across x and z 5..20, so blocks left by earlier
     * tests or the template do not affect fitting.
     */
    private static void clearRoom(GameTestHelper helper) {
        for (int x = 5; x <= 20; x++) {
            for (int z = 5; z <= 20; z++) {
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
                for (int y = 3; y <= 11; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /**
     * Builds or removes the two walls, five blocks high, which the same call can later clear to
     * leave open ground.
     */
    private static void walls(GameTestHelper helper, boolean present) {
        for (int x : new int[]{11, 13}) {
            for (int z = 8; z <= 17; z++) {
                for (int y = 3; y <= 7; y++) {
                    helper.m_177245_(new BlockPos(x, y, z),
                            present ? Blocks.f_50069_ : Blocks.f_50016_);
                }
            }
        }
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void spaceFitDetectsEnclosuresButNotOutdoorGround(GameTestHelper helper) {
        clearRoom(helper);
        FakePlayer player = player(helper);
        Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
        helper.m_246336_(QiInfusedWeapon.outwardQiAutoFitEnabled(player),
                "Space fitting defaults on");
        helper.m_246336_(ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, false) == 4.0D,
                "Ordinary outdoor ground does not shrink external Qi");

        walls(helper, true);
        // Stages 0 to 2 give different blade axes. For each stage, the horizontal x-extent is the
        // blade reach projected on the axis plus the half-thickness projected on the
        // perpendicular. It must stay within 0.42 of the centre, inside the 0.5 half-width of the
        // corridor, with a small tolerance.
        for (int stage = 0; stage < 3; stage++) {
            double fitted = ExternalQiSpaceFit.fit(player, forward, stage, 4.0D, false);
            Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
            Vec3 perpendicular = forward.m_82537_(axis).m_82541_();
            double horizontal = ExternalQiVfxShape.bladeReach(fitted) * Math.abs(axis.f_82479_)
                    + ExternalQiVfxShape.halfThickness(fitted) * Math.abs(perpendicular.f_82479_);
            helper.m_246336_(fitted < 1.0D && horizontal <= 0.42001D,
                    "Every blade orientation, including its tips and thickness, fits the one-block corridor");
        }

        QiInfusedWeapon.setOutwardQiAutoFit(player, false);
        helper.m_246336_(ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, false) == 4.0D,
                "Disabled setting keeps full size");
        // A second fake player receives the persistent data, which checks that the disabled flag
        // is stored where cloning copies it.
        FakePlayer copy = player(helper);
        QiInfusedWeapon.copyPersistentData(player, copy);
        helper.m_246336_(!QiInfusedWeapon.outwardQiAutoFitEnabled(copy),
                "Disabled preference survives player cloning");
        copy.m_146870_();
        // Fitting is turned back on before the ceiling checks, which expect shrinking.
        QiInfusedWeapon.setOutwardQiAutoFit(player, true);

        // Low ceiling over the player with open sides.
        walls(helper, false);
        // The roof at y=5 leaves two blocks of headroom above the player's feet at y=3, while the
        // sides stay open.
        for (int x = 9; x <= 15; x++) {
            for (int z = 9; z <= 15; z++) {
                helper.m_177245_(new BlockPos(x, 5, z), Blocks.f_50069_);
            }
        }
        double roofFit = ExternalQiSpaceFit.fit(player, forward, 0, 4.0D, false);
        helper.m_246336_(roofFit < 4.0D, "A low ceiling also limits diagonal slashes");
        double coneFit = ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, true);
        helper.m_246336_(coneFit <= 0.73D, "Cone radius fits below the ceiling too");
        player.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void fittedReleaseKeepsDamageCostAndSavedSize(GameTestHelper helper) {
        clearRoom(helper);
        walls(helper, true);
        FakePlayer player = player(helper);
        // Both rotation angles are set to zero so every release fires in the same fixed direction
        // in the corridor.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        ItemStack sword = new ItemStack(Items.f_42383_);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);

        // Holds the saved data of the unfitted shot from the first pass, which the fitted pass
        // compares against. The loop order false then true is required for it to be non-null.
        CompoundTag full = null;
        for (boolean fitting : new boolean[]{false, true}) {
            QiInfusedWeapon.setOutwardQiAutoFit(player, fitting);
            // Qi is reset to 1000 before each release, so the later check of 900 shows each
            // release costs 100, with or without fitting.
            QiInfusedWeapon.setQi(sword, 1_000.0D);
            helper.m_246336_(WeaponQiSlashEntity.release(player, 2, false),
                    "Real player release succeeds");
            // The slash is found by searching a box grown by 3 around the player, taking the first
            // slash found.
            WeaponQiSlashEntity shot = (WeaponQiSlashEntity) GameApi.getFirst(helper.m_177100_()
                    .m_45976_(WeaponQiSlashEntity.class,
                            player.m_20191_().m_82400_(3.0D)));
            CompoundTag tag = new CompoundTag();
            shot.m_20240_(tag);
            if (!fitting) {
                full = tag;
            } else {
                helper.m_246336_(
                        tag.m_128459_("Radius") < full.m_128459_("Radius")
                                && tag.m_128459_("Radius") < 0.2D,
                        "Real release applies a radius small enough for the corridor");
                helper.m_246336_(tag.m_128457_("Damage") == full.m_128457_("Damage")
                        && tag.m_128451_("RemainingBlocks") == full.m_128451_("RemainingBlocks")
                        && tag.m_128459_("MaxDistance") == full.m_128459_("MaxDistance")
                                && tag.m_128451_("LaunchPassThroughTicks") == 0,
                        "Fitting preserves damage, destruction capacity, range, and launch pass-through");
                // Loading the fitted data and saving it again checks that a radius below 0.2 is
                // not clamped or lost on reload.
                shot.m_20258_(tag);
                CompoundTag saved = new CompoundTag();
                shot.m_20240_(saved);
                helper.m_246336_(saved.m_128459_("Radius") == tag.m_128459_("Radius"),
                        "Tiny fitted radius survives reload");
            }
            helper.m_246336_(QiInfusedWeapon.getQi(sword) == 900.0D,
                    "Fitting keeps the existing Qi payment");
            shot.m_146870_();
        }

        // One buffer is reused for both toggle values and cleared between them. It is released in
        // finally because Netty buffers are reference-counted.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (boolean fitting : new boolean[]{false, true}) {
                var expected = new CombatPayloads.ServerboundSetOutwardQiPayload(true, false, fitting);
                CombatPayloads.ServerboundSetOutwardQiPayload.STREAM_CODEC.encode(buffer, expected);
                helper.m_246336_(expected.equals(
                                CombatPayloads.ServerboundSetOutwardQiPayload.STREAM_CODEC.decode(buffer)),
                        "Setting packet retains all three independent toggles");
                buffer.clear();
            }
        } finally {
            buffer.release();
        }
        player.m_146870_();
        helper.m_177412_();
    }
}
