// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

public class Entity implements ICapabilityProvider {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private int id = NEXT_ID.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private boolean invulnerable;
    /** -1 while not burning, as in the game, where a strike that brings it to 0 sets fire */
    private int remainingFireTicks = -1;
    private CompoundTag persistentData;
    /** The key of the Curios inventory, which Curios attaches to living entities as a capability. */
    private static final String CURIOS = "curios:inventory";
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private boolean capabilitiesValid = true;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private EntityDimensions dimensions;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** xo */
    public double f_19790_;
    /** yo */
    public double f_19791_;
    /** zo */
    public double f_19792_;
    /** xOld */
    public double f_19854_;
    /** yOld */
    public double f_19855_;
    /** zOld */
    public double f_19856_;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;
    /** fallDistance */
    public float f_19789_;
    /** hurtMarked: the motion is to be sent to the clients */
    public boolean f_19864_;
    /** noPhysics */
    public boolean f_19794_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** noCulling */
    public boolean f_19811_;
    /** tickCount */
    public int f_19797_;
    /** invulnerableTime: ticks left in which a new hit counts only above the last one */
    public int f_19802_;
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        AttachCapabilitiesEvent<Entity> attach = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(attach);
        capabilities.putAll(attach.getCapabilities());
    }

    /** The first attached capability of this kind; none once the capabilities are invalidated. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capabilitiesValid) {
            for (ICapabilityProvider provider : capabilities.values()) {
                LazyOptional<T> found = provider.getCapability(capability, side);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return LazyOptional.empty();
    }

    /** Done when the entity is removed for good, such as a player's old body after a respawn. */
    public void invalidateCaps() {
        capabilitiesValid = false;
    }

    public void reviveCaps() {
        capabilitiesValid = true;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** setLevel */
    public void m_284535_(Level value) {
        level = value;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getUUID */
    public UUID getUUID() {
        return m_20148_();
    }

    public double distanceToSqr(double px, double py, double pz) {
        return m_20275_(px, py, pz);
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** setId: the client takes the server's id for the entity */
    public void m_20234_(int value) {
        id = value;
    }

    /** setUUID */
    public void m_20084_(UUID value) {
        uuid = value;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** setPos */
    public void m_6034_(double newX, double newY, double newZ) {
        x = newX;
        y = newY;
        z = newZ;
        bb = dimensions.m_20393_(x, y, z);
    }

    /** teleportTo */
    public void m_6021_(double newX, double newY, double newZ) {
        // Moves the entity on any level and leaves its passengers where they are, unlike the game,
        // which moves it only on a server level and takes the passengers along.
        m_6034_(newX, newY, newZ);
    }

    /** setPos */
    public final void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** defineSynchedData */
    protected void m_8097_() {
    }

    /** onSyncedDataUpdated */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** getAddEntityPacket */
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    /** setOldPosAndRot: done before each tick */
    public void m_146867_() {
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float value) {
        yRot = value;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float value) {
        xRot = value;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 value) {
        deltaMovement = value;
    }

    /** setDeltaMovement */
    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean value) {
        onGround = value;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean value) {
        noGravity = value;
    }

    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) {
        return m_6095_() == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : m_6095_().m_20680_();
    }

    /** refreshDimensions */
    public void m_6210_() {
        dimensions = m_6972_(Pose.STANDING);
        bb = dimensions.m_20393_(x, y, z);
    }

    /** getBbWidth */
    public float m_20205_() {
        return dimensions.f_20377_;
    }

    /** getBbHeight */
    public float m_20206_() {
        return dimensions.f_20378_;
    }

    /** getBoundingBox */
    public final AABB m_20191_() {
        return bb;
    }

    /** maxUpStep */
    public float m_274421_() {
        return 0.6F;
    }

    /** fireImmune */
    public boolean m_5825_() {
        return false;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isAlliedTo: allies share a team */
    public boolean m_7307_(Entity other) {
        net.minecraft.world.scores.PlayerTeam team = m_5647_();
        return team != null && team.m_83536_(other.m_5647_());
    }

    /** getTeam: the team of the level's scoreboard this entity is on */
    public net.minecraft.world.scores.PlayerTeam m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    /** getScoreboardName */
    public String m_6302_() {
        return m_20148_().toString();
    }

    private boolean shiftKeyDown;

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean value) {
        shiftKeyDown = value;
    }

    /** getName */
    public Component m_7755_() {
        // Gives the type's registry key as literal text, unlike the game, which gives the custom
        // name if one is set and otherwise the type's translated name.
        return Component.m_237113_(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }

    /** getDirection: the horizontal direction the entity faces */
    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    /** distanceToSqr */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr */
    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    /** getEyeHeight */
    public float m_20192_() {
        return dimensions.f_20378_ * 0.85F;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** pick: the first block on the look line within the distance, else a miss at its end */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        // Samples the look line every 0.05 blocks from the eye and stops at the first block with a
        // non-empty collision shape, ignoring partialTick and fluids. The game instead traces
        // exactly against outline shapes, and includes fluids when asked.
        Vec3 from = m_146892_();
        Vec3 step = m_20154_().m_82490_(0.05D);
        Vec3 at = from;
        for (double travelled = 0; travelled <= distance; travelled += 0.05D) {
            BlockPos pos = BlockPos.m_274446_(at);
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return new BlockHitResult(at, Direction.m_122372_(-step.f_82479_, -step.f_82480_, -step.f_82481_), pos, false);
            }
            at = at.m_82549_(step);
        }
        return BlockHitResult.m_82426_(at, Direction.m_122372_(step.f_82479_, step.f_82480_, step.f_82481_), BlockPos.m_274446_(at));
    }

    /** getMyRidingOffset */
    public double m_6049_() {
        return 0.0D;
    }

    /** interact: a player's use on the entity */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getBoundingBoxForCulling */
    public AABB m_6921_() {
        return bb;
    }

    /** isAttackable */
    public boolean m_6097_() {
        // Gives false, unlike the game's base entity, which gives true.
        return false;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** push: adds to the motion */
    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
    }

    /** Forge: whether the entity is made of parts */
    public boolean isMultipartEntity() {
        return false;
    }

    /** Forge: the parts of a multipart entity */
    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    /** getPickResult */
    public net.minecraft.world.item.ItemStack m_142340_() {
        return null;
    }

    /** is: the same entity */
    public boolean m_7306_(Entity entity) {
        return this == entity;
    }

    /** shouldBeSaved */
    public boolean m_142391_() {
        // Any removal stops saving, and a passenger counts as savable. In the game, removal by
        // unloading to a chunk still saves, and a passenger is saved only with its vehicle.
        return !m_213877_();
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** canBeCollidedWith */
    public boolean m_5829_() {
        return false;
    }

    /** canAddPassenger */
    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    /** isControlledByLocalInstance */
    public boolean m_6109_() {
        return false;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return false;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** isPassengerOfSameVehicle */
    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** getFirstPassenger */
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** getControllingPassenger */
    public LivingEntity m_6688_() {
        return null;
    }

    /** startRiding: refused when the mount event is canceled */
    public boolean m_7998_(Entity mount, boolean force) {
        // Unlike the game, nothing refuses a mount that is itself riding this entity, and the
        // rider's own willingness to ride is never asked.
        if (mount == this || vehicle == mount || !force && !mount.m_7310_(this)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, mount, level, true))) return false;
        if (vehicle != null) m_8127_();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    /** stopRiding: kept on the vehicle when the dismount event is canceled */
    public void m_8127_() {
        if (vehicle == null) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : m_20197_()) passenger.m_8127_();
    }

    /** rideTick: a passenger ticks, then its vehicle places it */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    /** positionRider */
    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    /** positionRider: on top of the vehicle */
    protected void m_19956_(Entity passenger, MoveFunction move) {
        // Places the rider at the vehicle's y plus its full height minus the rider's offset. The
        // game adds three quarters of the height plus the offset. A vehicle 1.0 tall at y 64 seats
        // an offset-0 rider at 65.0 here and at 64.75 in the game.
        move.m_20372_(passenger, x, y + m_20206_() - passenger.m_6049_(), z);
    }

    @FunctionalInterface
    public interface MoveFunction {
        /** accept */
        void m_20372_(Entity entity, double x, double y, double z);
    }

    /** damageSources */
    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** isInvulnerableTo: removed, invulnerable, or fire on a fire-immune entity */
    public boolean m_6673_(DamageSource source) {
        // Invulnerability here blocks every source, unlike the game, which lets through sources
        // tagged to bypass it and attacks by a creative player.
        return removed || invulnerable || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && m_5825_();
    }

    /** hurt: a plain entity takes no damage */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** getRemainingFireTicks */
    public int m_20094_() {
        return remainingFireTicks;
    }

    /** setRemainingFireTicks */
    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
    }

    /** setSecondsOnFire: burning at least that long */
    public void m_20254_(int seconds) {
        // The time is not cut by fire protection on a living entity, as it is in the game.
        if (remainingFireTicks < seconds * 20) {
            m_7311_(seconds * 20);
        }
    }

    /** thunderHit: set alight for eight seconds and hurt by the bolt */
    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        m_7311_(remainingFireTicks + 1);
        if (remainingFireTicks == 0) {
            m_20254_(8);
        }
        m_6469_(m_269291_().m_269548_(), bolt.getDamage());
    }

    /** clearFire */
    public void m_20095_() {
        m_7311_(0);
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }

    /** isOnFire */
    public boolean m_6060_() {
        // Ignores m_5825_ and the synced burning flag. In the game, a fire-immune entity never
        // counts as burning, and a client reads the flag.
        return remainingFireTicks > 0;
    }

    /** tick */
    public void m_8119_() {
        m_6075_();
    }

    /** baseTick */
    public void m_6075_() {
        m_20101_();
        f_19797_++;
        // Fire only counts down here, with no burn damage every 20 ticks and no faster countdown
        // for a fire-immune entity, as the game has.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    /** checkInsideBlocks: each block the box stands in acts on the entity */
    protected void m_20101_() {
        if (level == null) return;
        AABB box = bb.m_82400_(-1.0E-7D);
        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    level.m_8055_(pos).m_60682_(level, pos, this);
                }
            }
        }
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        // Only the flag is set: the reason is dropped and the entity keeps its vehicle and
        // passengers. The game stores the reason, ends the passengers' riding, and ends its own
        // riding when the reason destroys it.
        removed = true;
    }

    /** Why an entity leaves its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** setInvulnerable */
    public void m_20331_(boolean value) {
        invulnerable = value;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes only these keys, unlike the game, which also writes others such as FallDistance
        // and Air.
        ListTag pos = new ListTag();
        for (double value : new double[] {x, y, z}) {
            pos.add(new NumericTag(Tag.TAG_DOUBLE, value));
        }
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        for (double value : new double[] {deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_}) {
            motion.add(new NumericTag(Tag.TAG_DOUBLE, value));
        }
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(new NumericTag(Tag.TAG_FLOAT, yRot));
        rotation.add(new NumericTag(Tag.TAG_FLOAT, xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128362_("UUID", uuid);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("Invulnerable", invulnerable);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        CompoundTag caps = new CompoundTag();
        capabilities.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) {
                caps.m_128365_(key.toString(), serializable.serializeNBT());
            }
        });
        if (this instanceof LivingEntity living) {
            CuriosApi.getCuriosInventory(living).ifPresent(curios -> caps.m_128365_(CURIOS, curios.writeTag()));
        }
        if (!caps.m_128456_()) {
            tag.m_128365_("ForgeCaps", caps);
        }
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        // Keeps every motion value, unlike the game, which loads any component larger than 10 in
        // size as 0.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            yRot = rotation.m_128775_(0);
            xRot = rotation.m_128775_(1);
        }
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        remainingFireTicks = tag.m_128448_("Fire");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        capabilities.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && caps.m_128441_(key.toString())) {
                deserialize(serializable, caps.m_128423_(key.toString()));
            }
        });
        if (this instanceof LivingEntity living && caps.m_128441_(CURIOS)) {
            CuriosApi.getCuriosInventory(living).ifPresent(curios -> curios.readTag(caps.m_128423_(CURIOS)));
        }
        m_7378_(tag);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Tag> void deserialize(INBTSerializable<T> serializable, Tag tag) {
        serializable.deserializeNBT((T) tag);
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }
}
