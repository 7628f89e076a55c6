/*
 * Game tests for the failure path of the core tribulation. A real death during an active
 * JindanTribulation must drop the player to the half-step level with cracked quality, and that
 * result must survive a codec round trip and a clone. Canceled deaths and deaths outside a
 * tribulation must change nothing. A half-step player may retry only at double progress. The last
 * three tests build server players through the nested Player helper, write data with
 * ModAttachments.setData, call ServerEvents and JindanTribulation directly, and check each outcome
 * with a boolean-and-message assertion on the helper.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefix templates disabled, each test's m_177046_ value is used as the template name as
 * written, so all four tests share "fate_test".
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class JindanFailureGameTests {
    /**
     * Wraps a ServerPlayer with a game packet listener on an in-memory EmbeddedChannel, so server
     * code that talks to the player's connection runs without a client. It is AutoCloseable so
     * that try-with-resources tears it down even when an assertion throws.
     */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Player(GameTestHelper helper) {
            // A random UUID keeps two players created in the same test distinct.
            player = new ServerPlayer(
                    helper.m_177100_().m_7654_(),
                    helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "core-failure")
            );
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(new ChannelHandler[]{connection});
            // The listener is not stored: building it is enough to tie the player and connection
            // together for the test.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                // Left empty so that calls to this method do nothing during tests.
                @Override public void m_9829_(Packet<?> packet) {}
            };
            BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
            player.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        /**
         * Clears tribulation state for this player first, so a trial started in a test does not
         * outlive the player.
         */
        @Override public void close() {
            JindanTribulation.clear(player);
            player.m_146870_();
            channel.close();
        }
    }

    @GameTest(m_177046_ = "fate_test")
    public static void halfStepRequirementsAndOrderingRemainCorrect(GameTestHelper helper) {
        // half must cost exactly twice late: 160,000 in total, so late costs 80,000. The retry
        // test below depends on the 160,000 figure.
        String half = "\u534a\u6b65\u91d1\u4e39";
        String late = "\u7b51\u57fa\u540e\u671f";
        helper.m_246336_(CultivationLevels.getTotalQiNeeded(half) == CultivationLevels.getTotalQiNeeded(late) * 2L
                        && CultivationLevels.getTotalQiNeeded(half) == 160_000L,
                "Half-step progress costs double late Foundation Establishment");
        // Realm index 2 with a stage index below the golden-core stage places half between the two
        // realms instead of treating it as mortal.
        helper.m_246336_(!CultivationLevels.isMortal(half)
                        && CultivationLevels.getRealmIndex(half) == 2
                        && CultivationLevels.getStageIndex(half) < CultivationLevels.getStageIndex("\u91d1\u4e39\u524d\u671f"),
                "Half-step remains below full Golden Core, never falls back to mortal");
        // half and late both lead to the same next stage, so half is never reached by normal
        // progression.
        helper.m_246336_(CultivationLevels.getNextStage(half).equals("\u91d1\u4e39\u524d\u671f")
                        && CultivationLevels.getNextStage(late).equals("\u91d1\u4e39\u524d\u671f"),
                "Only failed tribulation grants half-step; normal stage progression is unchanged");
        // Only maxHp is compared; other stats of the two level definitions are not checked.
        helper.m_246336_(CultivationLevels.getLevelDef(half).maxHp()
                        == CultivationLevels.getLevelDef(late).maxHp(),
                "Half-step retains Foundation Establishment stats");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void realTribulationDeathCreatesPersistentCrackedCore(GameTestHelper helper) {
        // p dies during the trial; clone later receives p's serialized data, as a respawned copy
        // would.
        try (Player p = new Player(helper); Player clone = new Player(helper)) {
            // Progress, qi, meditation and an age penalty of 290 are set to non-default values, so
            // the checks can see which fields the failure resets.
            var before = ModAttachments.getData(p.player)
                    .withCultivationLevel("\u91d1\u4e39\u524d\u671f")
                    .withCultivationProgress(12_345L)
                    .withQi(999)
                    .withMeditating(true)
                    .withAgePenalty(290);
            ModAttachments.setData(p.player, before);
            ServerEvents.setJindanQuality(p.player, "jipin");
            // The trial must be active at death; the quality "jipin" is set both on the player and
            // on the trial.
            JindanTribulation.start(p.player, "jipin");

            // Zeroed health and the m_6667_ call with a level damage source go through the
            // player's own death handling, unlike the next test, which builds the event by hand.
            p.player.m_21153_(0.0F);
            p.player.m_6667_(helper.m_177100_().m_269111_().m_269548_());

            var after = ModAttachments.getData(p.player);
            helper.m_246336_("\u534a\u6b65\u91d1\u4e39".equals(after.cultivationLevel())
                            && after.cultivationProgress() == 0L
                            && !after.isMeditating()
                            && !JindanTribulation.isActive(p.player),
                    "Actual tribulation death applies half-step failure before respawn copy");
            // The carried-over age penalty of 290 must stay below the new level's maxAge;
            // otherwise lifespan handling could reset the player and erase the half-step result.
            helper.m_246336_(after.agePenalty() < CultivationLevels.getLevelDef(after.cultivationLevel()).maxAge(),
                    "Downgrade cannot immediately trigger lifespan reset and erase half-step failure");
            helper.m_246336_(ServerEvents.getJindanQuality(p.player).equals("liedan"),
                    "Tribulation death changes quality to Cracked Core");

            // Encodes and then parses through NBT; getOrThrow turns any codec error into an
            // IllegalStateException, so a lossy or broken codec fails the test.
            Tag serialized = ModAttachments.CultivationData.CODEC
                    .encodeStart(NbtOps.f_128958_, after)
                    .getOrThrow(false, message -> { throw new IllegalStateException(message); });
            var restored = ModAttachments.CultivationData.CODEC
                    .parse(NbtOps.f_128958_, serialized)
                    .getOrThrow(false, message -> { throw new IllegalStateException(message); });
            ModAttachments.setData(clone.player, restored);
            // The third argument true marks a death-caused clone, so quality held in p's
            // persistent data should be copied onto clone.
            ServerEvents.onPlayerClone(new PlayerEvent.Clone(
                    clone.player,
                    p.player,
                    true
            ));
            helper.m_246336_("\u534a\u6b65\u91d1\u4e39".equals(ModAttachments.getData(clone.player).cultivationLevel())
                            && ServerEvents.getJindanQuality(clone.player).equals("liedan"),
                    "Saved attachment and cloned persistent data retain half-step and cracked quality");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void protectedDeathAndOrdinaryDeathDoNotCreateHalfStep(GameTestHelper helper) {
        try (Player p = new Player(helper)) {
            String golden = "\u91d1\u4e39\u524d\u671f";
            ModAttachments.setData(p.player, ModAttachments.getData(p.player)
                    .withCultivationLevel(golden));
            ServerEvents.setJindanQuality(p.player, "shangpin");
            JindanTribulation.start(p.player, "shangpin");

            // A canceled LivingDeathEvent goes straight to onPlayerDeath; the handler must ignore
            // it and leave the trial running.
            LivingDeathEvent canceled = new LivingDeathEvent(
                    p.player,
                    helper.m_177100_().m_269111_().m_269425_()
            );
            canceled.setCanceled(true);
            ServerEvents.onPlayerDeath(canceled);
            helper.m_246336_(JindanTribulation.isActive(p.player)
                            && golden.equals(ModAttachments.getData(p.player).cultivationLevel()),
                    "Canceled death leaves active trial and realm intact");
            // The trial is cleared, so failOnDeath below runs with no active tribulation; it must
            // return false and change neither the level nor the "shangpin" quality.
            JindanTribulation.clear(p.player);

            helper.m_246336_(!JindanTribulation.failOnDeath(p.player)
                            && golden.equals(ModAttachments.getData(p.player).cultivationLevel())
                            && ServerEvents.getJindanQuality(p.player).equals("shangpin"),
                    "Death outside tribulation does not downgrade Golden Core");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void halfStepCanRetryOnlyAfterDoubleRequirement(GameTestHelper helper) {
        try (Player p = new Player(helper)) {
            // Qi of 1,000,000 rules out qi as a limit, so only progress decides; 159,999 is
            // exactly one short of the 160,000 half-step requirement.
            var data = ModAttachments.getData(p.player)
                    .withCultivationLevel("\u534a\u6b65\u91d1\u4e39")
                    .withQi(1_000_000)
                    .withCultivationProgress(159_999L)
                    .withActiveCultivationMethod("pokong_jue");
            ModAttachments.setData(p.player, data);
            ServerEvents.setJindanQuality(p.player, "liedan");

            ServerEvents.tryBreakthrough(p.player);
            // A started breakthrough is detected by the boolean persistent-data flag; it must stay
            // unset at 159,999.
            helper.m_246336_(!p.player.getPersistentData()
                            .m_128471_("ImmortalCultivationPendingJindanBreakthrough"),
                    "Insufficient half-step progress cannot begin retry");

            // Progress is raised to exactly 160,000 on the same data, so the flag must now be set.
            ModAttachments.setData(p.player, data.withCultivationProgress(160_000L));
            ServerEvents.tryBreakthrough(p.player);
            helper.m_246336_(p.player.getPersistentData()
                            .m_128471_("ImmortalCultivationPendingJindanBreakthrough"),
                    "Full double requirement opens Golden Core challenge again");
            // Completing the pending breakthrough must move the level to the golden-core stage and
            // start a new trial.
            ServerEvents.completeJindanBreakthrough(p.player, 1.0F, 0, 1);
            helper.m_246336_(JindanTribulation.isActive(p.player)
                            && "\u91d1\u4e39\u524d\u671f".equals(ModAttachments.getData(p.player).cultivationLevel()),
                    "Half-step retry starts a fresh Golden Core tribulation");
            // Snapshot taken during the active trial; a further tryBreakthrough must leave the
            // data equal to it.
            var current = ModAttachments.getData(p.player);
            ServerEvents.tryBreakthrough(p.player);
            helper.m_246336_(ModAttachments.getData(p.player).equals(current),
                    "Active tribulation cannot be bypassed by further breakthrough");
        }
        helper.m_177412_();
    }
}
