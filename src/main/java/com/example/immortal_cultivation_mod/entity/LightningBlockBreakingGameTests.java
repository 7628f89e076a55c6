/*
 * Game test checking that a lightning spell whose caster has block breaking disabled leaves the
 * f_152501_ block and the lightning rod above it unchanged, yet still hurts and ignites a nearby
 * cow. It runs once with the SPELLS bit and once with the ALL bit set through
 * BlockBreakingSettings.setDisabledMask, rebuilding the blocks and resetting the cow between
 * passes. Each pass ticks the single resulting bolt to its end. The finally block removes the
 * entities and clears both blocks whether or not an assertion failed. m_177412_ is reached only
 * when every assertion passed.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LightningBlockBreakingGameTests {

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void disabledSpellLightningPreservesCopperAndRodsButStillStrikesEntities(GameTestHelper helper) {
        // The FakePlayer is the spell owner whose disabled mask changes each pass. A random UUID
        // gives each run its own profile.
        FakePlayer caster = new FakePlayer(
                helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "safe-lightning-test"));
        caster.m_143403_(GameType.SURVIVAL);
        caster.m_146884_(helper.m_177227_(new Vec3(1.0D, 5.0D, 1.0D)));

        BlockPos copperPosition = helper.m_177449_(new BlockPos(7, 3, 7));
        BlockPos rodPosition = copperPosition.m_7494_();
        Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Lightning test target can be created");
        // Max health and health are both set to 200, so the hit checked below must leave exactly
        // 195.
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        target.m_21153_(200.0F);
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_146884_(Vec3.m_82539_(rodPosition).m_82520_(0.75D, 0.0D, 0.75D));
        helper.m_177100_().m_7967_(target);
        AABB lightningSearchBox = new AABB(
                Vec3.m_82512_(rodPosition),
                Vec3.m_82512_(rodPosition)).m_82400_(4.0D);

        try {
            for (BlockBreakingSettings.Category category : new BlockBreakingSettings.Category[] {
                    BlockBreakingSettings.Category.SPELLS,
                    BlockBreakingSettings.Category.ALL
            }) {
                helper.m_177100_().m_7731_(copperPosition, Blocks.f_152501_.m_49966_(), 2);
                helper.m_177100_().m_7731_(rodPosition, Blocks.f_152587_.m_49966_(), 2);
                // Health, f_19802_ and m_7311_(-1) are reset on each pass. The second category
                // then starts again from 200, and the 195 check measures only that pass's bolt.
                target.m_21153_(200.0F);
                target.f_19802_ = 0;
                target.m_7311_(-1);
                BlockBreakingSettings.setDisabledMask(caster, category.bit());

                LightningProjectileEntity projectile =
                        new LightningProjectileEntity(helper.m_177100_(), caster, false);
                // The hit lands 0.5 above the rod block's centre on its UP face, as a projectile
                // striking the rod from above.
                projectile.m_6532_(new BlockHitResult(
                        Vec3.m_82512_(rodPosition).m_82520_(0.0D, 0.5D, 0.0D),
                        Direction.UP,
                        rodPosition,
                        false));
                List<LightningBolt> bolts = helper.m_177100_().m_45976_(
                        LightningBolt.class, lightningSearchBox);
                // Exactly one bolt must lie inside the box reaching 4 from the rod centre.
                helper.m_246336_(bolts.size() == 1, "Small lightning spell creates its normal single bolt");

                for (LightningBolt bolt : bolts) {
                    bolt.m_8119_();
                }

                helper.m_246336_(target.m_21223_() == 195.0F && target.m_6060_(),
                        "Terrain preference preserves vanilla lightning damage and ignition");
                helper.m_246336_(helper.m_177100_().m_8055_(copperPosition).m_60713_(Blocks.f_152501_)
                                && !helper.m_177100_().m_8055_(rodPosition)
                                        .m_61143_(LightningRodBlock.f_153703_),
                        "Disabled lightning cannot clean copper or activate lightning rods");

                for (LightningBolt bolt : bolts) {
                    // Each bolt gets at most 80 more ticks to reach m_213877_, and m_147159_ must
                    // then be 0.
                    for (int i = 0; i < 80 && !bolt.m_213877_(); i++) {
                        bolt.m_8119_();
                    }
                    helper.m_246336_(bolt.m_213877_() && bolt.m_147159_() == 0,
                            "All subsequent lightning flashes remain non-destructive and expire normally");
                }
            }
        } finally {
            target.m_146870_();
            caster.m_146870_();
            helper.m_177100_().m_45976_(LightningBolt.class, lightningSearchBox)
                    .forEach(Entity::m_146870_);
            helper.m_177100_().m_7731_(copperPosition, Blocks.f_50016_.m_49966_(), 2);
            helper.m_177100_().m_7731_(rodPosition, Blocks.f_50016_.m_49966_(), 2);
        }

        helper.m_177412_();
    }
}
