/*
 * Game tests that drive WeaponRestrictionSystem from the outside: they build stacks with chosen
 * restriction layers, wear or carry them on fake players, and check the damage multipliers,
 * durability, evolution and validation results against fixed expected numbers. Each restriction
 * set is an int array indexed by RestrictionType ordinal, built by layers(). Tests that spawn
 * entities discard them in finally blocks so a failed check does not leave them in the test level.
 * Each test marks success only after all of its checks pass.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.CultivationBeastFirePatchEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.EquipmentRestrictionEvents;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.ProjectileWeapons;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem.RestrictionType;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class EquipmentRestrictionGameTests {
    /**
     * Chest armor with 20 layers each of general, projectile and fire protection. The expected
     * multipliers are consistent with additive reductions of 5% for 20 general layers and 10% for
     * 20 matching specialised layers. Melee gets 1 - 0.05 = 0.95. A plain projectile gets 1 - 0.05
     * - 0.10 = 0.85. A fire feather adds fire and gets 0.75. The fire patch and the owl's own
     * indirect source are expected to match only fire protection, giving 0.85.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void beastAttackTypesMatchArmorRestrictions(GameTestHelper helper) {
        FakePlayer player = player(helper);
        CultivationBestiaryBeastEntity beast = ModEntities.EMBER_FEATHER_FIRE_OWL
                .get().m_20615_(helper.m_177100_());
        CultivationBeastProjectileEntity projectile = ModEntities.CULTIVATION_BEAST_PROJECTILE
                .get().m_20615_(helper.m_177100_());
        CultivationBeastFirePatchEntity patch = ModEntities.CULTIVATION_BEAST_FIRE_PATCH
                .get().m_20615_(helper.m_177100_());
        try {
            ItemStack chest = new ItemStack(Items.f_42469_);
            int[] layers = layers(RestrictionType.PROTECTION, 20);
            layers[RestrictionType.PROJECTILE_PROTECTION.ordinal()] = 20;
            layers[RestrictionType.FIRE_PROTECTION.ordinal()] = 20;
            helper.m_246336_(WeaponRestrictionSystem.addRestrictions(chest, layers),
                    "Armor accepts matching defensive restrictions");
            player.m_8061_(EquipmentSlot.CHEST, chest);

            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269333_(beast)) - 0.95F) < 0.001F,
                    "Ordinary beast melee receives general protection only");
            for (CultivationBeastProjectileEntity.Kind kind
                    : CultivationBeastProjectileEntity.Kind.values()) {
                // Each projectile kind is reconfigured on the same entity, with the beast as
                // owner, before its damage source is built.
                projectile.configure(beast, kind, 100.0F);
                float expected = kind == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER
                        ? 0.75F
                        : 0.85F;
                helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                        player.m_269291_().m_269104_(projectile, beast)) - expected) < 0.001F,
                        "Beast projectile receives general/projectile and matching fire defense: " + kind);
            }
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269104_(patch, beast)) - 0.85F) < 0.001F,
                    "Beast fire patches receive fire protection");
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269104_(beast, beast)) - 0.85F) < 0.001F,
                    "Fire owl magic receives fire protection");
        } finally {
            player.m_146870_();
            beast.m_146870_();
            projectile.m_146870_();
            patch.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Runs the same lethal-to-armor hit twice, first on unrestricted armor (index 0) and then on
     * armor with 40 general layers (index 1). Comparing the two health losses proves the
     * protection of a piece still applies to the hit that breaks it. 40 layers means 10%, so the
     * second loss must be 0.90 of the first.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void armorBreakingBeastHitKeepsItsProtection(GameTestHelper helper)
            throws ReflectiveOperationException {
        CultivationBestiaryBeastEntity beast = ModEntities.EMBER_FEATHER_FIRE_OWL
                .get().m_20615_(helper.m_177100_());
        float[] lifeLost = new float[2];
        for (int index = 0; index < 2; index++) {
            // A fresh fake player is made per run so that damage and armor state from the first
            // run cannot affect the second.
            FakePlayer player = new FakePlayer(helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "armor-hit-test")) {
                @Override
                public boolean m_6673_(DamageSource source) {
                    return false;
                }
            };
            try {
                // Reflection zeroes the field named spawnInvulnerableTime, because without it the
                // new player could ignore the hit and the "hit applies" check would fail.
                Field spawnImmunity = ServerPlayer.class
                        .getDeclaredField("spawnInvulnerableTime");
                spawnImmunity.setAccessible(true);
                spawnImmunity.setInt(player, 0);
                player.m_143403_(GameType.SURVIVAL);
                // Max health and current health of 1000 keep a 100-point hit from killing the
                // player. The loss is then simply 1000 minus the remaining health.
                player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
                player.m_21153_(1000.0F);
                ItemStack chest = new ItemStack(Items.f_42469_);
                if (index == 1) {
                    helper.m_246336_(WeaponRestrictionSystem.addRestrictions(chest,
                            layers(RestrictionType.PROTECTION, 40)), "Test armor restricted");
                }
                // Setting damage to one below max durability leaves a single point, so this hit is
                // sure to break the chest piece.
                chest.m_41721_(chest.m_41776_() - 1);
                player.m_8061_(EquipmentSlot.CHEST, chest);

                helper.m_246336_(player.m_6469_(player.m_269291_().m_269333_(beast), 100.0F),
                        "Real beast-source hit applies");
                helper.m_246336_(player.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                        "Hit breaks worn armor before health damage");
                lifeLost[index] = 1000.0F - player.m_21223_();
            } finally {
                player.m_146870_();
            }
        }
        beast.m_146870_();

        // The first loss must be positive, otherwise 0 * 0.90 would match 0 and the check would
        // pass without any damage being dealt.
        helper.m_246336_(lifeLost[0] > 0.0F && Math.abs(lifeLost[1] - lifeLost[0] * 0.90F) < 0.01F,
                "Broken armor still reduces its breaking hit by the advertised ten percent");
        helper.m_177412_();
    }

    /**
     * Returns an all-zero layer array with only the given type set. Callers write further entries
     * by ordinal to mix types.
     */
    private static int[] layers(RestrictionType type, int amount) {
        int[] result = new int[RestrictionType.values().length];
        result[type.ordinal()] = amount;
        return result;
    }

    private static FakePlayer player(GameTestHelper helper) {
        return new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "restriction-test"));
    }

    /**
     * Checks which items slot 0 of the restriction table accepts, and that each accepted item
     * offers at most seven restriction types. Then it checks that invalid additions are rejected
     * without touching the stack.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void equipmentEligibilityAndServerValidation(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            RestrictionTableMenu menu = new RestrictionTableMenu(0, player.m_150109_());
            for (Item item : new Item[]{Items.f_42472_, Items.f_42469_,
                    Items.f_42462_, Items.f_42483_, Items.f_42411_, Items.f_42717_,
                    Items.f_42713_, Items.f_42383_, Items.f_42386_,
                    ModItems.DOUPENG.get(), ModItems.SEVEN_STAR_SWORD.get()}) {
                ItemStack stack = new ItemStack(item);
                helper.m_246336_(menu.m_38853_(0).m_5857_(stack), "Table accepts " + item);
                helper.m_246336_(WeaponRestrictionSystem.availableTypes(stack).size()
                        <= 7,
                        "Visible choices fit the table");
            }
            helper.m_246336_(!menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42410_)),
                    "Food rejected");

            ItemStack armor = new ItemStack(Items.f_42469_);
            helper.m_246336_(!WeaponRestrictionSystem.addRestrictions(armor,
                    layers(RestrictionType.SHARPNESS, 1)), "Armor rejects attack restriction");
            helper.m_246336_(!WeaponRestrictionSystem.addRestrictions(
                    new ItemStack(Items.f_42383_), layers(RestrictionType.PROTECTION, 1)),
                    "Weapon rejects defense restriction");
            // Two entries of Integer.MAX_VALUE would wrap to a negative total if summed as int.
            // The capacity check must still reject them.
            int[] overflow = layers(RestrictionType.STURDY, Integer.MAX_VALUE);
            overflow[RestrictionType.PROTECTION.ordinal()] = Integer.MAX_VALUE;
            helper.m_246336_(!WeaponRestrictionSystem.validAdditions(armor, overflow),
                    "Overflow cannot bypass capacity");
            helper.m_246336_(!WeaponRestrictionSystem.validAdditions(armor,
                    layers(RestrictionType.STURDY, -1)), "Negative layers rejected");
            // The same armor stack was passed to the rejected calls above, so zero tier progress
            // and no restrictions show that none of them wrote to it.
            helper.m_246336_(WeaponRestrictionSystem.tierProgress(armor) == 0
                    && !WeaponRestrictionSystem.hasRestrictions(armor),
                    "Rejected selections leave item untouched");
        } finally {
            player.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Uses 36 sturdy plus 36 protection layers to reach the 72 needed for evolution. Sturdy layers
     * are expected to raise max durability by 1% each over the unrestricted base, rounded up. With
     * a base of 100, that gives 136 after the first addition and 146 after 10 more layers. A
     * recompounded value such as ceil(136 * 1.10) = 150 would fail, as would any repair of the 17
     * damage points.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void armorEvolutionKeepsDurabilityAndProtection(GameTestHelper helper) {
        ItemStack armor = new ItemStack(Items.f_42469_);
        int base = armor.m_41776_();
        armor.m_41721_(17);
        int[] totals = layers(RestrictionType.STURDY, 36);
        totals[RestrictionType.PROTECTION.ordinal()] = 36;
        helper.m_246336_(WeaponRestrictionSystem.addRestrictions(armor, totals),
                "Armor accepts mixed defensive layers");
        helper.m_246336_(armor.m_41776_() == (int) Math.ceil(base * 1.36),
                "Durability increases");
        // After evolution the merged protection must still count 36 while tier progress resets to
        // 0, so the next tier starts empty.
        helper.m_246336_(WeaponRestrictionSystem.evolve(armor), "Armor evolves at 72 layers");
        helper.m_246336_(WeaponRestrictionSystem.effectiveCount(armor,
                RestrictionType.PROTECTION) == 36
                && WeaponRestrictionSystem.tierProgress(armor) == 0,
                "Merged protection persists");
        helper.m_246336_(WeaponRestrictionSystem.addRestrictions(armor,
                layers(RestrictionType.STURDY, 10)), "Next tier accepts layers");
        helper.m_246336_(armor.m_41776_() == (int) Math.ceil(base * 1.46)
                && armor.m_41773_() == 17,
                "Durability uses original base without repairing or compounding");
        helper.m_177412_();
    }

    /**
     * Compares multipliers for the same 40-layer chest piece when it is carried, worn and removed.
     * It then adds a cloak curio with 40 fire layers, first in a cosmetic slot and then equipped.
     * The 0.70 fire result is 1 - 0.10 (general) - 0.20 (matching fire). Fall damage only gets the
     * general 10%.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void defensesOnlyApplyWhenWornAndMatchDamage(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            ItemStack chest = new ItemStack(Items.f_42469_);
            WeaponRestrictionSystem.addRestrictions(chest,
                    layers(RestrictionType.PROTECTION, 40));
            player.m_150109_().m_6836_(9, chest);
            helper.m_246336_(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269425_()) == 1.0F,
                    "Carried armor gives no defense");
            // The inventory slot is emptied before equipping, so the same stack is not counted in
            // two places.
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.CHEST, chest);
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269425_()) - 0.90F) < 0.001F,
                    "Worn protection reduces damage");

            ItemStack cloak = new ItemStack(ModItems.DOUPENG.get());
            WeaponRestrictionSystem.addRestrictions(cloak,
                    layers(RestrictionType.FIRE_PROTECTION, 40));
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
            // A copy goes into the cosmetic slot so that the later equipped stack is a separate
            // object.
            curios.getStacksHandler("cloak").orElseThrow().getCosmeticStacks()
                    .setStackInSlot(0, cloak.m_41777_());
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269387_()) - 0.90F) < 0.001F,
                    "Cosmetic armor gives no defense");
            curios.setEquippedCurio("cloak", 0, cloak);
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269387_()) - 0.70F) < 0.001F,
                    "Worn cloak stacks matching fire defense");
            helper.m_246336_(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_268989_()) - 0.90F) < 0.001F,
                    "Fire defense does not reduce falls");
            helper.m_246336_(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269341_()) == 1.0F,
                    "Void damage bypasses defenses");
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            curios.setEquippedCurio("cloak", 0, ItemStack.f_41583_);
            helper.m_246336_(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.m_269291_().m_269387_()) == 1.0F,
                    "Unequipping removes defense immediately");
        } finally {
            player.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Evolves a bow with 72 sharpness layers and fires an arrow from a copy of it. It then puts a
     * different item in the main hand before the damage event runs. The expected 172 from 100
     * shows the bonus (72%) is read from the weapon recorded on the arrow, not from whatever the
     * shooter holds now.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void rangedRestrictionsUseLaunchWeaponAfterEvolution(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            ItemStack bow = new ItemStack(Items.f_42411_);
            WeaponRestrictionSystem.addRestrictions(bow,
                    layers(RestrictionType.SHARPNESS, 72));
            helper.m_246336_(WeaponRestrictionSystem.evolve(bow), "Bow evolves");
            Arrow arrow = ProjectileWeapons.arrow(helper.m_177100_(), player,
                    new ItemStack(Items.f_42412_), bow.m_41777_());
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42410_));

            var source = player.m_269291_().m_269418_(arrow, player);
            var event = new LivingIncomingDamageEvent(player,
                    new DamageContainer(source, 100.0F));
            EquipmentRestrictionEvents.onProjectileDamage(event);
            helper.m_246336_(Math.abs(event.getAmount() - 172.0F) < 0.01F,
                    "Merged sharpness stays on arrow after switching weapons");
            arrow.m_146870_();
        } finally {
            player.m_146870_();
        }
        helper.m_177412_();
    }
}
