/*
 * Defines the wanted-order item, whose stack carries an NPC's name, skin and realm plus a reward
 * item id and count in its custom data. create builds such a stack. On use, the server side first
 * checks that data. If any field is blank or the count is not positive, it copies the data from
 * the nearest wanted CultivationNpc. It then resolves the reward item, falling back to
 * spirit_stone, and sends the player a packet that opens the wanted-order screen, with blank
 * fields replaced by defaults.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class WantedOrderItem extends Item {
	/**
	 * Keys into the stack's custom-data tag; create writes them and both use and isIncomplete read
	 * them back, so renaming one leaves data on existing stacks unreadable.
	 */
	private static final String NAME = "WantedName";
	private static final String SKIN = "WantedSkin";
	private static final String REALM = "WantedRealm";
	private static final String REWARD_ITEM = "RewardItem";
	private static final String REWARD_COUNT = "RewardCount";

	public WantedOrderItem(Properties properties) { super(properties); }

	/**
	 * Blank strings are stored as given, but the reward count is clamped up, so 0 or -5 becomes 1
	 * and a stack built here is never flagged incomplete for its count.
	 */
	public static ItemStack create(String name, String skin, String realm, String rewardItem, int rewardCount) {
		ItemStack stack = new ItemStack((ItemLike) ModItems.WANTED_ORDER.get());
		CompoundTag tag = new CompoundTag();
		tag.m_128359_(NAME, name);
		tag.m_128359_(SKIN, skin);
		tag.m_128359_(REALM, realm);
		tag.m_128359_(REWARD_ITEM, rewardItem);
		tag.m_128405_(REWARD_COUNT, Math.max(1, rewardCount));
		StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			CompoundTag tag = StackData.getOrDefault(
					stack,
					DataComponents.CUSTOM_DATA,
					CustomData.EMPTY
			).copyTag();
			// A stack missing its order data takes it from the nearest
			// wanted NPC's order instead.
			if (isIncomplete(tag)) {
				// With no wanted NPC in range the incomplete tag stays as is, and the defaults
				// below fill the screen instead.
				Optional<ItemStack> recovered =
						nearestWantedOrder(serverPlayer);
				if (recovered.isPresent()) {
					tag = StackData.getOrDefault(recovered.get(),
							DataComponents.CUSTOM_DATA,
							CustomData.EMPTY).copyTag();
					// Writing the recovered data back means later uses of this stack read it
					// directly without searching for an NPC again.
					StackData.set(stack, DataComponents.CUSTOM_DATA,
							CustomData.of(tag));
				}
			}
			// An id that does not parse gives a null location, and a lookup can yield
			// Items.f_41852_; both cases end on spirit_stone.
			String rewardId = tag.m_128461_(REWARD_ITEM);
			ResourceLocation rewardLocation =
					ResourceLocation.m_135820_(rewardId);
			Item reward = rewardLocation == null
					? Items.f_41852_
					: BuiltInRegistries.f_257033_.m_7745_(rewardLocation);
			if (reward == Items.f_41852_) {
				reward = BuiltInRegistries.f_257033_.m_7745_(
						new ResourceLocation(
								"immortal_cultivation_mod:spirit_stone"));
			}
			String rewardKey = reward.m_5524_();
			String skin = tag.m_128461_(SKIN);
			String name = tag.m_128461_(NAME);
			String realm = tag.m_128461_(REALM);
			// The count is clamped to at least 1 again here because the tag may be partial when no
			// NPC order was found.
			PacketDistributor.sendToPlayer(serverPlayer,
					new ModPayloads.ClientboundOpenWantedOrderPayload(
							skin.isBlank() ? "zhuji1" : skin,
							name.isBlank()
									? Component.m_237115_("screen.immortal_cultivation_mod.wanted_unknown").getString()
									: name,
							realm.isBlank() ? "练气前期" : realm,
							rewardKey,
							Math.max(1, tag.m_128451_(REWARD_COUNT)))
			);
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	/**
	 * True when any of the four strings is blank or the count is zero or negative.
	 */
	private static boolean isIncomplete(CompoundTag tag) {
		return tag.m_128461_(NAME).isBlank()
				|| tag.m_128461_(SKIN).isBlank()
				|| tag.m_128461_(REALM).isBlank()
				|| tag.m_128461_(REWARD_ITEM).isBlank()
				|| tag.m_128451_(REWARD_COUNT) <= 0;
	}

	/**
	 * Takes PathfinderMobs in the 32.0 area around the player that are CultivationNpcs with
	 * identity "wanted", picks the one closest to the player, and builds its wanted order; empty
	 * when none match.
	 */
	private static Optional<ItemStack> nearestWantedOrder(
			ServerPlayer player) {
		return player.m_9236_().m_6443_(PathfinderMob.class,
				player.m_20191_().m_82400_(32.0D),
				mob -> mob instanceof CultivationNpc npc
						&& "wanted".equals(NpcProfile.identity(
						mob, npc.npcArchetype())))
				.stream()
				.min(Comparator.comparingDouble(player::m_20280_))
				.map(NpcProfile::createWantedOrder);
	}
}
