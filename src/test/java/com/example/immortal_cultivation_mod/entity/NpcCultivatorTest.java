/*
 * Checks NPC cultivators in the booted level: their profiles, saving and loading, cultivating
 * through breakthroughs, the player's interaction and the pills they carry. Each scene spawns its
 * NPC through spawn at its own x and discards it at the end. State is read from the tag
 * NpcProfile.cultivationProfile returns, and edits to that tag before ticking are what the NPC
 * then acts on. A reload always goes through a saved tag loaded into a new body that is never
 * added to the level, and two tests also run named game tests.
 */
package com.example.immortal_cultivation_mod.entity;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The NPC cultivators: one spawns into the host's level with its profile, which its save carries
 * into a fresh body; it cultivates through the server's ticks; the host's player talks to it or,
 * with the debug stat editor, edits it; it carries pills brewed from the formulas. The first
 * commit's game tests check the cultivation and the pill stock in detail.
 */
class NpcCultivatorTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** The NPC of the type, standing on the ground at x in the server's overworld. */
    private static <T extends JindanCultivatorEntity> T spawn(EntityType<T> type, double x) {
        ServerLevel level = HOST.server.m_129783_();
        T npc = type.m_20615_(level);
        npc.m_6034_(x, 80.0D, 0.5D);
        npc.m_6853_(true);
        level.m_7967_(npc);
        return npc;
    }

    @Test
    void aSpawnedNpcHasAProfileThatItsSaveCarriesIntoAFreshBody() {
        ZhujiCultivatorEntity npc = spawn(ModEntities.ZHUJI_CULTIVATOR.get(), 15100.5D);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        // Realm index 2 is read from the realm the NPC got on joining the level, and its Qi starts
        // full at that realm's maxQi.
        assertEquals(2, CultivationLevels.getRealmIndex(npc.npcRealm()), "a Foundation cultivator from its join");
        assertEquals(CultivationLevels.getLevelDef(npc.npcRealm()).maxQi(), profile.m_128451_("Qi"));
        assertFalse(profile.m_128437_("Methods", Tag.TAG_STRING).isEmpty());
        assertFalse(profile.m_128461_("Name").isEmpty());
        assertTrue(NpcSkinCatalog.contains(npc.getNpcSkinId()));

        // Saves to a new tag, removes the original, then loads the tag into a body never added to
        // the level. The whole profile tag must then be equal, not just the fields checked above.
        CompoundTag saved = npc.m_20240_(new CompoundTag());
        npc.m_146870_();
        ZhujiCultivatorEntity loaded = ModEntities.ZHUJI_CULTIVATOR.get().m_20615_(HOST.server.m_129783_());
        loaded.m_20258_(saved);
        assertEquals(profile, NpcProfile.cultivationProfile(loaded));
        assertEquals(npc.getNpcSkinId(), loaded.getNpcSkinId());
    }

    @Test
    void anNpcCultivatesThroughTheServersTicksAndAFailedBreakthroughRestsIt() {
        LianqiCultivatorEntity npc = spawn(ModEntities.LIANQI_CULTIVATOR.get(), 15200.5D);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        // A fixed realm and method, with progress set exactly to the Qi the realm needs, so the
        // very next tick reaches the threshold.
        profile.m_128359_("Realm", "练气前期");
        ListTag methods = new ListTag();
        methods.add(StringTag.m_129297_("blood_demon_huashen"));
        profile.m_128365_("Methods", methods);
        profile.m_128359_("Method", "blood_demon_huashen");
        profile.m_128405_("MaxQi", 100);
        profile.m_128405_("Qi", 100);
        profile.m_128356_("CultivationProgress", CultivationLevels.getTotalQiNeeded("练气前期"));
        // Luck 100 lets this breakthrough succeed, and the second half sets Luck to 0 to make the
        // next one fail.
        LuckSystem.data(npc).m_128405_("Luck", 100);
        HOST.server.m_5705_(() -> true);
        assertEquals(2, npc.npcCultivationState(), "the threshold begins a channel");
        // 200 ticks let the channel finish: the realm moves up one stage and the state returns to
        // 0.
        for (int tick = 0; tick < 200; tick++) HOST.server.m_5705_(() -> true);
        assertEquals("练气中期", npc.npcRealm());
        assertEquals(0, npc.npcCultivationState(), "and it rests");

        long goal = CultivationLevels.getTotalQiNeeded("练气中期");
        // An empty AutonomousCultivation tag clears whatever the first breakthrough left there, so
        // the second attempt starts fresh.
        profile.m_128365_("AutonomousCultivation", new CompoundTag());
        profile.m_128356_("CultivationProgress", goal);
        LuckSystem.data(npc).m_128405_("Luck", 0);
        for (int tick = 0; tick < 201; tick++) HOST.server.m_5705_(() -> true);
        assertEquals("练气中期", npc.npcRealm(), "no Luck, no breakthrough");
        // A failed attempt keeps nine tenths of the progress, by long integer division: a goal of
        // 1000 would leave 900. It also imposes a rest of more than 2000 ticks.
        assertEquals(goal * 9 / 10, profile.m_128454_("CultivationProgress"));
        assertTrue(profile.m_128469_("AutonomousCultivation").m_128451_("RestTicks") > 2000);
        npc.m_146870_();
    }

    @Test
    void cultivationOnItsOwnWaitsForItsBlockers() {
        run(NpcCultivationGameTests::trainingAccumulatesFractionalProgressAndHonorsCommands,
                NpcCultivationGameTests::idleAiBreaksThroughWithoutPlayerInput,
                NpcCultivationGameTests::majorBreakthroughPreservesNpcAndUpgradesStats,
                NpcCultivationGameTests::damageInterruptsAndLuckControlsFailure,
                NpcCultivationGameTests::methodLimitsAndSavedChannelsAreRespected,
                NpcCultivationGameTests::cultivatorTiersAcquireAndDamageWildXuanjin,
                NpcCultivationGameTests::peacefulBoundXuanjinIsNotHuntedButAggressionIsAnswered);
    }

    @Test
    void aPlayerTalksToAnNpcOrWithTheDebugEditorEditsItsInventory() {
        ServerPlayer player = HOST.player;
        FanrenNpcEntity npc = spawn(ModEntities.FANREN_NPC.get(), 15300.5D);
        // With an empty hand the interaction is a talk: it answers CONSUME and records the
        // player's UUID string in Relationships as an acquaintance. The player's own inventory
        // menu stays open.
        player.m_6915_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertEquals(InteractionResult.CONSUME, npc.m_6096_(player, InteractionHand.MAIN_HAND));
        assertEquals("acquaintance", NpcProfile.cultivationProfile(npc).m_128469_("Relationships")
                .m_128461_(player.m_20148_().toString()), "the NPC now knows the player");
        assertInstanceOf(net.minecraft.world.inventory.InventoryMenu.class, player.f_36096_, "talking opens nothing");

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
        npc.m_6096_(player, InteractionHand.MAIN_HAND);
        // With the debug stat editor in hand, the same call opens a ChestMenu whose slot 0 mirrors
        // the NPC's inventory slot 0.
        ChestMenu editor = assertInstanceOf(ChestMenu.class, player.f_36096_);
        ItemStack first = NpcProfile.inventory(npc).get(0);
        assertTrue(ItemStack.m_150942_(first, editor.m_38853_(0).m_7993_()), "the editor shows the NPC's inventory");
        // A THROW click on slot 0 takes the stack out of the NPC's inventory. The dropped item
        // entities near the player are then discarded and the hand emptied, so later tests find
        // the player as before.
        editor.m_150399_(0, 1, ClickType.THROW, player);
        assertTrue(NpcProfile.inventory(npc).get(0).m_41619_(), "and what the player takes out is gone from it");
        player.m_9236_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(2.0D)).forEach(ItemEntity::m_146870_);
        player.m_6915_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        npc.m_146870_();
    }

    @Test
    void npcsCarryPillsBrewedFromTheFormulasInManyVariants() {
        JindanCultivatorEntity npc = spawn(ModEntities.JINDAN_CULTIVATOR.get(), 15400.5D);
        // Pills are picked out by item class from the inventory the NPC spawned with, and each
        // must carry brewed effects.
        List<ItemStack> pills = NpcProfile.inventory(npc).stream()
                .filter(stack -> stack.m_41720_() instanceof AlchemyPillItem).toList();
        assertFalse(pills.isEmpty());
        pills.forEach(pill -> assertFalse(PillData.effects(pill).isEmpty(), "each a brewed pill"));

        JindanCultivatorEntity loaded = ModEntities.JINDAN_CULTIVATOR.get().m_20615_(HOST.server.m_129783_());
        // Saves and loads in one step into a fresh body. The pills must come back in the same
        // number and order, each matching its original.
        loaded.m_20258_(npc.m_20240_(new CompoundTag()));
        List<ItemStack> kept = NpcProfile.inventory(loaded).stream()
                .filter(stack -> stack.m_41720_() instanceof AlchemyPillItem).toList();
        assertEquals(pills.size(), kept.size());
        for (int i = 0; i < pills.size(); i++) assertTrue(ItemStack.m_150942_(pills.get(i), kept.get(i)));
        npc.m_146870_();

        run(NpcPillStockGameTests::everyNewFormulaHasVariedValidSavedStats,
                NpcPillStockGameTests::npcPillStockSurvivesReloadWithoutRefill,
                NpcPillStockGameTests::existingNpcUpdatePreservesCraftedPillsAndFullInventory);
    }
}
