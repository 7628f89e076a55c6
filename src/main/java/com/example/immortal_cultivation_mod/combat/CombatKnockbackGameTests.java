/*
 * Game tests for CombatKnockback, which applies launch velocity and terrain breaking from a
 * recorded hit when the entity's tick event fires, and for the scaling and clamping helpers of
 * CombatKnockback and ExternalQiSize. Hits are made first and the Pre tick event is then posted by
 * hand, so knockback is measured only after that call. A third test posts the event without any
 * hit to show that velocity alone breaks nothing.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatKnockbackGameTests {
    /**
     * Attacker at z 4 and target at z 6, so a push away from the caster has positive z; after one
     * tick the z velocity must exceed 0.3. blockBudget must grow with damage, cap at 256 for
     * Float.MAX_VALUE and give 0 for NaN.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void spellsLaunchTargetsAwayFromAttacker(GameTestHelper helper) {
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(4, 4, 4));
        Cow target = helper.m_177176_(EntityType.f_20557_, new BlockPos(4, 4, 6));
        attacker.m_21557_(true);
        target.m_21557_(true);
        target.m_20256_(Vec3.f_82478_);
        helper.m_246336_(target.m_6469_(target.m_269291_().m_269104_(attacker, attacker), 4.0F),
                "Spell hit accepted");
        // Knockback is applied in the tick handler and not during the hurt call, so velocity is
        // read only after this event is processed.
        CombatKnockback.tick(new EntityTickEvent.Pre(target));
        helper.m_246336_(target.m_20184_().f_82481_ > 0.3D,
                "Magic impact pushes away from the caster");
        helper.m_246336_(CombatKnockback.strength(100.0F) > CombatKnockback.strength(4.0F),
                "Heavy hits launch harder");
        helper.m_246336_(CombatKnockback.blockBudget(100.0F) > CombatKnockback.blockBudget(4.0F)
                        && CombatKnockback.blockBudget(Float.MAX_VALUE) == 256
                        && CombatKnockback.blockBudget(Float.NaN) == 0,
                "Damage-scaled terrain work is finite and capped");
        attacker.m_146870_();
        target.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void launchedPlayerBreaksContactButNotBedrock(GameTestHelper helper) {
        Pig attacker = helper.m_177176_(EntityType.f_20510_, new BlockPos(4, 5, 3));
        attacker.m_21557_(true);
        // The anonymous subclass returns false from m_6673_ for every source; together with the
        // reflection step below, this lets the hit be accepted.
        FakePlayer target = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "slam-target")) {
            @Override
            public boolean m_6673_(DamageSource source) { return false; }
        };
        attacker.m_146884_(helper.m_177227_(new Vec3(4.5D, 5.0D, 3.5D)));
        target.m_146884_(helper.m_177227_(new Vec3(4.5D, 5.0D, 5.5D)));
        target.m_6853_(true);
        target.m_143403_(GameType.SURVIVAL);
        // Clear spawn protection so the hit is accepted
        try {
            // A missing or inaccessible field is rethrown as IllegalStateException, so the test
            // fails instead of running on with protection still active.
            Field immunity = ServerPlayer.class.getDeclaredField("f_8921_"); // spawnInvulnerableTime
            immunity.setAccessible(true);
            immunity.setInt(target, 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        // Two stacked blocks in front of the target: after the launch the lower one must be air
        // and the upper one unchanged, so contact breaking skips the protected block.
        helper.m_177245_(new BlockPos(4, 5, 6), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(4, 6, 6), Blocks.f_50752_);

        helper.m_246336_(target.m_6469_(target.m_269291_().m_269333_(attacker), 8.0F),
                "Player impact accepted");
        CombatKnockback.tick(new EntityTickEvent.Pre(target));
        helper.m_246336_(helper.m_177232_(new BlockPos(4, 5, 6)).m_60795_(),
                "Knockback collision removes contact stone");
        helper.m_246336_(helper.m_177232_(new BlockPos(4, 6, 6)).m_60713_(Blocks.f_50752_),
                "Unbreakable contact survives");
        attacker.m_146870_();
        target.m_146870_();
        helper.m_177412_();
    }

    /**
     * Gives the player velocity with no hit recorded; the tick must leave the block in place, so
     * terrain breaking needs a prior impact and not just movement.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void movementWithoutAttackCannotBreakTerrain(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "slam-walker"));
        player.m_146884_(helper.m_177227_(new Vec3(4.5D, 5.0D, 5.5D)));
        player.m_20334_(0.0D, 0.0D, 2.0D);
        helper.m_177245_(new BlockPos(4, 5, 6), Blocks.f_50069_);
        CombatKnockback.tick(new EntityTickEvent.Pre(player));
        helper.m_246336_(helper.m_177232_(new BlockPos(4, 5, 6)).m_60713_(Blocks.f_50069_),
                "Sprinting is not an impact");
        // scale must start at 1.0, and clampPercent must bound any integer to the range 10 to 200,
        // including both extremes of int.
        helper.m_246336_(ExternalQiSize.scale(player) == 1.0D
                        && ExternalQiSize.clampPercent(Integer.MAX_VALUE) == 200
                        && ExternalQiSize.clampPercent(Integer.MIN_VALUE) == 10,
                "Size starts at normal and clamps network input");
        player.m_146870_();
        helper.m_177412_();
    }
}
