/*
 * Game tests covering the weapon shard cycle: weapons are built up to a rank, split into shards,
 * then reforged directly, through forging molds, or in a ding block entity. Two helpers are shared
 * by the tests: weapon builds a ranked dao and batch appends the two 64-stack spirit stone
 * payments that reforging needs. Other tests break weapons through durability loss on a mob or a
 * player, or through qi overflow, and then count the populated shard item entities dropped nearby.
 * Tests that spawn entities or players discard them and close their channels before the final
 * completion call.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.forgecompat.TestConnections;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponShardGameTests {
    /**
     * Builds a dao of the given rank by running one round per rank of 36 SHARPNESS plus 36 STURDY
     * layers followed by evolve, so rank 2 runs the round twice and adds 144 layers in all. Rank 0
     * returns a plain dao with no restrictions. If any add or evolve fails, the method throws an
     * AssertionError, so no test runs on a half-built weapon.
     */
    private static ItemStack weapon(int rank) {
        ItemStack weapon = new ItemStack(ModItems.DAO.get());
        for (int i = 0; i < rank; i++) {
            // A fresh array is built each round and indexed by restriction ordinal; any type left
            // at zero adds nothing.
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 36;
            layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 36;
            if (!WeaponRestrictionSystem.addRestrictions(weapon, layers)
                    || !WeaponRestrictionSystem.evolve(weapon))
                throw new AssertionError("Cannot prepare restriction tier");
        }
        return weapon;
    }

    /**
     * Copies the shards so the caller's list is untouched, then appends two spirit stone stacks of
     * 64, giving 128 stones in all; one test lowers a stack to 63 to show that 127 stones are not
     * enough.
     */
    private static List<ItemStack> batch(List<ItemStack> shards) {
        ArrayList<ItemStack> inputs = new ArrayList<>(shards);
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        return inputs;
    }

    // A spirit weapon yields one shard holding at most 72 completed layers.
    @GameTest(m_177046_ = "fate_test")
    public static void spiritWeaponShardDropsExcessLayers(GameTestHelper h) {
        // Trace: weapon(1) already has 72 completed layers, and then 40 STURDY and 32 SHARPNESS
        // are added as 72 unfinished layers on top. The single shard must still hold only 72
        // layers, so the extra ones are dropped. Max durability is read before the extra layers go
        // on, so the later check can tell that their durability bonus did not survive the reforge.
        ItemStack original = weapon(1);
        int max = original.m_41776_();
        int[] extra = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        extra[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 40;
        extra[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 32;
        WeaponRestrictionSystem.addRestrictions(original, extra);
        List<ItemStack> shards = WeaponShardSystem.split(original, GameApi.registryAccess(h.m_177100_()));
        h.m_246336_(shards.size() == 1, "Spirit weapon yields exactly one shard");
        int count = 0;
        // Sums the layer count of every restriction type from the shard's layers tag, so layers of
        // any type count toward the 72.
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values())
            count += WeaponShardSystem.data(shards.get(0)).m_128469_("layers").m_128451_(type.id());
        h.m_246336_(count == 72, "Spirit weapon shard retains at most 72 completed layers");
        ItemStack restored = WeaponShardSystem.reforge(batch(shards),
                GameApi.registryAccess(h.m_177100_()));
        h.m_246336_(WeaponRestrictionSystem.tierProgress(restored) == 0
                        && WeaponRestrictionSystem.count(restored,
                        WeaponRestrictionSystem.RestrictionType.STURDY) == 0
                        && restored.m_41776_() == max,
                "Unfinished layers and their durability bonus are permanently lost");
        // A tierProgress of 72 on the original after the split shows that split worked from a
        // snapshot and left the unfinished layers on the source stack.
        h.m_246336_(WeaponRestrictionSystem.tierProgress(original) == 72,
                "Splitting does not mutate original stack snapshot");
        h.m_177412_();
    }

    // Blank shards carry nothing; each weapon rank yields one 72-layer shard.
    @GameTest(m_177046_ = "fate_test")
    public static void blankAndMortalWeaponsHaveNoShardStats(GameTestHelper h) {
        // A shard made directly from the item has empty data and no restrictions, and it is not
        // populated. The drop searches below use the same populated test to pick real shards out
        // of nearby item entities.
        ItemStack blank = new ItemStack(ModItems.WEAPON_SHARD.get());
        h.m_246336_(WeaponShardSystem.data(blank).m_128456_()
                        && !WeaponRestrictionSystem.hasRestrictions(blank)
                        && !WeaponShardSystem.populated(blank),
                "Default shard has no weapon stats");
        // weapon(0) has no completed rank, so split returns an empty list rather than a shard.
        h.m_246336_(WeaponShardSystem.split(weapon(0),
                GameApi.registryAccess(h.m_177100_())).isEmpty(), "Mortal weapons do not create shards");
        // Ranks 1 to 7 are each split afresh. Rank n must give n shards, each with a
        // layer_capacity of 72, and their layers summed over all shards must equal n times 72, for
        // example 504 for rank 7.
        for (int tier = 1; tier <= 7; tier++) {
            List<ItemStack> shards = WeaponShardSystem.split(weapon(tier),
                    GameApi.registryAccess(h.m_177100_()));
            h.m_246336_(shards.size() == tier, "Shard count equals weapon rank");
            int total = 0;
            for (ItemStack shard : shards) {
                CompoundTag d = WeaponShardSystem.data(shard);
                h.m_246336_(d.m_128451_("layer_capacity") == 72,
                        "Each shard stores one 72-layer restriction set");
                for (WeaponRestrictionSystem.RestrictionType type :
                        WeaponRestrictionSystem.RestrictionType.values())
                    total += d.m_128469_("layers").m_128451_(type.id());
            }
            h.m_246336_(total == tier * 72,
                    "Completed restriction layers are neither lost nor duplicated");
        }
        h.m_177412_();
    }

    // Reforging restores the original name and completed layers; unfinished layers
    // are lost, and repeated or foreign pieces are rejected.
    @GameTest(m_177046_ = "fate_test")
    public static void completeSetsRestoreOriginalComponentsAndRejectMixedPieces(
            GameTestHelper h) {
        // Rank 2 gives two shards. The custom name and a damage value of 99 let the test check
        // that the reforged weapon keeps its name and comes back repaired. The 5 QI_STORAGE layers
        // are unfinished progress that must not come back.
        ItemStack original = weapon(2);
        StackData.set(original, DataComponents.CUSTOM_NAME,
                Component.m_237113_("Lost Star Dao"));
        original.m_41721_(99);
        int[] partial = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        partial[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 5;
        WeaponRestrictionSystem.addRestrictions(original, partial);
        List<ItemStack> shards = WeaponShardSystem.split(original,
                GameApi.registryAccess(h.m_177100_()));
        // Shard 0 is written to a tag and parsed back before reforging, so the set must still
        // match after one piece goes through a save and load round trip.
        CompoundTag encoded = shards.get(0).m_41739_(new CompoundTag());
        shards.set(0, PersistenceCompat.parse(encoded).orElseThrow());
        List<ItemStack> inputs = batch(shards);
        ItemStack restored = WeaponShardSystem.reforge(inputs,
                GameApi.registryAccess(h.m_177100_()));
        // The expected stack is a copy of the original, cut down to the layers kept in its merged
        // restriction tag and set to damage 0 to match a full repair. The whole-stack comparison
        // then covers name, attributes, durability and restrictions at once.
        ItemStack expected = original.m_41777_();
        WeaponRestrictionSystem.retainShardLayers(expected,
                StackData.getOrDefault(expected, DataComponents.CUSTOM_DATA,
                                CustomData.EMPTY).copyTag()
                        .m_128469_("immortal_cultivation_mod.weapon_restrictions")
                        .m_128469_("merged"));
        expected.m_41721_(0);
        h.m_246336_(WeaponRestrictionSystem.count(restored,
                        WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 0
                        && WeaponRestrictionSystem.tierProgress(restored) == 0,
                "Excess unfinished restrictions must be lost on reforge");
        h.m_246336_(ItemStack.m_150942_(expected, restored),
                "Reforge repairs and preserves name, attributes, durability, completed restrictions; unfinished layers are lost");
        // A shard paired with its own copy gives two pieces with the same index, and that cannot
        // form the set even with full payment.
        h.m_246336_(!WeaponShardSystem.canReforge(batch(List.of(
                shards.get(0), shards.get(0).m_41777_()))), "Repeated fragment cannot complete a set");
        // Splitting the same original again gives a second set with identical stats. Pairing its
        // second piece with the first set's first piece is still rejected, so pieces are told
        // apart by more than their stats.
        List<ItemStack> other = WeaponShardSystem.split(original,
                GameApi.registryAccess(h.m_177100_()));
        h.m_246336_(!WeaponShardSystem.canReforge(batch(List.of(
                shards.get(0), other.get(1)))), "Separate weapons with identical stats cannot be mixed");
        // The last entry of inputs is the second spirit stone stack from batch; lowering it to 63
        // leaves 64 plus 63, or 127 stones.
        inputs.get(inputs.size() - 1).m_41764_(63);
        h.m_246336_(!WeaponShardSystem.canReforge(inputs),
                "127 spirit stones cannot pay the reforge cost");
        h.m_177412_();
    }

    // A mob's real durability-depletion event creates exactly one complete set.
    @GameTest(m_177046_ = "fate_test")
    public static void actualDurabilityBreakDropsOneSetForMobs(GameTestHelper h) {
        net.minecraft.world.entity.monster.Zombie mob = h.m_177176_(
                EntityType.f_20501_, new BlockPos(3, 2, 3));
        mob.m_21557_(true);
        ItemStack stack = weapon(2);
        // Setting damage to max minus one leaves a single point of durability, so the one point of
        // damage from hurtAndBreak breaks the stack through the normal durability path.
        stack.m_41721_(stack.m_41776_() - 1);
        mob.m_8061_(EquipmentSlot.MAINHAND, stack);
        GameApi.hurtAndBreak(stack, 1, mob, EquipmentSlot.MAINHAND);
        // Counts only the item entities within 2 blocks of the mob's block whose stack is a
        // populated shard, so other drops do not change the count; a rank 2 weapon must give
        // exactly two.
        List<net.minecraft.world.entity.item.ItemEntity> drops = h.m_177100_().m_6443_(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(mob.m_20183_()).m_82400_(2),
                e -> WeaponShardSystem.populated(e.m_32055_()));
        h.m_246336_(stack.m_41619_() && drops.size() == 2,
                "Native NPC weapon break creates exactly two shards through shared durability hook");
        // Drops and the mob are discarded so that none of them remain in the world when the test
        // completes.
        drops.forEach(Entity::m_146870_);
        mob.m_146870_();
        h.m_177412_();
    }

    // Player durability breaks and qi overflow breaks each drop exactly one set of shards.
    @GameTest(m_177046_ = "fate_test")
    public static void playerAndQiOverflowBreaksProduceExactlyOneSet(GameTestHelper h) {
        // A fake player with a test connection channel is placed at the centre of the block at
        // relative position 3,2,3; the channel is closed at the end of the test.
        FakePlayer player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "shard-breaker"));
        EmbeddedChannel channel = TestConnections.channel(player);
        BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        ItemStack normal = weapon(1);
        // As in the mob test, one point of durability is left so that one point of damage breaks
        // the rank 1 weapon. The break must give one shard and not one shard per durability hook.
        normal.m_41721_(normal.m_41776_() - 1);
        player.m_8061_(EquipmentSlot.MAINHAND, normal);
        GameApi.hurtAndBreak(normal, 1, player, EquipmentSlot.MAINHAND);
        AABB area = new AABB(pos).m_82400_(2);
        List<net.minecraft.world.entity.item.ItemEntity> drops = h.m_177100_().m_6443_(
                net.minecraft.world.entity.item.ItemEntity.class, area,
                e -> WeaponShardSystem.populated(e.m_32055_()));
        h.m_246336_(normal.m_41619_() && drops.size() == 1,
                "ServerPlayer overload produces one set, never duplicate hooks");
        // The first drops are discarded before the overflow phase, because the second search uses
        // the same area and would otherwise count them again.
        drops.forEach(Entity::m_146870_);

        ItemStack overflowing = weapon(2);
        overflowing.m_41721_(overflowing.m_41776_() - 1);
        // Stored qi is set 100 above the weapon's storage limit. The custom data tag is copied,
        // the qi entry is added, and the tag is written back as new custom data.
        CompoundTag root = StackData.getOrDefault(overflowing,
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128347_("immortal_cultivation_mod.weapon_qi",
                QiInfusedWeapon.storageLimit(overflowing) + 100.0);
        StackData.set(overflowing, DataComponents.CUSTOM_DATA, CustomData.of(root));
        // The overflowing weapon goes into inventory slot 0 rather than the main hand, and
        // tickOverflow receives only the player.
        player.m_150109_().m_6836_(0, overflowing);
        player.f_19797_ = 0;
        QiInfusedWeapon.tickOverflow(player);
        // The area is searched again after the overflow; the rank 2 weapon must be emptied and
        // leave exactly two shards.
        drops = h.m_177100_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                area, e -> WeaponShardSystem.populated(e.m_32055_()));
        h.m_246336_(overflowing.m_41619_() && drops.size() == 2,
                "Qi overload break preserves both shards through its direct destruction path");
        drops.forEach(Entity::m_146870_);
        player.m_146870_();
        channel.close();
        h.m_177412_();
    }

    // Shards act as forging additives: the tempered result inherits their restrictions,
    // and finalizing again does not double the bonuses.
    @GameTest(m_177046_ = "fate_test")
    public static void shardsTransferThroughMoldAndTemperingWithoutDoubleApplying(
            GameTestHelper h) {
        // A rank 1 weapon splits into one shard, which is added as an extra ingredient after the
        // dao recipe's required materials.
        ItemStack original = weapon(1);
        ItemStack shard = WeaponShardSystem.split(original,
                GameApi.registryAccess(h.m_177100_())).get(0);
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        ArrayList<ItemStack> materials = new ArrayList<>();
        recipe.required().forEach((item, count) ->
                materials.add(new ItemStack(item, count)));
        materials.add(shard);
        h.m_246336_(ForgingSystem.isIngredientForRecipe(recipe, shard),
                "Shards are accepted by normal forging recipes");
        // The mold is made at the recipe's average temperature with normal_fire and then tempered.
        // The result must be rank 1 with 36 merged SHARPNESS and 36 merged STURDY layers, the same
        // as the weapon the shard came from.
        ItemStack mold = ForgingSystem.createMold(recipe, materials,
                recipe.averageTemp(), "normal_fire");
        ItemStack result = ForgingSystem.temper(mold);
        h.m_246336_(WeaponRestrictionSystem.tier(result) == 1
                        && WeaponRestrictionSystem.mergedCount(result,
                        WeaponRestrictionSystem.RestrictionType.SHARPNESS) == 36
                        && WeaponRestrictionSystem.mergedCount(result,
                        WeaponRestrictionSystem.RestrictionType.STURDY) == 36,
                "Forged weapon automatically inherits original restriction types");
        // Attack damage and durability are recorded before finalizeInheritedLayers runs again and
        // must be unchanged after it, which shows the inherited layers' bonus is applied only
        // once.
        double damage = QiInfusedWeapon.baseAttackDamage(result);
        int durability = result.m_41776_();
        WeaponRestrictionSystem.finalizeInheritedLayers(result);
        h.m_246336_(QiInfusedWeapon.baseAttackDamage(result) == damage
                        && result.m_41776_() == durability,
                "Repeated processing cannot bake bonuses twice");
        // A shard and its copy share an index, so they are rejected as additives just as they are
        // in reforging.
        h.m_246336_(!WeaponShardSystem.validAdditives(List.of(shard, shard.m_41777_())),
                "Repeated shard index rejected as additive");
        h.m_177412_();
    }

    // The furnace reforges a complete set, survives a save and reload mid-process,
    // and consumes every shard and both spirit stone stacks.
    @GameTest(m_177046_ = "fate_test")
    public static void furnaceReforgeConsumesEntireSetAndExactly128Stones(GameTestHelper h) {
        // The ding is placed at relative position 3,2,3 on top of the block set under it; the
        // interrupted test later replaces that lower block.
        BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50683_.m_49966_());
        h.m_177245_(new BlockPos(3, 2, 3), ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) h.m_177100_().m_7702_(pos);
        FakePlayer player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "shard-forger"));
        EmbeddedChannel channel = TestConnections.channel(player);
        try {
            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // The player is added to the level and given 1,000,000 qi before startForging is
            // called with it.
            h.m_177100_().m_8834_(player);
            com.example.immortal_cultivation_mod.attachment.ModAttachments.setData(
                    player, com.example.immortal_cultivation_mod.attachment.ModAttachments
                            .getData(player).withQi(1_000_000));
            ItemStack original = weapon(2);
            // Rank 2 gives two shards plus two stone stacks, so the four inputs go into slots 1 to
            // 4.
            List<ItemStack> inputs = batch(WeaponShardSystem.split(original,
                    GameApi.registryAccess(h.m_177100_())));
            for (int i = 0; i < inputs.size(); i++)
                ding.m_6836_(1 + i, inputs.get(i));
            ding.startForging(player);
            h.m_246336_(ding.data(4) == 1,
                    "Complete set starts automatic reforging without a recipe slip");
            // The block entity is saved to a tag and loaded into a new DingBlockEntity at the same
            // position, which is then put into the level, so ticking continues on the reloaded
            // copy.
            net.minecraft.nbt.CompoundTag saved = ding.m_187480_();
            DingBlockEntity loaded = new DingBlockEntity(pos, h.m_177100_().m_8055_(pos));
            loaded.m_142466_(saved);
            h.m_177100_().m_151523_(loaded);
            ding = loaded;
            h.m_246336_(ding.data(4) == 1,
                    "Active reforge and ingredient snapshots survive a world save");
            // Ticks at most data(3) + 1 times and stops early once data(4) leaves 1. The bound is
            // read from the reloaded entity on each pass and keeps the loop from running forever
            // if the reforge never finishes.
            for (int i = 0; i < ding.data(3) + 1 && ding.data(4) == 1; i++)
                DingBlockEntity.serverTick(h.m_177100_(), pos,
                        h.m_177100_().m_8055_(pos), ding);
            // Slot 31 must hold a stack equal to the original weapon, and slots 1 to 4 must all be
            // empty.
            h.m_246336_(ItemStack.m_150942_(original, ding.m_8020_(31)),
                    "Furnace restores exact weapon");
            for (int i = 0; i < inputs.size(); i++)
                h.m_246336_(ding.m_8020_(1 + i).m_41619_(),
                        "Every unique shard and both stone stacks consumed");
        } finally {
            // The finally block discards the player and closes the channel even when a check
            // throws.
            player.m_146870_();
            channel.close();
        }
        h.m_177412_();
    }

    /**
     * Starts a rank 1 reforge, ticks once, then replaces the block under the ding and ticks again.
     * The reforge must stop with nothing in slot 31, and every input slot must match its original
     * stack.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void interruptedReforgeKeepsAllIngredients(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50683_.m_49966_());
        h.m_177245_(new BlockPos(3, 2, 3), ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) h.m_177100_().m_7702_(pos);
        FakePlayer player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "shard-abort"));
        EmbeddedChannel channel = TestConnections.channel(player);
        com.example.immortal_cultivation_mod.attachment.ModAttachments.setData(
                player, com.example.immortal_cultivation_mod.attachment.ModAttachments
                        .getData(player).withQi(1000));
        List<ItemStack> inputs = batch(WeaponShardSystem.split(weapon(1),
                GameApi.registryAccess(h.m_177100_())));
        // Copies go into the slots so that inputs stays unchanged as the reference for the final
        // comparison.
        for (int i = 0; i < inputs.size(); i++)
            ding.m_6836_(1 + i, inputs.get(i).m_41777_());
        ding.startForging(player);
        DingBlockEntity.serverTick(h.m_177100_(), pos,
                h.m_177100_().m_8055_(pos), ding);
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50016_.m_49966_());
        DingBlockEntity.serverTick(h.m_177100_(), pos,
                h.m_177100_().m_8055_(pos), ding);
        h.m_246336_(ding.data(4) == 0 && ding.m_8020_(31).m_41619_(),
                "Interrupted reforge produces no output");
        // Each slot is compared with its matching input stack, so both lost and duplicated counts
        // fail the check.
        for (int i = 0; i < inputs.size(); i++)
            h.m_246336_(ItemStack.m_41728_(inputs.get(i), ding.m_8020_(1 + i)),
                    "Interrupted reforging does not destroy or duplicate fragments or stones");
        player.m_146870_();
        channel.close();
        h.m_177412_();
    }
}
