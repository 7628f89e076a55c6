/*
 * Game tests for CombatFeedbackEvents, which turns incoming damage into injury bit flags, counts
 * feedback per entity, and gates landing, dash and crater effects, alongside CombatFeedbackProfile
 * severity values and the CombatFeedbackPayloads.Effect codec. Each test builds its own entities
 * in the structure named in its annotation and asserts through the helper. The expected flag
 * values are 1 for blood, 2 for fire, 4 for frost, 8 for lightning, 16 for generic magic and 0x40
 * for weak Qi, with 0 for environmental damage. emittedCount accumulates across calls on the same
 * entity, so within a test the order of hits and checks decides the expected counts.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.LivingShieldBlockEvent;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatFeedbackGameTests {
    /**
     * Checks three things: element flags come from the projectile carried by a damage source; a
     * flag forced through hurtWithFlags lasts for one hit only; and a call whose hit is not
     * applied still drops its forced flag.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void spellElementsSurviveGenericDamageTypesWithoutLeaking(GameTestHelper helper) {
        Pig target = EntityType.f_20510_.m_20615_(helper.m_177100_());
        Zombie caster = EntityType.f_20501_.m_20615_(helper.m_177100_());
        target.m_146884_(helper.m_177227_(new Vec3(2.0D, 2.0D, 2.0D)));
        caster.m_146884_(target.m_20182_().m_82520_(0.0D, 0.0D, -2.0D));
        // The three projectiles share one owner and differ only in class or Kind, so any
        // difference in the flags below comes from the projectile and not from the caster.
        LightningProjectileEntity lightning = new LightningProjectileEntity(helper.m_177100_(), caster, false);
        ElementalTechniqueProjectileEntity ice = new ElementalTechniqueProjectileEntity(helper.m_177100_(), caster,
                ElementalTechniqueProjectileEntity.Kind.BINGZHUI_YU);
        ElementalTechniqueProjectileEntity flame = new ElementalTechniqueProjectileEntity(helper.m_177100_(), caster,
                ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN);
        // The comparison is exact, so a lightning projectile must yield bit 8 alone and never the
        // blood bit 1 alongside it.
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(target, target.m_269291_().m_269390_(lightning, caster))
                == 8,
                "Lightning thrown damage creates electrical injuries, not physical blood");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(target, target.m_269291_().m_269390_(ice, caster))
                == 4,
                "Ice projectile metadata applies frost before its status effect is added");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(target, target.m_269291_().m_269390_(flame, caster))
                == 2,
                "Fire projectile metadata applies burn without misleading blood particles");
        // This source is built with the caster in both arguments and no projectile, so it is the
        // plain magic case that classifies as 16.
        DamageSource magic = target.m_269291_().m_269104_(caster, caster);
        // Applies 2 damage while forcing flag 8; lastInjuryFlags then reads back what the applied
        // hit recorded, which must include that bit.
        CombatFeedbackEvents.hurtWithFlags(target, magic, 2.0F, 8);
        helper.m_246336_((CombatFeedbackEvents.lastInjuryFlags(target)
                & 8) != 0,
                "Caster-only lightning damage reaches the confirmed-hit payload with its element");
        // Classifying the same source without forcing must again give exactly 16, so the 8 forced
        // by the previous call has to be gone once hurtWithFlags returns.
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(target, magic)
                == 16,
                "Temporary damage classification cannot leak to later generic magic attacks");
        // emittedCount is already 1 from the earlier hit and must still be 1 afterwards, so the
        // forced-fire call below must emit nothing, and the repeated 16 check proves its forced 2
        // was dropped as well.
        target.m_20331_(true);
        CombatFeedbackEvents.hurtWithFlags(target, magic, 2.0F, 2);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(target) == 1
                && CombatFeedbackEvents.injuryFlags(target, magic)
                        == 16,
                "Rejected typed spell damage emits nothing and still clears its temporary flags");
        target.m_146870_();
        caster.m_146870_();
        lightning.m_146870_();
        ice.m_146870_();
        flame.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks the weak-Qi bit 0x40 at the player threshold and for a drained and restored NPC, then
     * checks that the bit survives the network codec.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void weakQiFeedbackUsesServerPlayerAndNpcState(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WeakQiVfx"));
        var realm = "筑基前期";
        // data keeps the realm but no particular Qi, so the two setData calls below differ only in
        // Qi.
        var data = ModAttachments.getData(player).withCultivationLevel(realm);
        int maximum = CultivationLevels.getLevelDef(realm).maxQi();
        // The threshold is 15 percent of the realm maximum rounded up; a maximum of 101 gives
        // ceil(15.15) = 16. Qi exactly at the threshold must not be weak, and one below it must
        // be.
        int threshold = (int) Math.ceil(maximum * 0.15D);
        ModAttachments.setData(player, data.withQi(threshold));
        DamageSource source = player.m_269291_().m_269425_();
        helper.m_246336_((CombatFeedbackEvents.injuryFlags(player, source)
                & 0x40) == 0,
                "Fifteen percent Qi is not weakened");
        ModAttachments.setData(player, data.withQi(threshold - 1));
        helper.m_246336_((CombatFeedbackEvents.injuryFlags(player, source)
                & 0x40) != 0,
                "Remote players below fifteen percent carry authoritative weak-Qi feedback");
        // Qi is still below the threshold here, yet this source must give no bits at all, so weak
        // Qi is only added to some sources and not to every damage.
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(player, player.m_269291_().m_268989_()) == 0,
                "Low Qi never turns environmental damage into weapon impacts");

        ZhujiCultivatorEntity npc = ModEntities.ZHUJI_CULTIVATOR.get().m_20615_(helper.m_177100_());
        int npcMaximum = npc.npcMaxQi();
        // Drains an amount equal to the NPC's maximum, and restoreQi later adds the same amount
        // back, moving the NPC across the weak threshold and back.
        NpcProfile.drainQi(npc, npc.npcArchetype(), npcMaximum);
        helper.m_246336_((CombatFeedbackEvents.injuryFlags(npc, source)
                & 0x40) != 0,
                "Depleted NPCs carry the same weak-Qi flag");
        NpcProfile.restoreQi(npc, npc.npcArchetype(), npcMaximum);
        helper.m_246336_((CombatFeedbackEvents.injuryFlags(npc, source)
                & 0x40) == 0,
                "Restored NPC Qi stops weak feedback");

        // Of the numeric arguments only 192 contains bit 0x40 (192 = 0x40 | 0x80), so reading back
        // 64 after decoding shows that 0x40 is kept and 0x80 is dropped.
        CombatFeedbackPayloads.Effect packet = new CombatFeedbackPayloads.Effect(
                helper.m_177100_().m_46472_().m_135782_(), CombatFeedbackPayloads.Kind.HIT, player.m_19879_(),
                Vec3.f_82478_, new Vec3(0.0D, 0.0D, 1.0D), 0.5F, 192,
                5);
        // The Netty buffer is released in the finally block together with the entity removals, so
        // a failing assertion still frees it.
        FriendlyByteBuf encoded = new FriendlyByteBuf(
                Unpooled.buffer());
        try {
            CombatFeedbackPayloads.Effect.STREAM_CODEC.encode(encoded, packet);
            var decoded = CombatFeedbackPayloads.Effect.STREAM_CODEC.decode(encoded);
            helper.m_246336_(decoded.injuryFlags() == 64,
                    "Weak-Qi bit survives packet round trip while unknown bits are discarded");
        } finally {
            encoded.release();
            player.m_146870_();
            npc.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Checks the hitIntensity curve for invalid input, band thresholds and monotonic bounded
     * growth, then checks the exact flag value for each basic damage source.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void severityAndInjuryFlagsFollowRealDamage(GameTestHelper helper) {
        // Zero and NaN damage must both map to exactly 0, so NaN cannot pass through into effect
        // strength.
        helper.m_246336_(CombatFeedbackProfile.hitIntensity(0.0F, 20.0F) == 0.0F
                        && CombatFeedbackProfile.hitIntensity(Float.NaN, 20.0F) == 0.0F,
                "No effect severity for invalid or zero damage");
        // With 10000 as the second argument, 50 must reach the heavy band and 400 the massive
        // band, while 4 against 20 stays under 0.45; bands therefore depend on damage and not only
        // on its share of the second value.
        helper.m_246336_(CombatFeedbackProfile.hitIntensity(4.0F, 20.0F) < 0.45F
                        && CombatFeedbackProfile.heavy(CombatFeedbackProfile.hitIntensity(50.0F, 10000.0F))
                        && CombatFeedbackProfile.massive(CombatFeedbackProfile.hitIntensity(400.0F, 10000.0F)),
                "Normal, heavy and massive actual damage produce distinct intensity bands even on cultivation health");
        float previous = 0.0F;
        // previous starts at 0, so the first value need only be non-negative; sweeping up to
        // Float.MAX_VALUE shows that huge damage neither drops the result nor pushes it above 1.
        for (float damage : new float[]{1.0F, 4.0F, 15.0F, 50.0F, 100.0F, 400.0F, 10000.0F, Float.MAX_VALUE}) {
            float value = CombatFeedbackProfile.hitIntensity(damage, 10000.0F);
            helper.m_246336_(value >= previous && value <= 1.0F, "Severity is monotonic and bounded");
            previous = value;
        }
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        // Each comparison is exact, so every basic source must produce its single element bit and
        // nothing else; the falling case must produce 0.
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(pig,
                pig.m_269291_().m_269333_(zombie)) == 1,
                "Physical damage has blood flag");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(pig,
                pig.m_269291_().m_269549_()) == 2,
                "Burn damage has fire flag, not blood");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(pig,
                pig.m_269291_().m_269109_()) == 4,
                "Freeze damage has frost flag");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(pig,
                pig.m_269291_().m_269548_()) == 8,
                "Lightning damage has electrical flag");
        helper.m_246336_(CombatFeedbackEvents.injuryFlags(pig,
                pig.m_269291_().m_268989_()) == 0,
                "Falling uses ground contact, not weapon hit flash");
        pig.m_146870_();
        zombie.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks that emittedCount rises only for applied hits and successful, uncanceled blocks, and
     * that repeats within the same tick are suppressed.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void confirmedHitsAndBlocksDoNotInventDuplicateImpacts(GameTestHelper helper) {
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        pig.m_146884_(helper.m_177227_(new Vec3(2.0D, 2.0D, 2.0D)));
        zombie.m_146884_(pig.m_20182_().m_82520_(0.0D, 0.0D, -2.0D));
        var source = pig.m_269291_().m_269333_(zombie);

        // The zero-damage hit and the hit made between the two boolean toggles must both leave the
        // count at 0.
        pig.m_6469_(source, 0.0F);
        pig.m_20331_(true);
        pig.m_6469_(source, 4.0F);
        pig.m_20331_(false);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 0,
                "Zero damage and rejected attacks produce no hit VFX");

        pig.m_6469_(source, 4.0F);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                "Actual applied hit emits feedback");
        // f_19802_ is reset before a second hit; the count must still be 1, so this second call
        // adds nothing to the per-entity count.
        pig.f_19802_ = 0;
        pig.m_6469_(source, 2.0F);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                "Multiple hits on same entity in one tick stay bounded");

        // The event starts with blocked false; it is then sent blocked but canceled. Neither state
        // may emit, leaving the count at the 1 from the hit.
        var block = new LivingShieldBlockEvent(
                pig, new DamageContainer(source, 3.0F), false);
        CombatFeedbackEvents.shieldBlock(block);
        block.setBlocked(true);
        block.setCanceled(true);
        CombatFeedbackEvents.shieldBlock(block);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                "Failed and canceled block events never flash");
        block.setCanceled(false);
        // Sent twice once it is blocked and uncanceled; the count goes from 1 to 2 only, so the
        // second identical block is suppressed.
        CombatFeedbackEvents.shieldBlock(block);
        CombatFeedbackEvents.shieldBlock(block);
        helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 2,
                "Successful block emits once independently of hit");
        // The zombie is offset by −2 on z from the pig, so a direction running from attacker
        // through target has a positive z component, which must exceed 0.5.
        helper.m_246336_(CombatFeedbackEvents.incomingDirection(pig, source).f_82481_ > 0.5D,
                "Impact direction travels away from attacker, through target");
        pig.m_146870_();
        zombie.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks landing detection over scheduled ticks: one emission for a real descent, none for
     * standing still or a sudden position jump, and two for an explicit dash.
     */
    @GameTest(m_177046_ = "fate_test", m_177042_ = 40)
    public static void landingAndDashRequireRealTransitions(GameTestHelper helper) {
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        Vec3 base = helper.m_177227_(
                new Vec3(2.0D, 2.0D, 2.0D));
        pig.m_146884_(base.m_82520_(0.0D, 8.0D, 0.0D));
        pig.m_6853_(true);
        pig.m_20242_(true);
        // A baseline tick before the scheduled steps, so the first step is compared against a
        // recorded previous state.
        CombatFeedbackEvents.tickMovement(pig);

        // Steps 1 to 8 move the pig from 8 above base down to base, one unit per tick. The boolean
        // flag is set only at step 8 and the vertical velocity is −1 until then, so exactly one
        // transition happens at the last step.
        for (int i = 1; i <= 8; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int step = i;
            helper.m_177306_(i, () -> {
                pig.m_146884_(base.m_82520_(0.0D, 8 - step, 0.0D));
                pig.m_6853_(step == 8);
                pig.m_20334_(0.0D, step == 8 ? 0.0D : -1.0D, 0.0D);
                CombatFeedbackEvents.tickMovement(pig);
            });
        }
        helper.m_177306_(9, () -> {
            helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                    "One actual landing emits one ground event");
            CombatFeedbackEvents.tickMovement(pig);
            helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                    "Standing still never repeats landing");
            // A 30-unit sideways and 20-unit upward jump with the flag false, recorded at tick 10,
            // then snapped back to base on the ground at tick 11; this one-tick drop must not
            // count as a landing.
            pig.m_146884_(base.m_82520_(30.0D, 20.0D, 0.0D));
            pig.m_6853_(false);
        });
        helper.m_177306_(10, () -> CombatFeedbackEvents.tickMovement(pig));
        helper.m_177306_(11, () -> {
            pig.m_146884_(base);
            pig.m_6853_(true);
            CombatFeedbackEvents.tickMovement(pig);
            helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 1,
                    "Teleport correction cannot create a landing crater");
            // The dash from base to 3 units along x must add exactly two emissions, taking the
            // count from 1 to 3.
            CombatFeedbackEvents.dashTravel(pig, base, base.m_82520_(3.0D, 0.0D, 0.0D), 0.5F);
            helper.m_246336_(CombatFeedbackEvents.emittedCount(pig) == 3,
                    "Explicit dash produces both start and stop contacts");
            pig.m_146870_();
            // Cleanup and completion happen inside the last scheduled callback because the test
            // method returns before any scheduled tick runs.
            helper.m_177412_();
        });
    }

    /**
     * Checks that landingCrater returns the number of blocks broken, that it breaks nothing when
     * the game rule is off, for players or for low strength, and that it spares two protected
     * blocks.
     */
    @GameTest(m_177046_ = "npc_combat_arena")
    public static void landingCraterHonorsWorldRulesAndProtectedMaterials(GameTestHelper helper) {
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        BlockPos center = helper.m_177449_(new BlockPos(10, 5, 10));
        Vec3 feet = Vec3.m_82539_(center.m_7494_());
        pig.m_146884_(feet);
        // Fills a 5 by 5 layer around center with one block; center and its east neighbour are
        // then overwritten with two other blocks that must still be present at the end.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                helper.m_177100_().m_46597_(center.m_7918_(x, 0, z), Blocks.f_50493_.m_49966_());
            }
        }
        helper.m_177100_().m_46597_(center, Blocks.f_50752_.m_49966_());
        helper.m_177100_().m_46597_(center.m_122029_(), Blocks.f_50087_.m_49966_());
        // The rule's value is saved and restored in finally so that later tests in the same level
        // see the original setting.
        GameRules.BooleanValue rule = helper.m_177100_().m_46469_()
                .m_46170_(GameRules.f_46132_);
        boolean previous = rule.m_46223_();
        try {
            rule.m_46246_(false, helper.m_177100_().m_7654_());
            helper.m_246336_(CombatFeedbackEvents.landingCrater(pig, feet, 0.9F) == 0,
                    "Mob griefing disables all landing destruction");

            rule.m_46246_(true, helper.m_177100_().m_7654_());
            FakePlayer player = new FakePlayer(helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "landing-test"));
            player.m_146884_(feet);
            // A player at full strength 1.0 must break 0 blocks, and the neighbour to the west of
            // center must still be the layer block.
            helper.m_246336_(CombatFeedbackEvents.landingCrater(player, feet, 1.0F) == 0
                            && helper.m_177100_().m_8055_(center.m_122024_()).m_60713_(Blocks.f_50493_),
                    "Even the strongest player landing leaves terrain intact");
            player.m_146870_();

            helper.m_246336_(CombatFeedbackEvents.landingCrater(pig, feet, 0.2F) == 0,
                    "Ordinary landings remain visual only");
            // Strength 0.2 breaks nothing, while 0.9 must break between 1 and 18 blocks, a bound
            // well below the 25 blocks of the layer.
            int broken = CombatFeedbackEvents.landingCrater(pig, feet, 0.9F);
            helper.m_246336_(broken > 0 && broken <= 18,
                    "Heavy landing produces only small bounded irregular crater");
            helper.m_246336_(helper.m_177100_().m_8055_(center).m_60713_(Blocks.f_50752_)
                            && helper.m_177100_().m_8055_(center.m_122029_()).m_60713_(Blocks.f_50087_),
                    "Unbreakable blocks and stored inventory survive");
        } finally {
            rule.m_46246_(previous, helper.m_177100_().m_7654_());
            pig.m_146870_();
        }
        helper.m_177412_();
    }
}
