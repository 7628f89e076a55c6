/*
 * Game tests for the hair styling feature: placing the styling table, applying styles through
 * HairMenu, keeping ornaments apart from hair, rejecting bad input and distant players, keeping
 * per-player colors through saving, Curios slot rules and skin pixel sampling. Most tests get a
 * player from the shared player helper, which places a table and opens a HairMenu on it. They then
 * call apply with a style, an RGB color, a helmet value and a save flag, and check the result
 * through HairData. Tests that create fake players remove them before finishing.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HairGameTests {
    /**
     * Places the table once from each of the four horizontal directions and checks the block's
     * facing and where the mirror box lies in its shape.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void tablePlacementFacesPlayerAndRotatesMirrorHitbox(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "table-facing-test"));
        // The placement below hits the top face of support, so the table is expected at target and
        // its state is read from there.
        BlockPos support = h.m_177449_(new BlockPos(2, 1, 2)), target = support.m_7494_();
        h.m_177100_().m_46597_(support, Blocks.f_50069_.m_49966_());
        for (Direction looking : Direction.Plane.HORIZONTAL) {
            p.m_146922_(looking.m_122435_());
            // Stands the player two blocks back from target, against the look direction; looking
            // north (z step -1) puts the player at target z + 2.5, facing the table.
            p.m_6034_(target.m_123341_() + .5 - 2 * looking.m_122429_(), target.m_123342_(), target.m_123343_() + .5 - 2 * looking.m_122431_());
            // Resets target before each placement so the table from the previous direction cannot
            // block the next one.
            h.m_177100_().m_46597_(target, Blocks.f_50016_.m_49966_());
            ItemStack stack = new ItemStack(HairContent.TABLE_ITEM.get());
            BlockPlaceContext context = new BlockPlaceContext(p, InteractionHand.MAIN_HAND, stack,
                    new BlockHitResult(Vec3.m_82512_(support).m_82520_(0, .5, 0), Direction.UP, support, false));
            h.m_246336_(((BlockItem) HairContent.TABLE_ITEM.get()).m_40576_(context).m_19077_(), "Table item places successfully");
            BlockState state = h.m_177100_().m_8055_(target);
            Direction facing = state.m_61143_(HairStylingTableBlock.FACING);
            // The expected facing is the opposite of the look direction, so the mirror and drawers
            // turn toward the player.
            h.m_246336_(facing == looking.m_122424_(), "Mirror and drawers face the player standing on the "
                    + looking.m_122424_() + " side");
            VoxelShape shape = state.m_60808_(h.m_177100_(), target);
            // Tests a segment along z at the block's center x and a quarter block up, from one
            // block before target to two past it; a null result is what the check requires.
            h.m_246336_(shape.m_83220_(new Vec3(target.m_123341_() + .5, target.m_123342_() + .25, target.m_123343_() - 1),
                    new Vec3(target.m_123341_() + .5, target.m_123342_() + .25, target.m_123343_() + 2), target) == null,
                    "The center below the tabletop stays open");
            // The mirror is the only box reaching above 1.4 blocks
            AABB mirror = shape.m_83299_().stream().filter(box -> box.f_82292_ > 1.4)
                    .findFirst().orElseThrow();
            // Shifts the mirror box's center so it is measured from the middle of the block
            // horizontally.
            Vec3 center = mirror.m_82399_().m_82492_(.5, 0, .5);
            // Dot product of that offset with the look direction; looking east with a mirror
            // center 0.35 east of the middle gives 0.35, which passes the 0.3 threshold.
            double behind = center.f_82479_ * looking.m_122429_() + center.f_82481_ * looking.m_122431_();
            h.m_246336_(behind > .3, "Mirror sits on the far edge, leaving the tabletop between player and mirror: " + looking);
        }
        p.m_146870_();
        h.m_177412_();
    }

    /**
     * Every caller gets a table at the same relative position and a player standing on top of it,
     * so the range check in apply passes until a test moves the player.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "hair-test"));
        BlockPos pos = h.m_177449_(new BlockPos(2, 1, 2));
        h.m_177100_().m_46597_(pos, HairContent.TABLE.get().m_49966_());
        p.m_6034_(pos.m_123341_() + .5, pos.m_123342_() + 1, pos.m_123343_() + .5);
        // Opens the menu with id 7; the payload handler only applies requests whose menu value
        // matches the open menu's id field.
        p.f_36096_ = new HairMenu(7, p.m_150109_(), pos);
        return p;
    }

    @GameTest(m_177046_ = "fate_test")
    public static void emptySlotAndRepeatedStylingNeverCreateSpareItems(GameTestHelper h) {
        FakePlayer p = player(h);
        HairMenu m = (HairMenu) p.f_36096_;
        // Runs styles 0 to 19 four times over; the last pass ends at i = 79, so style 79 % 20 = 19
        // is the one checked below.
        for (int i = 0; i < 80; i++)
            h.m_246336_(m.apply(p, i % 20, 0x3C2417, 1, false), "Styling succeeds from an empty or occupied hair slot");
        h.m_246336_(HairData.style(HairData.equipped(p, "hair")) == 19, "Latest selected style is equipped");
        h.m_246336_(p.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_), "No discarded styles appear in inventory");
        h.m_246336_(HairData.color(HairData.equipped(p, "hair")) == 0x3C2417, "Exact RGB is preserved");
        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void accessoriesRemainIndependentAndAreNotGeneratedByTheTable(GameTestHelper h) {
        FakePlayer p = player(h);
        HairMenu m = (HairMenu) p.f_36096_;
        // Puts one ornament in inventory slot 0 to show that styling leaves it there rather than
        // equipping it.
        p.m_150109_().m_6836_(0, new ItemStack(HairContent.ACCESSORIES.get(0).get()));
        h.m_246336_(m.apply(p, 2, 0x123456, 1, false), "Hair can be styled independently");
        h.m_246336_(p.m_150109_().m_8020_(0).m_41613_() == 1 && HairData.equipped(p, "hair_accessory").m_41619_(),
                "The table never consumes or equips inventory accessories");
        // Moves that ornament by hand from inventory slot 0 into the accessory slot.
        HairData.slot(p, "hair_accessory").setStackInSlot(0, p.m_150109_().m_7407_(0, 1));
        // Style -1 is the removal request; it must empty the hair slot and leave the accessory
        // slot alone.
        h.m_246336_(m.apply(p, -1, 0x123456, 1, false), "Hair removal succeeds");
        h.m_246336_(HairData.equipped(p, "hair").m_41619_() && HairData.accessory(HairData.equipped(p, "hair_accessory")) == 0,
                "Removing hair preserves the ornament");
        h.m_246336_(m.apply(p, 19, 0x123456, 1, false), "Styling preserves the manually equipped ornament");
        h.m_246336_(HairData.accessory(HairData.equipped(p, "hair_accessory")) == 0,
                "Table cannot change the accessory slot");
        // Takes the ornament out of the accessory slot and puts it back into inventory slot 0.
        p.m_150109_().m_6836_(0, HairData.slot(p, "hair_accessory").extractItem(0, 1, false));
        h.m_246336_(HairData.style(HairData.equipped(p, "hair")) == 19
                && HairData.equipped(p, "hair_accessory").m_41619_(), "Hair remains when ornament is removed");
        // Counts accessory-0 items across the whole inventory, so a copy left behind anywhere
        // would make the sum 2.
        h.m_246336_(p.m_150109_().f_35974_.stream().filter(s -> HairData.accessory(s) == 0)
                .mapToInt(ItemStack::m_41613_).sum() == 1, "Ornament is returned exactly once");
        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void invalidDraftsAndDistantTablesCannotChangeEquipment(GameTestHelper h) {
        FakePlayer p = player(h);
        HairMenu m = (HairMenu) p.f_36096_;
        // Style 20 is one past the last style, -2 is below the removal value -1, and 0x1000000
        // needs more than 24 RGB bits; each must be refused.
        h.m_246336_(!m.apply(p, 20, 0, 0, false) && !m.apply(p, -2, 0, 0, false)
                && !m.apply(p, 0, 0x1000000, 0, false), "Invalid styles and colors are rejected");
        // Moving 20 blocks along x takes the player out of the table's range while the menu stays
        // open.
        p.m_6034_(p.m_20185_() + 20, p.m_20186_(), p.m_20189_());
        h.m_246336_(!m.apply(p, 0, 0xABCDEF, 0, false) && HairData.equipped(p, "hair").m_41619_(),
                "Out-of-range actions do not create equipment");
        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void itemAndCuriosPersistenceKeepIndependentColors(GameTestHelper h) {
        // Both players get the same table position and the same style, so only color and helmet
        // tell their items apart.
        FakePlayer p = player(h), q = player(h);
        ((HairMenu) p.f_36096_).apply(p, 10, 0x1C1210, 0, true);
        ((HairMenu) q.f_36096_).apply(q, 10, 0xEFE5C3, 2, true);
        GameApi.registryAccess(h.m_177100_());
        // Writes the equipped hair item to a tag and parses it back, showing that color and helmet
        // survive an item round trip.
        ItemStack restored = PersistenceCompat.parseOptional(HairData.equipped(p, "hair").m_41739_(new CompoundTag()));
        h.m_246336_(HairData.color(restored) == 0x1C1210 && HairData.helmet(restored) == 0,
                "Item components survive serialization");
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(p).resolve().orElseThrow();
        // Saves the Curios inventory, clears the hair slot, then reads the saved tag back, so the
        // checked color can only come from the save.
        Tag saved = inventory.writeTag();
        HairData.slot(p, "hair").setStackInSlot(0, ItemStack.f_41583_);
        inventory.readTag(saved);
        h.m_246336_(HairData.color(HairData.equipped(p, "hair")) == 0x1C1210
                && HairData.color(HairData.equipped(q, "hair")) == 0xEFE5C3,
                "Same style keeps per-player color through Curios save/load");
        // Because the apply calls passed true for saving the color, the player's palette must
        // begin with that color.
        h.m_246336_(HairData.colors(p, true)[0] == 0x1C1210, "Saved palette remains server-owned");
        p.m_146870_();
        q.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void itemsOnlyFitTheirDedicatedCuriosSlots(GameTestHelper h) {
        FakePlayer p = player(h);
        HairItem hair = (HairItem) HairContent.HAIR.get(0).get();
        HairItem ornament = (HairItem) HairContent.ACCESSORIES.get(0).get();
        SlotContext head = new SlotContext("head_accessory", p, 0, false, true);
        SlotContext hs = new SlotContext("hair", p, 0, false, true);
        SlotContext as = new SlotContext("hair_accessory", p, 0, false, true);
        h.m_246336_(hair.canEquip(hs, new ItemStack(hair)) && !hair.canEquip(head, new ItemStack(hair))
                && !hair.canEquip(as, new ItemStack(hair)), "Hair only fits the hair slot");
        h.m_246336_(ornament.canEquip(as, new ItemStack(ornament))
                && !ornament.canEquip(hs, new ItemStack(ornament)), "Ornaments only fit the accessory slot");
        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void pixelPickerReadsExactFaceCoordinatesAndColorChannels(GameTestHelper h) {
        // A 64×64 skin filled with one background color, with marked pixels at (8,8), (24,8),
        // (48,8) and (40,0), written as row × 64 + column.
        int[] data = new int[64 * 64];
        Arrays.fill(data, 0xFF010203);
        data[8 * 64 + 8] = 0xFF3C2417;
        data[8 * 64 + 24] = 0xFFABCDEF;
        data[8 * 64 + 48] = 0xFF123456;
        data[40] = 0xFF112233;
        SkinPixels pixels = new SkinPixels(64, 64, data);
        // Face 0 must read (8,8) and face 1 must read (24,8) from the inner layer.
        h.m_246336_(pixels.head(0, false, 0, 0) == 0xFF3C2417 && pixels.head(1, false, 0, 0) == 0xFFABCDEF,
                "Front and back use exact source pixels");
        // With the outer flag set, face 2 must read (48,8) and face 4 must read (40,0).
        h.m_246336_(pixels.head(2, true, 0, 0) == 0xFF123456 && pixels.head(4, true, 0, 0) == 0xFF112233,
                "Outer left and top use the correct atlas regions");
        // 0xFF17243C holds alpha FF, blue 17, green 24 and red 3C from high byte to low; reordered
        // as ARGB it gives 0xFF3C2417.
        h.m_246336_(SkinPixels.fromAbgr(0xFF17_24_3C) == 0xFF3C2417,
                "Native-image ABGR is converted without swapping red and blue");
        h.m_177412_();
    }
}
