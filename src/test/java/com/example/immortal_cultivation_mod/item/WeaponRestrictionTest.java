/*
 * Lays restrictions on equipment and checks their effects on damage. The first test opens a
 * restriction table as the host player, moves a sword and spirit stones in through menu slots, and
 * presses restriction buttons that each lay one layer for one stone until 72 layers fill a tier.
 * It then evolves the sword through a tribulation run over server ticks and breaks the table. The
 * fake-player tests add layers directly with addRestrictions and evolve and compare the damage
 * taken through armour or dealt by an arrow. The rest pass equipment game tests to
 * GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem.RestrictionType;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Restrictions laid at the table by the player through its menu, and at work in hits that go
 * through the host's hurt path.
 */
class WeaponRestrictionTest {
    /**
     * Shared by every test here; the fake players are made fresh each time, but the host player
     * and level carry over.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    private static Cow cow(BlockPos pos) {
        Cow cow = EntityType.f_20557_.m_20615_(level());
        cow.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        // A maximum of 1000, filled, keeps the cow alive and makes its damage read as 1000 minus
        // its health.
        cow.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        cow.m_21153_(1000.0F);
        level().m_7967_(cow);
        return cow;
    }

    /** Clicks the button until the table refuses it or it has been clicked that often. */
    private static int click(RestrictionTableMenu menu, ServerPlayer player, RestrictionType type, int times) {
        // Stops at the first refusal, so the count returned is how many layers were actually laid,
        // never more than times.
        int laid = 0;
        while (laid < times && menu.m_6366_(player, type.ordinal())) laid++;
        return laid;
    }

    @Test
    void aPlayerLaysLayersForSpiritStonesAndEvolvesTheWeaponAtSeventyTwo() {
        ServerPlayer player = HOST.player;
        // Clears saved guidance so the weapon_growth objective index starts from its beginning.
        player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        BlockPos pos = new BlockPos(8000, 80, 0);
        level().m_46597_(pos, ModBlocks.RESTRICTION_TABLE.get().m_49966_());
        player.m_6034_(8000.5D, 80.0D, 2.5D);
        player.f_8941_.m_7179_(player, level(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        RestrictionTableMenu menu = (RestrictionTableMenu) player.f_36096_;
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42383_));
        player.m_150109_().m_6836_(1, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        player.m_150109_().m_6836_(2, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 16));
        // The test relies on menu slots 29 and 30 holding inventory slots 0 and 1, which puts the
        // sword and the 64 stones into the table's item and stone slots.
        menu.m_7648_(player, 29);
        menu.m_7648_(player, 30);
        RestrictionTableBlockEntity table = (RestrictionTableBlockEntity) level().m_7702_(pos);
        ItemStack sword = table.m_8020_(RestrictionTableBlockEntity.ITEM_SLOT);
        assertTrue(sword.m_150930_(Items.f_42383_));
        assertEquals(64, table.m_8020_(RestrictionTableBlockEntity.STONE_SLOT).m_41613_());
        int durability = sword.m_41776_();
        double damage = QiInfusedWeapon.baseAttackDamage(sword);

        // The refused protection layer costs nothing: still 64 stones and 0 layers.
        assertFalse(menu.m_6366_(player, RestrictionType.PROTECTION.ordinal()), "a sword takes no protection");
        assertEquals(List.of(64, 0), List.of(table.m_8020_(RestrictionTableBlockEntity.STONE_SLOT).m_41613_(),
                WeaponRestrictionSystem.tierProgress(sword)));
        assertEquals(24, click(menu, player, RestrictionType.SHARPNESS, 24));
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        // After acknowledging step 1, the objective index is already 2, because the sharpness
        // layers laid before it count toward the next step.
        assertEquals(2, player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance").m_128469_("ObjectiveIndex")
                .m_128451_("weapon_growth"), "the layers laid moved the guidance past its reading");
        assertEquals(24, click(menu, player, RestrictionType.STURDY, 24));
        // 24 + 24 layers used 48 of the 64 stones, so only 16 Qi-storage layers can be paid for.
        assertEquals(16, click(menu, player, RestrictionType.QI_STORAGE, 24), "no layer without a stone");
        // Moves the second stack of 16 stones in, the same way as slots 29 and 30.
        menu.m_7648_(player, 31);
        assertEquals(7, click(menu, player, RestrictionType.QI_STORAGE, 7));
        // At 24 + 24 + 23 = 71 layers, evolving does nothing and the tier stays 0.
        menu.m_6366_(player, RestrictionTableMenu.EVOLVE_BUTTON);
        assertEquals(0, WeaponRestrictionSystem.tier(sword), "71 layers are no full tier");
        // Of 5 presses only 1 is laid: the 72nd layer fills the tier.
        assertEquals(1, click(menu, player, RestrictionType.QI_STORAGE, 5), "the tier holds 72 layers");
        // 16 + 16 stones paid for 48 + 16 + 7 + 1 = 72 layers, leaving 8, with Qi storage at 16 +
        // 7 + 1 = 24.
        assertEquals(List.of(8, 72, 24), List.of(table.m_8020_(RestrictionTableBlockEntity.STONE_SLOT).m_41613_(),
                WeaponRestrictionSystem.tierProgress(sword),
                WeaponRestrictionSystem.count(sword, RestrictionType.QI_STORAGE)), "a stone a layer, none for the refused");
        // 24 sturdy layers raise maximum damage by 24%, rounded up: a maximum of 250 would give
        // ceil(310.0) = 310.
        assertEquals((int) Math.ceil(durability * 1.24D), StackData.get(sword, DataComponents.MAX_DAMAGE).intValue(),
                "sturdy layers raise the durability the stack's MAX_DAMAGE gives it");
        // The storage limit is four times the new maximum, raised again by 1.24 for 24 Qi-storage
        // layers.
        assertEquals(sword.m_41776_() * 4.0D * 1.24D, QiInfusedWeapon.storageLimit(sword), 1.0E-9);
        // Before the tribulation merges the layers, sharpness leaves base damage unchanged.
        assertEquals(damage, QiInfusedWeapon.baseAttackDamage(sword), 1.0E-9, "sharpness works once merged");

        // With 72 layers, evolve removes the sword from the table and starts its tribulation, but
        // the tier is still 0 until it ends.
        menu.m_6366_(player, RestrictionTableMenu.EVOLVE_BUTTON);
        assertTrue(table.m_8020_(RestrictionTableBlockEntity.ITEM_SLOT).m_41619_() && WeaponTribulation.active(sword),
                "the full sword leaves the table for its tribulation");
        assertEquals(0, WeaponRestrictionSystem.tier(sword));
        // Runs exactly as many server ticks as the tribulation's duration for this sword's power.
        for (int tick = 0; tick < WeaponTribulation.duration(WeaponTribulation.power(sword)); tick++) {
            HOST.server.m_5705_(() -> true);
        }
        // Afterwards the sword is tier 1, its progress is back to 0, and the 24 sharpness layers
        // count as merged.
        assertEquals(List.of(1, 0, 24), List.of(WeaponRestrictionSystem.tier(sword),
                WeaponRestrictionSystem.tierProgress(sword), WeaponRestrictionSystem.mergedCount(sword, RestrictionType.SHARPNESS)));
        assertEquals(damage * 1.24D, QiInfusedWeapon.baseAttackDamage(sword), 1.0E-9);
        player.m_6915_();
        // A copy goes into the hand so the sword object itself can later go back into the table.
        player.m_21008_(InteractionHand.MAIN_HAND, sword.m_41777_());
        Cow cow = cow(new BlockPos(8000, 80, 4));
        player.m_5706_(cow);
        // The hit is 1 from the player plus the sword's damage raised by 24%.
        assertEquals(1.0F + damage * 1.24F, 1000.0F - cow.m_21223_(), 0.001F, "the player's own damage and the sword's");

        // Removes item entities near the player first, so the drop check only finds what the
        // broken table dropped.
        level().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(1)).forEach(ItemEntity::m_146870_);
        table.m_6836_(RestrictionTableBlockEntity.ITEM_SLOT, sword);
        // Breaks the table block with the player; the drops must include the tier 1 sword it held.
        player.f_8941_.m_9280_(pos);
        List<ItemEntity> drops = level().m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
        assertTrue(drops.stream().anyMatch(drop -> WeaponRestrictionSystem.tier(drop.m_32055_()) == 1),
                "a broken table drops what it held");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void protectionOnWornArmourTakesItsShareOffEveryHitEvenTheOneThatBreaksIt() {
        FakePlayer player = new FakePlayer(level(), new GameProfile(UUID.randomUUID(), "restricted"));
        player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        player.m_21153_(1000.0F);
        ItemStack chest = new ItemStack(Items.f_42469_);
        int[] layers = new int[RestrictionType.values().length];
        layers[RestrictionType.PROTECTION.ordinal()] = 20;
        layers[RestrictionType.PROJECTILE_PROTECTION.ordinal()] = 20;
        assertTrue(WeaponRestrictionSystem.addRestrictions(chest, layers));
        // Slot 9 is an inventory slot, not the chest slot, so the first hit is taken with the
        // armour only carried.
        player.m_150109_().m_6836_(9, chest);
        float[] lost = new float[4];
        float health = 1000.0F;
        for (int hit = 0; hit < 4; hit++) {
            if (hit == 1) {
                player.m_150109_().m_6836_(9, ItemStack.f_41583_);
                // From hit 1 on the armour is worn in the chest slot.
                player.m_8061_(EquipmentSlot.CHEST, chest);
            }
            // Leaves one point of durability, so hit 3 is the one that breaks the armour.
            if (hit == 3) chest.m_41721_(chest.m_41776_() - 1);
            Arrow arrow = new Arrow(level(), player);
            // Zeroed before each hit so none is ignored; each hurt call is asserted to return
            // true.
            player.f_19802_ = 0;
            // Hit 2 is an arrow so projectile protection applies; the other hits use a plain
            // source.
            assertTrue(player.m_6469_(hit == 2 ? player.m_269291_().m_269418_(arrow, player)
                    : player.m_269291_().m_269425_(), 100.0F));
            lost[hit] = health - player.m_21223_();
            health = player.m_21223_();
        }
        assertEquals(100.0F, lost[0], 0.001F, "carried armour gives no defence");
        assertEquals(95.0F, lost[1], 0.001F, "20 protection layers: 5%");
        // 5% from protection plus 10% more from projectile layers against the arrow: 100 minus 15
        // leaves 85.
        assertEquals(85.0F, lost[2], 0.001F, "and 20 projectile layers 10% more against arrows");
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_(), "the last hit broke the armour");
        // The hit that breaks the armour still loses only 95: protection counts for it.
        assertEquals(95.0F, lost[3], 0.001F, "yet its protection counted for that hit");
    }

    @Test
    void anArrowHitsHarderByTheMergedSharpnessOfTheBowItWasShotFrom() {
        FakePlayer archer = new FakePlayer(level(), new GameProfile(UUID.randomUUID(), "archer"));
        ItemStack bow = new ItemStack(Items.f_42411_);
        int[] layers = new int[RestrictionType.values().length];
        layers[RestrictionType.SHARPNESS.ordinal()] = 72;
        // 72 sharpness layers fill one tier, so evolve is expected to succeed directly without a
        // tribulation run.
        assertTrue(WeaponRestrictionSystem.addRestrictions(bow, layers) && WeaponRestrictionSystem.evolve(bow));
        archer.m_21008_(InteractionHand.MAIN_HAND, bow);
        Arrow arrow = new Arrow(level(), archer);
        level().m_7967_(arrow);
        // The hand is changed after the arrow exists, so any bonus must come from the bow it was
        // shot from.
        archer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42416_));

        Cow cow = cow(new BlockPos(8100, 80, 0));
        cow.m_6469_(cow.m_269291_().m_269418_(arrow, archer), 10.0F);
        // 10 damage raised by 72% gives 17.2.
        assertEquals(17.2F, 1000.0F - cow.m_21223_(), 0.001F, "72 merged layers: 72% more, whatever the archer holds now");
    }

    @Test
    void theTableTakesOnlyEquipmentAndWornDefencesMatchTheDamage() {
        run(EquipmentRestrictionGameTests::equipmentEligibilityAndServerValidation,
                EquipmentRestrictionGameTests::defensesOnlyApplyWhenWornAndMatchDamage,
                EquipmentRestrictionGameTests::beastAttackTypesMatchArmorRestrictions,
                helper -> {
                    // Wrapped so the checked ReflectiveOperationException surfaces as a test
                    // failure instead of needing a throws clause.
                    try {
                        EquipmentRestrictionGameTests.armorBreakingBeastHitKeepsItsProtection(helper);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                });
    }

    @Test
    void anArrowKeepsTheSharpnessOfTheBowItWasLaunchedFrom() {
        run(EquipmentRestrictionGameTests::rangedRestrictionsUseLaunchWeaponAfterEvolution);
    }
}
