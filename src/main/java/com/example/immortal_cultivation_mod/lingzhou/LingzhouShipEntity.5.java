package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Ship made of virtual block cells stored in local coordinates around the entity position and
 * turned by its yaw. The ship is also the core's container menu. All edits, mining and piloting
 * are decided on the server.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
	private static final Logger LOGGER = LogUtils.getLogger();

	private List<LingzhouShipData.ShipBlock> blocks = List.of();
	private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
	private LingzhouTier tier = LingzhouTier.LOW;
	private boolean inputForward;
	private boolean inputBack;
	private boolean inputLeft;
	private boolean inputRight;
	private boolean inputUp;
	private boolean inputDown;
	private int inputTicks;
	private boolean coreActive = true;
	private UUID activePilot;
	/**
	 * Keyed by player id, so each player has at most one cell in progress.
	 */
	private final Map<UUID, VirtualMiningProgress> miningProgress = new HashMap<>();

	/** Highest collision top beneath the local point within stepping reach, or negative infinity. */
	private double supportingFloorAt(double localX, double feetY, double localZ) {
		// Cells are centred on integer coordinates, so the 0.5 shift picks the cell whose
		// footprint spans x-0.5 to x+0.5. The box offset below uses the same half-cell shift.
		int cellX = Mth.m_14107_(localX + 0.5D);
		int cellZ = Mth.m_14107_(localZ + 0.5D);
		int base = Mth.m_14107_(feetY + 0.15D);
		double floor = Double.NEGATIVE_INFINITY;
		// Only three layers are scanned, from just above the feet downward.
		for (int y = base; y >= base - 2; y--) {
			LingzhouShipData.ShipBlock block = this.blockMap.get(new BlockPos(cellX, y, cellZ));
			if (block == null) continue;
			VoxelShape shape = block.state().m_60812_(this.m_9236_(), BlockPos.f_121853_);
			if (shape.m_83281_()) continue;
			for (AABB local : shape.m_83299_()) {
				AABB world = local.m_82386_(cellX - 0.5D, y, cellZ - 0.5D);
				// The 1.0E-6 slack keeps a point lying exactly on a box edge supported.
				if (localX < world.f_82288_ - 1.0E-6D || localX > world.f_82291_ + 1.0E-6D
						|| localZ < world.f_82290_ - 1.0E-6D || localZ > world.f_82293_ + 1.0E-6D) continue;
				double top = world.f_82292_;
				// A top counts if it lies up to 0.36 above the feet or up to 0.48 below them. Feet
				// at 5.2 accept a slab top at 5.5 but not a full block top at 6.0.
				if (feetY < top - 0.36D || feetY > top + 0.48D) continue;
				floor = Math.max(floor, top);
			}
		}
		return floor;
	}

	public void setPilotInput(boolean forward, boolean back, boolean left, boolean right, boolean up, boolean down) {
		this.inputForward = forward;
		this.inputBack = back;
		this.inputLeft = left;
		this.inputRight = right;
		this.inputUp = up;
		this.inputDown = down;
		// Each packet sets inputTicks back to 10 rather than adding to it.
		this.inputTicks = 10;
	}

	/**
	 * A rider allowed by canPilot becomes the active pilot. Otherwise only the recorded pilot is
	 * accepted, and only while in the same level, passing m_6084_, and inside the 64.0 limit
	 * around helmExitPosition. This lets input keep arriving after the pilot leaves the seat.
	 */
	public boolean acceptsPilotInput(ServerPlayer player) {
		boolean riding = player.m_20202_() == this || this.m_20197_().contains(player);
		if (riding && this.canPilot(player)) {
			this.activePilot = player.m_20148_();
			return true;
		}
		return this.activePilot != null
				&& this.activePilot.equals(player.m_20148_())
				&& player.m_9236_() == this.m_9236_()
				&& player.m_6084_()
				&& player.m_20238_(this.helmExitPosition()) <= 64.0D;
	}

	/**
	 * The stop packet is sent even when this player was not the active pilot, so the client always
	 * leaves its pilot state.
	 */
	public void endPiloting(Player player) {
		if (this.activePilot != null && this.activePilot.equals(player.m_20148_())) {
			this.activePilot = null;
			this.clearInput();
		}
		if (player instanceof ServerPlayer serverPlayer) {
			PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundPilotState(this.m_19879_(), false));
		}
	}

	@Nullable
	private LivingEntity resolvePilot() {
		// A rider always takes over as pilot. Without one, the recorded pilot must pass the same
		// checks as in acceptsPilotInput. Any failure forgets the pilot, and so does running on a
		// level that is not a ServerLevel.
		LivingEntity riding = this.m_6688_();
		if (riding != null) {
			this.activePilot = riding.m_20148_();
			return riding;
		}
		if (this.activePilot != null && this.m_9236_() instanceof ServerLevel level) {
			ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.activePilot);
			if (player != null && player.m_9236_() == this.m_9236_() && player.m_6084_()
					&& player.m_20238_(this.helmExitPosition()) <= 64.0D) {
				return player;
			}
		}
		this.activePilot = null;
		return null;
	}

	private void clearInput() {
		this.inputForward = this.inputBack = this.inputLeft = this.inputRight = this.inputUp = this.inputDown = false;
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		return this.interactVirtual(player, hand);
	}

	public InteractionResult interactVirtual(Player player, InteractionHand hand) {
		// The client only reports success. Every outcome below is decided on the server.
		if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
		RayHit hit = this.trace(player);
		if (hit == null) return InteractionResult.PASS;
		LingzhouShipData.ShipBlock selected = this.blockMap.get(hit.localPos());
		if (selected == null) return InteractionResult.PASS;
		// Checks run in a fixed order: helm, core, block-entity container, open toggle, ignition,
		// then placement. The first match ends the click.
		if (selected.state().m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
			// Sneaking cycles the control mode even when the core is inactive or the player lacks
			// permission.
			if (player.m_6144_() && player instanceof ServerPlayer serverPlayer) {
				this.cycleControlMode(serverPlayer);
				return InteractionResult.CONSUME;
			}
			if (!this.coreActive) {
				player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.activate_first"), true);
				return InteractionResult.CONSUME;
			}
			if (!this.canPilot(player)) {
				player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.no_pilot_permission"), true);
				return InteractionResult.CONSUME;
			}
			if (this.m_6688_() != null && this.m_6688_() != player) {
				player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.helm_occupied"), true);
				return InteractionResult.CONSUME;
			}
			boolean mounted = player.m_7998_(this, true);
			LOGGER.info("[LingzhouDebug] helm mount player={} ship={} success={} core={} passengerCount={} pos={} helm={}",
					player.m_7755_().getString(), this.m_19879_(), mounted, this.coreActive,
					this.m_20197_().size(), formatVector(this.m_20182_()), formatVector(this.helmExitPosition()));
			if (mounted) {
				this.activePilot = player.m_20148_();
				this.clearInput();
				if (player instanceof ServerPlayer pilotPlayer) {
					JindanCreativeFlight.suspendForLingzhouHelm(pilotPlayer);
					PacketDistributor.sendToPlayer(pilotPlayer, new LingzhouPayloads.ClientboundPilotState(this.m_19879_(), true));
				}
				player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.pilot_controls"), true);
				this.m_9236_().m_5594_(null, this.worldBlockPos(selected.localPos()), GameApi.soundValue(SoundEvents.f_11677_), SoundSource.BLOCKS, 0.8F, 1.15F);
			}
			return InteractionResult.CONSUME;
		}
		if (selected.state().m_60734_() instanceof LingzhouCoreBlock && player instanceof ServerPlayer serverPlayer) {
			serverPlayer.m_5893_(this);
			return InteractionResult.CONSUME;
		}
		// If openVirtualContainer returns false, a cell with block entity data falls through to
		// the later checks.
		if (selected.blockEntityTag() != null && player instanceof ServerPlayer serverPlayer && this.openVirtualContainer(serverPlayer, selected)) {
			return InteractionResult.CONSUME;
		}
		if (selected.state().m_61138_((Property) BlockStateProperties.f_61446_)) {
			boolean open = !selected.state().m_61143_(BlockStateProperties.f_61446_);
			if (selected.state().m_60734_() instanceof DoorBlock) {
				this.setVirtualDoorOpen(selected, open);
			} else {
				BlockState next = selected.state().m_61124_(BlockStateProperties.f_61446_, open);
				this.replaceVirtualBlock(selected.localPos(), next, selected.blockEntityTag(), true);
			}
			this.m_9236_().m_5594_(null, this.worldBlockPos(selected.localPos()), SoundEvents.f_12627_, SoundSource.BLOCKS, 0.8F, open ? 1.05F : 0.92F);
			return InteractionResult.CONSUME;
		}
		ItemStack held = player.m_21120_(hand);
		// The item is only spent when ignition actually happened.
		if ((held.m_150930_(Items.f_42409_) || held.m_150930_(Items.f_42613_)) && this.igniteVirtualWithItem(player, hit)) {
			if (!player.m_150110_().f_35937_) {
				if (held.m_150930_(Items.f_42409_)) {
					GameApi.hurtAndBreak(held, 1, player, GameApi.slotForHand(hand));
				} else {
					GameApi.consume(held, 1, player);
				}
			}
			return InteractionResult.CONSUME;
		}
		// Placement needs a BlockItem and an empty cell in front of the hit face that is still
		// unoccupied.
		if (!(held.m_41720_() instanceof BlockItem blockItem) || hit.previousAir() == null || this.blockMap.containsKey(hit.previousAir())) {
			return InteractionResult.PASS;
		}
		Direction facingPlayer = this.localPlayerDirection(player).m_122424_();
		BlockState placed = facePlacedBlockTowardPlayer(blockItem.m_40614_().m_49966_(), facingPlayer);
		// Bounds are checked before the block cap, so an out-of-range click shows the range
		// message even when the ship is full.
		if (!this.withinTierBounds(hit.previousAir())) {
			player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.edit_outside_range"), true);
			return InteractionResult.CONSUME;
		}
		if (this.blocks.size() >= 131072) {
			player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.edit_too_large", 131072), true);
			return InteractionResult.CONSUME;
		}
		if (placed.m_204336_(LingzhouShipData.BLACKLIST) || placed.m_60734_() instanceof LingzhouCoreBlock || placed.m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
			return InteractionResult.PASS;
		}
		// A door fills this cell and the one above it. The cell below must pass the upward face
		// check, and the ship must have room for two more cells under the cap. A rejected door
		// still consumes the click.
		if (placed.m_60734_() instanceof DoorBlock door) {
			BlockPos upperPos = hit.previousAir().m_7494_();
			LingzhouShipData.ShipBlock lower = this.blockMap.get(hit.previousAir().m_7495_());
			if (!this.withinTierBounds(upperPos) || this.blockMap.containsKey(upperPos) || this.blocks.size() + 2 > 131072
					|| lower == null || !lower.state().m_60783_(this.m_9236_(), BlockPos.f_121853_, Direction.UP)) {
				return InteractionResult.CONSUME;
			}
			this.addVirtualDoor(hit.previousAir(), door, facingPlayer);
		} else {
			this.addVirtualBlock(hit.previousAir(), placed, null);
		}
		if (!player.m_150110_().f_35937_) held.m_41774_(1);
		this.m_9236_().m_5594_(null, this.worldBlockPos(hit.previousAir()), placed.m_60827_().m_56777_(), SoundSource.BLOCKS, 0.8F, 1.0F);
		return InteractionResult.CONSUME;
	}

	private boolean igniteVirtualWithItem(Player player, RayHit hit) {
		LingzhouShipData.ShipBlock hitBlock = this.blockMap.get(hit.localPos());
		if (hitBlock == null) return false;
		// TNT is set off at the cell's world position, and then its virtual cell is removed.
		if (hitBlock.state().m_60734_() instanceof TntBlock) {
			hitBlock.state().onCaughtFire(this.m_9236_(), this.worldBlockPos(hit.localPos()), Direction.UP, player);
			this.removeVirtualBlock(hit.localPos());
			return true;
		}
		// Fire goes into the empty cell in front of the hit face, or else into the cell above the
		// hit block.
		if (hit.previousAir() != null && this.igniteVirtualAir(hit.previousAir())) return true;
		return this.igniteVirtualAir(hit.localPos().m_7494_());
	}

	private Direction localPlayerDirection(Player player) {
		Direction worldDirection = player.m_6350_();
		// The player's facing is turned into ship space and snapped to the larger axis. A tie goes
		// to the Z axis.
		Vec3 local = LingzhouShipData.inverseRotateYaw(new Vec3(worldDirection.m_122429_(), 0.0D, worldDirection.m_122431_()), this.m_146908_());
		if (Math.abs(local.f_82479_) > Math.abs(local.f_82481_)) return local.f_82479_ >= 0.0D ? Direction.EAST : Direction.WEST;
		return local.f_82481_ >= 0.0D ? Direction.SOUTH : Direction.NORTH;
	}

	private static BlockState facePlacedBlockTowardPlayer(BlockState state, Direction facingPlayer) {
		// Stairs take the opposite direction from other facing blocks.
		Direction value = state.m_60734_() instanceof StairBlock ? facingPlayer.m_122424_() : facingPlayer;
		if (state.m_61138_(BlockStateProperties.f_61374_)) return state.m_61124_(BlockStateProperties.f_61374_, value);
		if (state.m_61138_(BlockStateProperties.f_61372_)) return state.m_61124_(BlockStateProperties.f_61372_, value);
		return state;
	}

	private boolean withinTierBounds(BlockPos pos) {
		// Dimension 16 gives -8..7 on each axis and dimension 15 gives -7..7, so the range is
		// always dimension cells wide.
		int half = this.tier.dimension() / 2;
		int max = this.tier.dimension() - half - 1;
		return pos.m_123341_() >= -half && pos.m_123341_() <= max
				&& pos.m_123342_() >= -half && pos.m_123342_() <= max
				&& pos.m_123343_() >= -half && pos.m_123343_() <= max;
	}

	public InteractionResult m_7111_(Player player, Vec3 look, InteractionHand hand) {
		return this.m_6096_(player, hand);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Only damage whose source is a player is handled. It becomes an attack on the traced cell
		// instead of harming the entity.
		return source.m_7639_() instanceof Player player && this.attackVirtual(player);
	}

	public boolean attackVirtual(Player player) {
		if (this.m_9236_().f_46443_) return false;
		RayHit hit = this.trace(player);
		if (hit == null) return false;
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		if (player.m_150110_().f_35937_) return this.breakVirtualBlock(serverPlayer, hit.localPos());
		this.continueVirtualMining(serverPlayer, hit.localPos(), true);
		return true;
	}

	public void continueVirtualMining(ServerPlayer player, BlockPos requestedLocal, boolean mouseHeld) {
		UUID playerId = player.m_20148_();
		if (!mouseHeld) {
			this.miningProgress.remove(playerId);
			return;
		}
		RayHit trace = this.trace(player);
		// Progress is dropped when the trace stops landing on the requested cell or that cell may
		// not be mined, so looking away restarts mining.
		if (trace == null || !trace.localPos().equals(requestedLocal) || !this.canMineVirtual(requestedLocal)) {
			this.miningProgress.remove(playerId);
			return;
		}
		long now = this.m_9236_().m_46467_();
		VirtualMiningProgress old = this.miningProgress.get(playerId);
		// A new target restarts from the current tick, while the same cell keeps its original
		// startTick.
		VirtualMiningProgress progress = old == null || !old.localPos().equals(requestedLocal)
				? new VirtualMiningProgress(requestedLocal.m_7949_(), now, now)
				: new VirtualMiningProgress(old.localPos(), old.startTick(), now);
		this.miningProgress.put(playerId, progress);
		if (player.m_150110_().f_35937_) {
			this.breakVirtualBlock(player, requestedLocal);
			this.miningProgress.remove(playerId);
			return;
		}
		LingzhouShipData.ShipBlock block = this.blockMap.get(requestedLocal);
		if (block == null) return;
		BlockPos worldPos = this.worldBlockPos(requestedLocal);
		float speed = block.state().m_60625_(player, this.m_9236_(), worldPos);
		// The current tick also counts. At speed 0.05 the block breaks once 19 ticks have passed
		// since the start (0.05 × 20 = 1.0).
		float progressValue = speed * (now - progress.startTick() + 1L);
		if (progressValue >= 1.0F && this.breakVirtualBlock(player, requestedLocal)) {
			this.miningProgress.remove(playerId);
		}
	}

	public LingzhouShipData.ShipBlock blockAt(BlockPos pos) { return this.blockMap.get(pos); }
	public boolean canMineVirtual(BlockPos pos) {
		LingzhouShipData.ShipBlock block = this.blockMap.get(pos);
		// Cores, helms and any cell with block entity data can never be mined.
		return block != null && !(block.state().m_60734_() instanceof LingzhouCoreBlock)
				&& !block.state().m_60713_(ModBlocks.LINGZHOU_HELM.get()) && block.blockEntityTag() == null;
	}
	private boolean breakVirtualBlock(ServerPlayer player, BlockPos local) {
		if (!(this.m_9236_() instanceof ServerLevel level) || !this.canMineVirtual(local)) return false;
		LingzhouShipData.ShipBlock block = this.blockMap.get(local);
		BlockState state = block.state();
		BlockPos world = this.worldBlockPos(local);
		ItemStack toolBeforeUse = player.m_21205_();
		ItemStack pickup = toolBeforeUse.m_41777_();
		boolean creative = player.m_150110_().f_35937_;
		// Harvest ability is decided before the tool is used and before the cell is removed.
		boolean canHarvest = creative || state.canHarvestBlock(this.m_9236_(), world, player);
		if (!creative) {
			toolBeforeUse.m_41686_(this.m_9236_(), state, world, player);
		}
		// Remove the virtual cell before spawning the drops.
		this.removeVirtualBlock(local);
		level.m_46796_(2001, world, Block.m_49956_(state));
		if (!creative && canHarvest) {
			// Drops only come for non-creative players who could harvest the block. They use
			// pickup, which was taken before the tool was used.
			state.m_60734_().m_6240_(level, player, world, state, null, pickup);
		}
		return true;
	}
	private BlockPos worldBlockPos(BlockPos local) {
		// The cell centre is turned by the ship's yaw and offset by the entity position.
		return BlockPos.m_274446_(localBlockCenter(local, this.m_146908_()).m_82549_(this.m_20182_()));
	}

	public Vec3 worldToLocalPoint(Vec3 world) {
		return LingzhouShipData.inverseRotateYaw(world.m_82546_(this.m_20182_()), this.m_146908_());
	}

	public Vec3 localToWorldPoint(Vec3 local) {
		return LingzhouShipData.rotateYaw(local, this.m_146908_()).m_82549_(this.m_20182_());
	}

	public void handleProjectileImpact(Projectile projectile, RayHit hit) {
		// Ignored on the client, for removed or already attached projectiles, and for hits on
		// empty cells.
		if (this.m_9236_().f_46443_ || projectile.m_213877_()
				|| LingzhouProjectileSupport.isAttached(projectile) || this.blockMap.get(hit.localPos()) == null) return;
		Direction face = this.projectileHitFace(projectile, hit);
		BlockHitResult result = new BlockHitResult(hit.location(), face, this.worldBlockPos(hit.localPos()), false);
		// A cancelled impact event leaves the projectile unmarked and untouched.
		if (ForgeEventFactory.onProjectileImpact(projectile, result)) {
			return;
		}
		LingzhouProjectileSupport.markImpact(projectile);
		// Fire is applied before the hit callback runs.
		if (isIncendiaryProjectile(projectile)) {
			this.igniteFromProjectile(projectile, hit, face);
		}
		((ProjectileInvoker) projectile).immortalCultivation$hitVirtualBlock(result);
		// Only attach arrows that the impact callback left alive and whose block still exists.
		if (projectile instanceof AbstractArrow arrow && !arrow.m_213877_()
				&& this.blockMap.containsKey(hit.localPos())) {
			LingzhouProjectileSupport.attach(arrow, this, hit);
		}
	}

	private Direction projectileHitFace(Projectile projectile, RayHit hit) {
		// The face normally comes from the empty cell the trace passed through. If that cell is
		// absent or the lookup yields null, the reversed projectile motion in ship space is used
		// instead.
		Direction face = null;
		if (hit.previousAir() != null) {
			BlockPos delta = hit.previousAir().m_121996_(hit.localPos());
			face = Direction.m_122378_(Integer.signum(delta.m_123341_()),
					Integer.signum(delta.m_123342_()), Integer.signum(delta.m_123343_()));
		}
		if (face == null) {
			Vec3 localMotion = LingzhouShipData.inverseRotateYaw(projectile.m_20184_(), this.m_146908_());
			face = GameApi.nearest(localMotion.m_82490_(-1.0D));
		}
		// The chosen face is in ship space, so it is turned by yaw to get the world face.
		Vec3 worldNormal = LingzhouShipData.rotateYaw(new Vec3(
				face.m_122429_(), face.m_122430_(), face.m_122431_()), this.m_146908_());
		return GameApi.nearest(worldNormal);
	}

	private static boolean isIncendiaryProjectile(Projectile projectile) {
		if (projectile.m_6060_() || projectile instanceof Fireball) return true;
		// Any entity type whose registry path contains one of these words also counts as
		// incendiary.
		String path = BuiltInRegistries.f_256780_
				.m_7981_(projectile.m_6095_()).m_135815_().toLowerCase(Locale.ROOT);
		return path.contains("fireball") || path.contains("flame") || path.contains("meteor");
	}

	public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {
		/**
		 * Callers must handle null. Placement is then refused, and the hit face falls back to
		 * projectile motion.
		 */
		@Nullable public BlockPos previousAir() { return this.previousAir; }
	}

	private record VirtualMiningProgress(BlockPos localPos, long startTick, long lastUpdateTick) {}
}
