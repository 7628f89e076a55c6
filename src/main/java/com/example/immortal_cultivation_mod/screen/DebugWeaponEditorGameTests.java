/*
 * Game tests for the debug weapon editor menu, run against a stack placed in the menu's first
 * slot. Each test calls `menu.edit(player, field, index, value)`; the assertions show that field 0
 * adjusts rank, field 1 adjusts restriction layers for the type whose ordinal is `index`, and
 * field 2 sets current durability. Two tests use `EditorPlayer`, which builds a connected
 * `ServerPlayer`. When the test ends, `EditorPlayer` clears out any trials that player owns and
 * any dropped items tied to them. The other tests use a `FakePlayer` and check permissions and how
 * closing returns the weapon.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.item.WeaponTribulationData;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Uses the mod's game-test namespace without a template prefix, so every test here names the
 * shared "fate_test" structure directly.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class DebugWeaponEditorGameTests {
    /**
     * Fixture for tests that need a server player with a working packet listener. Use it in
     * try-with-resources so its trial and item cleanup runs even when an assertion fails.
     */
    private static final class EditorPlayer implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        EditorPlayer(GameTestHelper helper) {
            player = new ServerPlayer(
                    helper.m_177100_().m_7654_(),
                    helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "InstantRankTest"));

            // The embedded channel gives the connection a pipeline without any real socket, and
            // `close()` shuts it down again.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener is only constructed, never stored. Its constructor links it to the
            // player and the connection, which lets code that talks to the player's connection
            // run.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override
                public void m_9829_(Packet<?> packet) {
                    // No client exists in this server test, so outgoing packets are discarded.
                }
            };

            // Relative block (3,2,3) is mapped through the helper, and the player is placed at the
            // centre of that block in x and z.
            BlockPos position = helper.m_177449_(new BlockPos(3, 2, 3));
            player.m_6034_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5);
        }

        @Override
        public void close() {
            // The IDs of trials owned by this player are collected into a list before any are
            // removed. The scan below still needs those IDs after the map entries are gone.
            WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
            List<UUID> owned = data.trials.values().stream()
                    .filter(trial -> trial.owner.equals(player.m_20148_()))
                    .map(trial -> trial.id)
                    .toList();
            owned.forEach(data.trials::remove);
            data.m_77762_();

            // Every level the player's server holds is scanned. Any item entity whose stack
            // carries a token matching one of the removed trials is discarded, so no tribulation
            // item outlives the test.
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity instanceof ItemEntity item) {
                        UUID token = WeaponTribulation.token(item.m_32055_());
                        if (token != null && owned.contains(token)) item.m_146870_();
                    }
                }
            }
            player.m_146870_();
            channel.close();
        }
    }

    /**
     * Covers the normal path: the editor tool is held, the menu is the player's open container,
     * and a weapon sits in slot 0.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void weaponEditorEditsRealSlotAndReturnsOnce(GameTestHelper h) {
        FakePlayer player = new FakePlayer(
                h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WeaponEditor"));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
        DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(7, player.m_150109_());
        player.f_36096_ = menu;
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        menu.m_38853_(0).m_5852_(stack);
        // Slot 0 must refuse a non-weapon item, so edits can only ever apply to weapons.
        h.m_246336_(!menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42329_)),
                "Editor accepts weapons only");
        // The maximum is captured first so later edits can be shown to change only the remaining
        // durability.
        int max = stack.m_41776_();

        // Setting durability to 17 must leave the maximum alone, so maximum minus damage equals
        // 17.
        menu.edit(player, 2, 0, 17);
        h.m_246336_(stack.m_41776_() == max && stack.m_41776_() - stack.m_41773_() == 17,
                "Current durability changes without changing maximum");
        // Ten QI_STORAGE layers are added before the rank rises by one. The check then expects
        // tier 1 with progress still at 10.
        menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), 10);
        menu.edit(player, 0, 0, 1);
        h.m_246336_(WeaponRestrictionSystem.tier(stack) == 1
                        && WeaponRestrictionSystem.tierProgress(stack) == 10,
                "Rank adjustment preserves restriction progress");
        // Removing one layer from the 10 just added must leave a count of 9.
        menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), -1);
        h.m_246336_(WeaponRestrictionSystem.count(
                                stack, WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 9,
                "Quick removal updates layers");
        // An oversized durability input is clamped, so damage becomes 0 and the maximum is
        // unchanged.
        menu.edit(player, 2, 0, Integer.MAX_VALUE);
        h.m_246336_(stack.m_41773_() == 0 && stack.m_41776_() == max,
                "Durability input clamps to maximum");
        // An input of -1 must still leave 1 point of durability rather than breaking the inserted
        // weapon.
        menu.edit(player, 2, 0, -1);
        h.m_246336_(stack.m_41776_() - stack.m_41773_() == 1,
                "Zero input cannot destroy inserted weapon");

        // The menu is closed twice on purpose. The inventory count below must still find exactly
        // one DAO, and slot 0 must be empty, so a second close cannot duplicate the weapon.
        menu.m_6877_(player);
        menu.m_6877_(player);
        int copies = 0;
        for (ItemStack item : player.m_150109_().f_35974_) {
            if (item.m_150930_(ModItems.DAO.get())) copies += item.m_41613_();
        }
        h.m_246336_(copies == 1 && menu.weapon().m_41619_(),
                "Closing returns exactly one original weapon");
        h.m_177412_();
    }

    /**
     * The menu gets a weapon, but the player has no editor tool at first. Later the player holds
     * the tool while a different container is open.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void weaponEditorRejectsMissingToolAndClosedMenu(GameTestHelper h) {
        FakePlayer player = new FakePlayer(
                h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "EditorPermissions"));
        DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(8, player.m_150109_());
        player.f_36096_ = menu;
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        menu.m_38853_(0).m_5852_(stack);

        // With no debug tool in either hand, a rank edit must leave the tier at 0.
        menu.edit(player, 0, 0, 1);
        h.m_246336_(WeaponRestrictionSystem.tier(stack) == 0,
                "Without debug item edits are rejected");

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
        // The player's open container is set back to the field read from `f_36095_`, so this menu
        // is no longer the open one. Even with the tool in hand, the edit must be refused.
        player.f_36096_ = player.f_36095_;
        menu.edit(player, 0, 0, 1);
        h.m_246336_(WeaponRestrictionSystem.tier(stack) == 0,
                "Closed-menu edits are rejected");
        menu.m_6877_(player);
        h.m_177412_();
    }

    /**
     * Works directly on the restriction system without a menu or player.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void mergedRestrictionRemovalUpdatesCombatAndDurability(GameTestHelper h) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        int baseMax = stack.m_41776_();
        // One counter per restriction type, indexed by ordinal. Sharpness 36 plus sturdy 36 makes
        // 72 layers, which `evolve` then processes.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 36;
        layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 36;
        WeaponRestrictionSystem.addRestrictions(stack, layers);
        WeaponRestrictionSystem.evolve(stack);

        // Damage is read after `evolve` so it includes the effects baked in by the restrictions.
        double damage = QiInfusedWeapon.baseAttackDamage(stack);
        WeaponRestrictionSystem.debugAdjustLayers(
                stack, WeaponRestrictionSystem.RestrictionType.SHARPNESS, -36);
        WeaponRestrictionSystem.debugAdjustLayers(
                stack, WeaponRestrictionSystem.RestrictionType.STURDY, -36);

        // After both types drop by 36 to zero, damage must fall below the evolved value and
        // maximum durability must return to the untouched stack's value.
        h.m_246336_(QiInfusedWeapon.baseAttackDamage(stack) < damage
                        && stack.m_41776_() == baseMax,
                "Removing completed restrictions removes their baked damage and durability effects");
        h.m_177412_();
    }

    /**
     * Checks that rank+ on a weapon with a complete 72-layer cycle advances it on the spot inside
     * the editor, keeps its identity data, stops at the top tier and starts no trial.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void completedCycleDebugRankAdvancesImmediatelyAndClampsWithoutTrial(
            GameTestHelper h) {
        try (EditorPlayer fixture = new EditorPlayer(h)) {
            ServerPlayer player = fixture.player;
            ItemStack stack = new ItemStack(ModItems.DAO.get());
            StackData.set(stack, DataComponents.CUSTOM_NAME,
                    Component.m_237113_("Instant rank original"));
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            // Three types at 24 layers each form the 72-layer cycle that `addRestrictions` must
            // report as accepted.
            for (WeaponRestrictionSystem.RestrictionType type : new WeaponRestrictionSystem.RestrictionType[] {
                    WeaponRestrictionSystem.RestrictionType.SHARPNESS,
                    WeaponRestrictionSystem.RestrictionType.STURDY,
                    WeaponRestrictionSystem.RestrictionType.QI_STORAGE}) {
                layers[type.ordinal()] = 24;
            }
            h.m_246336_(WeaponRestrictionSystem.addRestrictions(stack, layers),
                    "Weapon starts with a complete mixed 72-layer cycle");
            // This damage value is checked again after the rank edit to prove durability was kept.
            stack.m_41721_(23);
            player.m_21008_(InteractionHand.MAIN_HAND, stack);

            // The player is given 500 Qi and it is injected into the held weapon, so the stack
            // carries stored Qi that must survive the rank change.
            ModAttachments.CultivationData attachment = ModAttachments.getData(player);
            ModAttachments.setData(player, attachment.withQi(500));
            QiInfusedWeapon.inject(player);
            double qi = QiInfusedWeapon.getQi(stack);
            double damage = QiInfusedWeapon.baseAttackDamage(stack);
            int maxDurability = stack.m_41776_();

            // Putting the tool in the main hand takes the weapon out of the player's hand. The
            // weapon then exists only in the editor slot.
            player.m_21008_(
                    InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
            DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(9, player.m_150109_());
            player.f_36096_ = menu;
            menu.m_38853_(0).m_5852_(stack);

            // The asserted `menu.weapon() == stack` requires the same stack object to stay in the
            // slot rather than a replacement.
            menu.edit(player, 0, 0, 1);
            h.m_246336_(menu.weapon() == stack
                            && WeaponRestrictionSystem.tier(stack) == 1
                            && WeaponRestrictionSystem.tierProgress(stack) == 0
                            && !WeaponTribulation.active(stack),
                    "Debug rank+ advances the original complete-cycle weapon immediately inside the editor");

            // Every type must now show 0 active layers. Its merged count must equal what was
            // added: 24 for sharpness, sturdy and QI_STORAGE, and 0 for the rest.
            for (WeaponRestrictionSystem.RestrictionType type
                    : WeaponRestrictionSystem.RestrictionType.values()) {
                h.m_246336_(WeaponRestrictionSystem.count(stack, type) == 0
                                && WeaponRestrictionSystem.mergedCount(stack, type)
                                == layers[type.ordinal()],
                        "Instant advancement merges the exact existing restriction count: "
                                + type);
            }
            // With 24 sharpness layers merged, base damage must be 1.24 times the pre-rank value,
            // allowing for floating-point error. Maximum durability, damage 23, stored Qi and the
            // custom name must all be unchanged.
            h.m_246336_(Math.abs(QiInfusedWeapon.baseAttackDamage(stack) - damage * 1.24) < 0.00001
                            && stack.m_41776_() == maxDurability
                            && stack.m_41773_() == 23
                            && qi > 0.0
                            && QiInfusedWeapon.getQi(stack) == qi
                            && StackData.get(stack, DataComponents.CUSTOM_NAME)
                            .equals(Component.m_237113_("Instant rank original")),
                    "Instant rank bakes sharpness once and preserves durability, stored Qi and identity data");

            // Nine edits of Integer.MAX_VALUE push the rank to its ceiling. Another full 72-layer
            // QI_STORAGE cycle is then added and rank+ is tried once more.
            for (int i = 0; i < 9; i++) {
                menu.edit(player, 0, 0, Integer.MAX_VALUE);
            }
            menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), 72);
            menu.edit(player, 0, 0, 1);
            // At the ceiling the tier stays 7 and progress stays at 72, while merged QI_STORAGE
            // stays at 24. The new cycle is neither merged nor dropped.
            h.m_246336_(menu.weapon() == stack
                            && WeaponRestrictionSystem.tier(stack) == 7
                            && WeaponRestrictionSystem.tierProgress(stack) == 72
                            && WeaponRestrictionSystem.mergedCount(
                            stack, WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 24,
                    "Debug rank clamps at maximum without remerging or losing the final 72-layer cycle");
            h.m_246336_(WeaponTribulationData.get(fixture.player.f_8924_).trials.values().stream()
                            .noneMatch(trial -> trial.owner.equals(player.m_20148_())),
                    "No debug rank action creates a lightning trial");
            // Any live item entity in the test level that carries the custom name would mean the
            // weapon was dropped or copied.
            for (Entity entity : h.m_177100_().m_8583_()) {
                if (entity instanceof ItemEntity item && item.m_6084_()) {
                    h.m_246336_(!Component.m_237113_("Instant rank original")
                                    .equals(StackData.get(
                                            item.m_32055_(), DataComponents.CUSTOM_NAME)),
                            "Debug rank never drops or duplicates the edited weapon");
                }
            }
            menu.m_6877_(player);
        }
        h.m_177412_();
    }

    /**
     * The weapon is put through a real trial first, then handed to the editor. All three kinds of
     * edit must leave it and its trial untouched.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void instantDebugRankCannotAlterAlreadyTribulatingWeapon(GameTestHelper h) {
        try (EditorPlayer fixture = new EditorPlayer(h)) {
            ServerPlayer player = fixture.player;
            ItemStack stack = new ItemStack(ModItems.DAO.get());
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            // A single type with 72 layers makes the full cycle `WeaponTribulation.start` needs.
            // The editor tool sits in the off hand so the permission check still passes later.
            layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
            WeaponRestrictionSystem.addRestrictions(stack, layers);
            stack.m_41721_(17);
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            player.m_21008_(InteractionHand.OFF_HAND,
                    new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));

            h.m_246336_(WeaponTribulation.start(player, stack),
                    "A normal held weapon starts an actual trial");
            UUID id = WeaponTribulation.token(stack);
            // This copy and the token `id` are the reference points for proving that none of the
            // edits changed the stack or replaced its trial.
            ItemStack original = stack.m_41777_();

            // The main hand is emptied so the trial weapon exists only in the editor slot.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(10, player.m_150109_());
            player.f_36096_ = menu;
            menu.m_38853_(0).m_5852_(stack);
            menu.edit(player, 0, 0, 1);
            menu.edit(player, 1,
                    WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), -1);
            menu.edit(player, 2, 0, Integer.MAX_VALUE);

            // The stack must be the same object and equal to its earlier copy. It must still carry
            // the same token, and the trial must remain registered.
            h.m_246336_(menu.weapon() == stack
                            && ItemStack.m_150942_(original, stack)
                            && id.equals(WeaponTribulation.token(stack))
                            && WeaponTribulationData.get(fixture.player.f_8924_)
                            .trials.containsKey(id),
                    "Instant debug rank and other edits cannot bypass or alter an already active trial");
            menu.m_6877_(player);
        }
        h.m_177412_();
    }
}
