/*
 * Runs one game test on the "fate_test" template. A spirit_vein_center block is placed and its
 * block entity is loaded with three stored spirit stones. A fake player then right-clicks the
 * block's top face, and the test checks the SUCCESS result, the dropped stones and the emptied
 * storage.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgeInteractionGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void rightClickReleasesStoredSpiritStones(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
        ServerLevel level = helper.m_177100_();
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(
                "immortal_cultivation_mod", "spirit_vein_center"));
        level.m_46597_(pos, block.m_49966_());
        // The tag given to the block entity holds only stored_spirit_stones, and the test expects
        // those 3 to come back out as drops.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("stored_spirit_stones", 3);
        level.m_7702_(pos).m_142466_(tag);
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "forge-click"));
        // The click is sent straight to the block state at pos, with the hit at the block's centre
        // on the UP face.
        InteractionResult result = level.m_8055_(pos).m_60664_(level, player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        helper.m_246336_(result == InteractionResult.SUCCESS,
                "Forge block interaction reaches spirit storage");
        Item stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
                "immortal_cultivation_mod", "spirit_stone"));
        // Sums stack sizes over spirit_stone item entities in the box around pos grown by
        // m_82400_(2.0). One entity of three or three entities of one both give 3, and other items
        // nearby are filtered out.
        int count = level.m_45976_(ItemEntity.class,
                        new AABB(pos).m_82400_(2.0)).stream()
                .filter(e -> e.m_32055_().m_150930_(stone))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
        helper.m_246336_(count == 3, "Right click drops all three stored spirit stones");
        helper.m_246336_(level.m_7702_(pos).m_187482_()
                .m_128451_("stored_spirit_stones") == 0, "Storage clears after collecting stones");
        // The fake player is removed before the helper is told the test passed.
        player.m_146870_();
        helper.m_177412_();
    }
}
