/*
 * Exercises Luck in several cases. A lethal blow is survived when the victim is luckier than the
 * killer, and a fate theft is cast by payload. The killer's Luck raises a slain lizard's blood
 * purity and its rare-loot chance, and a ward lends Luck only up to a cap. The debug eye opens
 * only for an operator. The helpers share one host: player resets the host's player to a fixed
 * place and facing, full health and a chosen Luck, and zombie spawns a zombie on the same line.
 * floored builds the level for the game tests that each case then hands to the shared runner.
 */
package com.example.immortal_cultivation_mod.fate;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.CultivationKeys;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.DebugEyeScreen;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Fate and luck: a lethal blow survived by Luck after the other protections, the fate techniques
 * cast by payload, the killer's Luck in a slain lizard's drops and in rare loot, and the operator's
 * debug eye. The first commit's fate game tests check each part in detail.
 */
class FateTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** A fresh level whose stone floor stands in for the "fate_test" structure's. */
    private static ServerLevel floored() {
        // A new level is made on each call, with a floor of stone at y 0 covering x and z from -4
        // to 20, a square of 25 by 25 blocks.
        ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
        for (int x = -4; x <= 20; x++) {
            for (int z = -4; z <= 20; z++) level.m_46597_(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_());
        }
        return level;
    }

    private static ServerPlayer player(int luck) {
        ServerPlayer player = HOST.player;
        player.m_6034_(20000.5D, 80.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_21153_(player.m_21233_());
        // Luck changes by the difference, so it lands on the requested value whatever earlier
        // tests left; for example, from 85, asking for 100 changes Luck by +15.
        LuckSystem.change(player, luck - LuckSystem.luck(player));
        return player;
    }

    private static Zombie zombie(double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(HOST.server.m_129783_());
        zombie.m_6034_(20000.5D, 80.0D, z);
        zombie.m_21557_(true);
        HOST.server.m_129783_().m_7967_(zombie);
        return zombie;
    }

    @Test
    void aLethalBlowFromALessLuckyKillerIsSurvivedAfterTheOtherProtections() {
        ServerPlayer player = player(100);
        Zombie zombie = zombie(2.5D);
        // The zombie is the killer here, and its Luck is below the player's 100. That is what lets
        // the rescue fire: it leaves an eighth of maximum health and costs 10 to 15 Luck.
        player.m_6469_(player.m_269291_().m_269333_(zombie), 1000.0F);
        assertTrue(player.m_6084_(), "the blow misses its mark");
        assertEquals(player.m_21233_() * 0.125F, player.m_21223_(), 0.001F);
        assertTrue(LuckSystem.luck(player) >= 85 && LuckSystem.luck(player) <= 90, "for 10 to 15 Luck");
        zombie.m_146870_();
        player.m_21153_(player.m_21233_());

        run(FateTest::floored, FateDeathProtectionGameTests::bothDollsAreConsumedBeforePendantAndLuck,
                FateDeathProtectionGameTests::unusableDollFallsBackToLuckWithoutConsumingIt,
                FateDeathProtectionGameTests::canceledDeathNeverSpendsAnotherDoll,
                FateDeathProtectionGameTests::lifeRenewalRunsBeforeLuckAndDeathCleanup,
                FateDeathProtectionGameTests::normalPriorityProtectionRunsBeforeLuck,
                FateDeathProtectionGameTests::vanillaTotemIsUsedBeforeLuckOnActualLethalDamage,
                FateGameTests::rescueRequiresOnlyStrictLuckAdvantage,
                FateGameTests::rescueRepeatsWithoutLandingOrCooldown,
                FateGameTests::ordinaryMobProjectilesRescueButEnvironmentalDeathsDoNot);
    }

    @Test
    void theftCastByPayloadMovesASeventhOfTheTargetsLuck() {
        ServerPlayer player = player(40);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("金丹前期").withQi(5000)
                .withKnownSpells(List.of(FateTechniques.THEFT)));
        Zombie zombie = zombie(4.5D);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload(FateTechniques.THEFT));
        // The cast's Qi is spent as soon as the payload is handled: 5000 less 900 leaves 4100.
        assertEquals(4100, ModAttachments.getData(player).qi());
        // After 121 ticks the theft is complete. A seventh of the zombie's 50, rounded down, is 7,
        // so the zombie falls to 43 and the player rises from 40 to 47.
        for (int tick = 0; tick < 121; tick++) HOST.server.m_5705_(() -> true);
        assertEquals(43, LuckSystem.luck(zombie), "50 less a seventh");
        assertEquals(47, LuckSystem.luck(player));
        assertEquals(40, LuckSystem.karma(player), "30 and the 10 the zombie was luckier");
        assertTrue(LuckSystem.scarred(zombie));
        zombie.m_146870_();

        run(FateTest::floored, FateGameTests::theftConservesFortune, FateGameTests::interruptedTheft,
                FateGameTests::avoidanceCostsQiOnly);
    }

    @Test
    void aLuckyKillersDropsIdentifyPurerAndItsRareLootComesMoreOften() {
        ServerPlayer player = player(100);
        Zombie zombie = zombie(2.5D);
        CrimsonScaleFlameLizardEntity lizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(player.m_284548_());
        lizard.m_6034_(20004.5D, 80.0D, 0.5D);
        player.m_284548_().m_7967_(lizard);
        // Damage of Float.MAX_VALUE kills the lizard, and its drops are then searched for within
        // the lizard's box grown by 1.0.
        lizard.m_6469_(lizard.m_269291_().m_269075_(player), Float.MAX_VALUE);
        List<ItemEntity> drops = player.m_284548_().m_45976_(ItemEntity.class, lizard.m_20191_().m_82400_(1.0D));
        ItemStack blood = drops.stream().map(ItemEntity::m_32055_)
                .filter(stack -> stack.m_150930_(ModItems.HUO_XI_BLOOD.get())).findFirst().orElseThrow();
        drops.forEach(ItemEntity::m_146870_);
        lizard.m_146870_();
        // The dropped blood carries no purity until it is identified. ensurePurity with seed 0
        // then settles it, and the killer's Luck of 100 adds 5 on top of the seed's 18.
        assertFalse(ForgingSystem.hasDeterminedPurity(blood));
        ForgingSystem.ensurePurity(blood, 0L);
        assertEquals(18 + 5, ForgingSystem.purity(blood), "1 + 17 from the seed, and 5 for Luck 100");

        // The seed's first draw, 0.052, falls within the Luck-100 chance but not the plain one.
        FateLootCondition rare = new FateLootCondition(0.05F);
        assertTrue(rare.test(new LootContext(Map.<LootContextParam<?>, Object>of(LootContextParams.f_81458_, player), RandomSource.m_216335_(4608L))));
        // The same seed with the zombie as killer fails, so the only difference between the two
        // contexts is the killer's Luck.
        assertFalse(rare.test(new LootContext(Map.<LootContextParam<?>, Object>of(LootContextParams.f_81458_, zombie), RandomSource.m_216335_(4608L))));
        zombie.m_146870_();

        // From 100 this leaves 95, so the ward used below brings Luck back to 100 and records only
        // the 5 that fit.
        LuckSystem.change(player, -5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIVE_MOUNTAINS_TALISMAN.get()));
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        assertEquals(100, LuckSystem.luck(player));
        assertEquals(5, player.getPersistentData().m_128437_("immortal_cultivation_mod:five_mountains_luck", 10)
                .m_128728_(0).m_128451_("Bonus"), "the ward lends only the 5 Luck had room for");
        // Dropping the ward's record from persistent data leaves no ward bonus on the shared
        // player for the game tests that follow.
        player.getPersistentData().m_128473_("immortal_cultivation_mod:five_mountains_luck");

        run(FateTest::floored, FateGameTests::harvestedPlantsAndOreMaterialsRemainUnidentified,
                FateGameTests::mobDropLuckWaitsForIdentificationAndAppliesOnce, FateGameTests::dataAndRecipes,
                FateGameTests::mirrorsCannotEquipAndLegacyStacksAreReturned, FateGameTests::temporaryLuckExpires);
    }

    @Test
    void theDebugEyeShowsAnOperatorTheLuckPageAndTheRollLog() {
        ServerPlayer player = player(70);
        Minecraft client = Minecraft.m_91087_();
        // The client's debug-eye data is cleared first, so the refused press is judged with
        // nothing left over from earlier.
        ClientData.setDebugEye(null);
        press(CultivationKeys.DEBUG_EYE);
        assertFalse(ModPayloads.isDebugEyeEnabled(player), "a player who is no operator cannot switch it on");
        assertTrue(((DebugEyeScreen) client.f_91080_).rows().isEmpty(), "and is shown nothing");
        // Closes the DebugEyeScreen the refused press left open, so the next press opens a fresh
        // one.
        client.m_91152_(null);
        // The player is made an operator here, and the finally block reverses it, so a failed
        // assert does not leave the shared player with operator rights.
        HOST.server.m_6846_().m_5749_(player.m_36316_());
        try {
            press(CultivationKeys.DEBUG_EYE); // one press after the refused one
            assertTrue(ModPayloads.isDebugEyeEnabled(player), "switches the operator's eye on");
            // A rare-loot roll with the operator as killer adds an entry to the eye's log; 20
            // ticks then pass before the screen's rows are read.
            new FateLootCondition(0.05F).test(new LootContext(Map.<LootContextParam<?>, Object>of(LootContextParams.f_81458_, player), RandomSource.m_216335_(4608L)));
            for (int tick = 0; tick < 20; tick++) HOST.server.m_5705_(() -> true);
            List<Component> rows = ((DebugEyeScreen) client.f_91080_).rows();
            // The first row's first argument is the player's Luck, 70, as a string; the newest log
            // entry is the roll's success.
            assertEquals("70", ((TranslatableContents) rows.get(0).m_214077_()).m_237523_()[0]);
            assertEquals("debug_eye.immortal_cultivation_mod.roll.success",
                    ((TranslatableContents) rows.get(rows.size() - 1).m_214077_()).m_237508_(), "the log, newest first");
            assertEquals(3, ClientData.debugEye().events().size(), "the roll, the count and the hint");
        } finally {
            // Closes the screen, presses once more to switch the eye off, and removes operator
            // rights, leaving the client and the shared player as they were before the test.
            client.m_91152_(null);
            press(CultivationKeys.DEBUG_EYE);
            HOST.server.m_6846_().m_5750_(player.m_36316_());
        }

        run(FateTest::floored, FateGameTests::diagnosticsPreserveStateAndRandomness,
                FateGameTests::diagnosticsRequirePermissionAndEye);
    }
}
