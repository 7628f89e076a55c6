/*
 * Tests the Xuanjin bond through the host's player. bound(x) moves the player, deletes the
 * ImmortalCultivationXuanjin data and uses a blank XUANJIN_SEAL to bind a lantern. It then writes
 * seal, trust, freedom and energy straight into the state tag. The tests read costs back from that
 * same tag after each XuanjinCompanion.execute call, which returns 1 when an order is carried out
 * and 0 when it is refused. Time moves by running the server loop, and each test then hands the
 * detailed rules to XuanjinGameTests through GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.companion;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The Xuanjin beast: the host's player binds its lantern by using it and gives it orders, takes its
 * form, and the beast's tick carries its bonuses, aura and vortex; the first commit's game tests
 * check the bond's rules, the book and the arts in detail.
 */
class XuanjinTest {
    /**
     * This host is shared by every test, so each test binds again with bound at its own x (-9100,
     * -9200, -9300).
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    /** The host's player at x, bound by using a lantern, at seal 6 with full trust and energy. */
    private static CompoundTag bound(double x) {
        ServerPlayer player = HOST.player;
        player.m_6034_(x, 80.0D, 0.5D);
        // Removing the old bond data makes the lantern blank again, which the assertion below
        // needs for the binding to happen.
        player.getPersistentData().m_128473_("ImmortalCultivationXuanjin");
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(250));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.XUANJIN_SEAL.get()));
        player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        CompoundTag s = XuanjinCompanion.state(player);
        assertTrue(s.m_128441_("Bond"), "using a blank lantern binds it");
        // These values are written after binding, so every order starts with 10000 energy and
        // enough trust for each art tried here.
        s.m_128405_("Seal", 6);
        s.m_128405_("Trust", 100);
        s.m_128405_("Freedom", 0);
        s.m_128405_("Energy", 10000);
        return s;
    }

    private static Cow cow(double x, double z, boolean hunting) {
        Cow cow = EntityType.f_20557_.m_20615_(HOST.player.m_284548_());
        cow.m_6034_(x, 80.0D, z);
        cow.m_21557_(true);
        // A hunting cow targets the host player and so counts as a foe for the tails and the
        // vortex.
        if (hunting) cow.m_6710_(HOST.player);
        HOST.player.m_284548_().m_7967_(cow);
        return cow;
    }

    @Test
    void theBoundBeastPaysForEachArtKeepsItsCooldownAndRefusesOrdersAboveItsTrust() {
        ServerPlayer player = HOST.player;
        CompoundTag s = bound(-9100.5D);
        assertEquals(1, XuanjinCompanion.execute(player, "manifest"));
        // The manifested beast is found as the first XuanjinZhengEntity within 2 blocks of the
        // player's box.
        XuanjinZhengEntity beast = player.m_284548_().m_45976_(XuanjinZhengEntity.class,
                player.m_20191_().m_82400_(2)).get(0);
        beast.m_21557_(true);
        Cow first = cow(-9097.5D, 0.5D, true), second = cow(-9098.5D, 3.5D, true);
        // The tails cost 1500 (10000 to 8500) and kill both cows. Repeating the order at once is
        // refused while it cools down.
        assertEquals(1, XuanjinCompanion.execute(player, "tails"));
        assertEquals(8500, s.m_128451_("Energy"), "the tails cost 1500");
        assertTrue(first.m_21224_() && second.m_21224_(), "five strikes over the two cows");
        assertEquals(0, XuanjinCompanion.execute(player, "tails"), "cooling down");

        // The vortex costs 2500 (8500 to 6000).
        assertEquals(1, XuanjinCompanion.execute(player, "vortex"));
        assertEquals(6000, s.m_128451_("Energy"), "the vortex costs 2500");
        Cow thrower = cow(-9096.5D, 0.5D, true);
        // A 10-point hit from a snowball thrown by a cow has 8.0 of it stored in Absorbed.
        player.m_6469_(player.m_284548_().m_269111_().m_269390_(new Snowball(player.m_284548_(), thrower), thrower), 10.0F);
        assertEquals(8.0F, s.m_128457_("Absorbed"), 1.0E-4F, "a thrown hit is eight tenths absorbed");
        // Return is refused while the vortex runs. After 101 ticks it is accepted, sends the
        // stored charge to the thrower and resets Absorbed to 0.
        assertEquals(0, XuanjinCompanion.execute(player, "return"), "not before the vortex ends");
        tick(101);
        assertEquals(1, XuanjinCompanion.execute(player, "return"));
        assertTrue(thrower.m_21223_() < thrower.m_21233_() && s.m_128457_("Absorbed") == 0, "the charge goes back");

        beast.m_21153_(10.0F);
        s.m_128379_("LooseEnergy", true);
        // The energy is read here instead of assumed, because the 101 ticks above may have changed
        // it.
        int energy = s.m_128451_("Energy");
        // Devour, allowed by the LooseEnergy flag, raises the beast above 10 health and adds
        // exactly 1000 energy.
        assertEquals(1, XuanjinCompanion.execute(player, "devour"));
        assertTrue(beast.m_21223_() > 10.0F && s.m_128451_("Energy") == energy + 1000, "devour heals and feeds");
        assertEquals(0, XuanjinCompanion.execute(player, "dash"), "only a possessing player dashes");

        // Trust drops to 60 and the vortex cooldown key is removed, so trust alone is left to
        // refuse the order; the refusal leaves energy untouched.
        s.m_128405_("Trust", 60);
        s.m_128473_("Cooldown.vortex");
        assertEquals(0, XuanjinCompanion.execute(player, "vortex"), "trust 70 is needed");
        assertEquals(energy + 1000, s.m_128451_("Energy"), "a refused order costs nothing");
        // Recall removes the beast from the world.
        assertEquals(1, XuanjinCompanion.execute(player, "recall"));
        assertTrue(beast.m_213877_());
        // Nineteen XuanjinGameTests on the bond, the GUI, the lantern, energy and arts run
        // afterwards.
        run(XuanjinGameTests::realmGatesAndCostsAreServerAuthoritative, XuanjinGameTests::allSealsRequireTrustAndFullEnergy,
                XuanjinGameTests::copiedAndForeignLanternsCannotCreateAnotherBond, XuanjinGameTests::feedingCannotBeSpammedOrResetCooldown,
                XuanjinGameTests::replacementLanternRecoversStateWithoutDuplicatingIt, XuanjinGameTests::finalReleaseRequiresExplicitLiveConfirmation,
                XuanjinGameTests::permanentReleaseConsumesVesselAndCannotBeRebound, XuanjinGameTests::guiRejectsForgedStaleAndRepeatedActions,
                XuanjinGameTests::guiLosingLanternRevokesControl, XuanjinGameTests::guiCancelDisarmsPermanentRelease,
                XuanjinGameTests::guiSnapshotIsDetachedFromBondState, XuanjinGameTests::lanternRemembersViewAndSelectionWithoutCasting,
                XuanjinGameTests::leftClickUsesSavedSpellAndRealCooldown, XuanjinGameTests::leftClickRequiresOwnHeldLantern,
                XuanjinGameTests::energyRegeneratesOncePerSecondAndCaps, XuanjinGameTests::missingOrFreedLanternDoesNotRegenerate,
                XuanjinGameTests::roarAffectsOnlyTheForwardExpandingCone, XuanjinGameTests::extendedClawHitsWithinRangeAndRejectsBeyondIt,
                XuanjinGameTests::spiritClawBonusesApplyOnceToRealShields);
    }

    @Test
    void aPossessingPlayerTakesTheFormForItsTimeAndItsTailsStrikeEveryTarget() {
        ServerPlayer player = HOST.player;
        CompoundTag s = bound(-9200.5D);
        // Game time is read before possessing, so the end time can be checked as exactly now plus
        // 6000 ticks, which is five minutes at 20 ticks a second.
        long now = player.m_9236_().m_46467_();
        assertEquals(1, XuanjinCompanion.execute(player, "possess"));
        assertTrue(XuanjinCompanion.possessing(player));
        assertEquals(9000, s.m_128451_("Energy"), "possession costs 1000");
        assertEquals(now + 6000L, s.m_128454_("PossessUntil"), "for five minutes");
        ResourceLocation form = new ResourceLocation("immortal_cultivation_mod", "xuanjin_possession");
        // The form's armour is an attribute modifier identified by xuanjin_possession.
        assertTrue(AttributeBridge.hasModifier(player.m_21051_(Attributes.f_22284_), form), "the beast's armour");

        // The cows stand 2 blocks east and 2 blocks west. Both die from one tails order while
        // possessing.
        Cow first = cow(-9198.5D, 0.5D, true), second = cow(-9202.5D, 0.5D, true);
        assertEquals(1, XuanjinCompanion.execute(player, "tails"));
        assertTrue(first.m_21224_() && second.m_21224_(), "no possession lock between the tails' strikes");
        // Costs so far: possession 1000 (10000 to 9000), tails 1500 (to 7500), and dash 200 (to
        // 7300).
        assertEquals(1, XuanjinCompanion.execute(player, "dash"));
        assertEquals(7300, s.m_128451_("Energy"), "the dash costs 200");

        // The end time is moved to one tick ahead, so after 2 ticks possession has ended and its
        // armour modifier is removed. Possessing again is refused while its cooldown runs.
        s.m_128356_("PossessUntil", player.m_9236_().m_46467_() + 1L);
        tick(2);
        assertFalse(XuanjinCompanion.possessing(player));
        assertFalse(AttributeBridge.hasModifier(player.m_21051_(Attributes.f_22284_), form), "the form is gone");
        assertEquals(0, XuanjinCompanion.execute(player, "possess"), "possession keeps its cooldown");
    }

    @Test
    void theBeastsTickKeepsItsFullBonusesAndDreadAuraAndItsHideResistsFire() {
        // This beast is spawned on its own without a bond, with a non-hunting cow 4 blocks east,
        // and the level runs for 10 ticks.
        ServerLevel level = HOST.player.m_284548_();
        XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(level);
        beast.m_6034_(-9300.5D, 80.0D, 0.5D);
        beast.m_21557_(true);
        level.m_7967_(beast);
        Cow cow = cow(-9296.5D, 0.5D, false);
        tick(10);
        ResourceLocation full = new ResourceLocation("immortal_cultivation_mod", "xuanjin_full");
        // The beast's full store shows as Full in its state and as a xuanjin_full speed modifier.
        assertTrue(beast.companionState().m_128471_("Full")
                && AttributeBridge.hasModifier(beast.m_21051_(Attributes.f_22279_), full), "a full store lends speed");
        assertEquals(.5F, cow.getPersistentData().m_128457_("XuanjinDread"), 1.0E-6F, "dread on a realm 1 cow");
        // ShieldProbe is registered on the main bus to record the amount of the next hit on the
        // probed entity.
        XuanjinGameTests.ShieldProbe probe = new XuanjinGameTests.ShieldProbe(HOST.player);
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            // The cow's 10-point hit reaches the player as 5 under dread.
            HOST.player.m_6469_(level.m_269111_().m_269333_(cow), 10.0F);
            assertEquals(5.0F, probe.amount, 1.0E-4F, "dread halves the cow's hits");
            probe = new XuanjinGameTests.ShieldProbe(beast);
            MinecraftForge.EVENT_BUS.register(probe);
            // 100 fire damage on the beast comes to 100 × 0.8 = 80 for its hide, and a fifth off
            // while full gives 64.
            beast.m_6469_(level.m_269111_().m_269387_(), 100.0F);
            assertEquals(64.0F, probe.amount, 1.0E-4F, "fire at .8, and a fifth off while full");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
        }
        // The cow is moved 100 blocks from the beast. Each of the 20 server ticks is followed by
        // posting the cow's EntityTickEvent.Post by hand, after which the dread tag must be gone.
        cow.m_6034_(-9200.5D, 80.0D, 0.5D);
        for (int tick = 0; tick < 20; tick++) {
            tick(1);
            MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(cow));
        }
        assertFalse(cow.getPersistentData().m_128441_("XuanjinDread"), "the dread wears off out of reach");
        beast.m_146870_();
        cow.m_146870_();
        // Ten XuanjinGameTests on the beast's automatic behaviour, bounds, vortex and roar run
        // after the beast and cow are removed.
        run(XuanjinGameTests::basicAttackIsNotOverwrittenByAutomaticAbilities, XuanjinGameTests::automaticClawUsesExtendedRange,
                XuanjinGameTests::releasedHunterKeepsPursuingOutsideDetectionRadius, XuanjinGameTests::freeBeastTargetsPassiveCreaturesAndFormerOwner,
                XuanjinGameTests::largerSealFormsKeepMatchingCollisionBounds, XuanjinGameTests::fullEnergyHysteresisAndAuraTiers,
                XuanjinGameTests::vortexDoesNotAbsorbMeleeOrAllHighRealmDamage, XuanjinGameTests::nullShieldSourcesAndClawContextStayCompatible,
                XuanjinGameTests::spellElementIsCapturedWithoutLeakingIntoLaterMelee, XuanjinGameTests::roarConeFollowsVerticalAim);
    }
}
