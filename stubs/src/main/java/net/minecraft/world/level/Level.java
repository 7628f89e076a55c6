// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_nether"));
    /** isClientSide */
    public final boolean f_46443_;
    /** The client flag under its plain name, set with f_46443_. */
    public final boolean isClientSide;
    /** Forge: set while captured block snapshots are put back, when nothing may drop */
    public boolean restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess() { };
    private long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Each column's height: one above its highest block that is not air. */
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RecipeManager recipes = new RecipeManager();
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long getGameTime() {
        return m_46467_();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    public long m_46467_() {
        return gameTime;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getBlockState: air where nothing was set */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    /** getFluidState */
    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** The block entities of a chunk's columns, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((pos, entity) -> {
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) found.put(pos, entity);
        });
        return found;
    }

    /** getBlockEntity */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** setBlock: the old block is told it is removed, then a new block drops the old block entity and makes its own */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        updateHeight(key, state);
        if (!f_46443_) old.m_60734_().m_6810_(old, this, key, state, false);
        if (old.m_60734_() != state.m_60734_()) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) removed.m_7651_();
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.m_142194_(key, state);
                if (created != null) m_151523_(created);
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).m_155250_(state);
        }
        // Flag 16 keeps the neighbours' shapes as they are.
        if ((flags & 16) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = key.m_121945_(direction);
                BlockState neighbor = m_8055_(neighborPos);
                BlockState updated = neighbor.m_60728_(direction.m_122424_(), state, this, neighborPos, key);
                if (updated != neighbor) m_7731_(neighborPos, updated, flags & ~32);
            }
        }
        return true;
    }

    private void updateHeight(BlockPos pos, BlockState state) {
        long column = column(pos.m_123341_(), pos.m_123343_());
        if (!state.m_60795_()) {
            heights.merge(column, pos.m_123342_() + 1, Math::max);
        } else if (m_6924_(Heightmap.Types.WORLD_SURFACE_WG, pos.m_123341_(), pos.m_123343_()) == pos.m_123342_() + 1) {
            int y = pos.m_123342_() - 1;
            while (y >= m_141937_() && m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) y--;
            heights.put(column, y + 1);
        }
    }

    /** getHeight: the stand-in's heightmaps all stand one above a column's highest block that is not air */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return heights.getOrDefault(column(x, z), m_141937_());
    }

    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The block state, as the game's sources name it. */
    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    /** setBlockAndUpdate, as the game's sources name it */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return m_46597_(pos, state);
    }

    /** destroyBlock: drops what the block gives, then air */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, ItemStack.f_41583_);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** getRecipeManager: the data packs' recipes */
    public RecipeManager getRecipeManager() {
        return recipes;
    }

    /** getRecipeManager */
    public RecipeManager m_7465_() {
        return getRecipeManager();
    }

    /** clip: the nearest block shape on the ray, else a miss at its end */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        Vec3 nearest = null;
        BlockPos nearestPos = null;
        AABB nearestBox = null;
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        for (double travelled = 0; travelled <= length + 0.05D; travelled += 0.05D) {
            Vec3 at = length == 0 ? from : from.m_82549_(delta.m_82490_(Math.min(travelled, length) / length));
            // Only the blocks whose cells the ray passes through are asked for their shapes.
            BlockPos pos = BlockPos.m_274446_(at);
            if (!seen.add(pos)) continue;
            for (AABB shape : context.m_45694_(m_8055_(pos), this, pos).m_83299_()) {
                AABB box = shape.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                Vec3 hit = box.m_82371_(from, to).orElse(null);
                if (hit != null && (nearest == null || from.m_82557_(hit) < from.m_82557_(nearest))) {
                    nearest = hit;
                    nearestPos = pos;
                    nearestBox = box;
                }
            }
        }
        Direction toward = Direction.m_122372_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
        return nearest == null ? BlockHitResult.m_82426_(to, toward.m_122424_(), BlockPos.m_274446_(to))
                : new BlockHitResult(nearest, entered(nearestBox, nearest, delta), nearestPos, false);
    }

    /** The face of the box that a ray of this delta entered at the point: the entry plane it lies on. */
    private static Direction entered(AABB box, Vec3 at, Vec3 delta) {
        double x = delta.f_82479_ == 0 ? Double.MAX_VALUE : Math.abs(at.f_82479_ - (delta.f_82479_ > 0 ? box.f_82288_ : box.f_82291_));
        double y = delta.f_82480_ == 0 ? Double.MAX_VALUE : Math.abs(at.f_82480_ - (delta.f_82480_ > 0 ? box.f_82289_ : box.f_82292_));
        double z = delta.f_82481_ == 0 ? Double.MAX_VALUE : Math.abs(at.f_82481_ - (delta.f_82481_ > 0 ? box.f_82290_ : box.f_82293_));
        if (x <= y && x <= z) return delta.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
        if (y <= z) return delta.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
        return delta.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** setBlockEntity */
    public void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.m_7651_();
    }

    /** updateNeighbourForOutputSignal: comparators read nothing in the stand-in */
    public void m_46717_(BlockPos pos, Block block) {
    }

    /** addParticle: shown by a client, which the stand-in's does not draw */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
    }

    /** levelEvent: sounds and particles, none in the stand-in */
    public void m_46796_(int event, BlockPos pos, int data) {
    }

    /** getBlockCollisions: the shapes of the blocks whose boxes meet the area */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos min = BlockPos.m_274561_(area.f_82288_ - 1, area.f_82289_ - 1, area.f_82290_ - 1);
        BlockPos max = BlockPos.m_274561_(area.f_82291_ + 1, area.f_82292_ + 1, area.f_82293_ + 1);
        for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = blocks.get(pos);
                    if (state == null) continue;
                    VoxelShape shape = state.m_60812_(this, pos);
                    for (AABB box : shape.m_83299_()) {
                        if (box.m_82386_(x, y, z).m_82381_(area)) {
                            shapes.add(shape);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    /** blockUpdated: neighbours are not told in the stand-in */
    public void m_46672_(BlockPos pos, Block block) {
    }

    /** sendBlockUpdated: no clients to tell */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** isLoaded: every position is */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** getChunkAt */
    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk: every chunk is loaded; a new one is empty */
    public LevelChunk m_6325_(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return chunks.computeIfAbsent(pos.m_45588_(), key -> new LevelChunk(this, pos));
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** getGameRules */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** isRainingAt: it never rains */
    public boolean m_46758_(BlockPos pos) {
        return false;
    }

    /** getDifficulty */
    public Difficulty m_46791_() {
        return Difficulty.NORMAL;
    }

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    /** getScoreboard */
    public net.minecraft.world.scores.Scoreboard m_6188_() {
        return scoreboard;
    }

    /** getEntities: every entity in the box but the one */
    public List<Entity> m_45933_(Entity except, AABB area) {
        return m_6249_(except, area, entity -> true);
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** getSeaLevel */
    public int m_5736_() {
        return 63;
    }

    /** isInWorldBounds: within the build height and the 30 million blocks of the world */
    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    /** playSound: the stand-in plays none */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_5594_(player, pos, sound, source, volume, pitch);
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playLocalSound: the stand-in plays none */
    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
    }

    /** players */
    public List<? extends Player> m_6907_() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** getEntity by id */
    public Entity m_6815_(int id) {
        return entities.stream().filter(entity -> entity.m_19879_() == id).findFirst().orElse(null);
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(entity -> !entity.m_213877_() && entity.m_20191_().m_82381_(area) && filter.test(entity)).toList();
    }

    /** getEntities */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>(m_6443_(Entity.class, area, entity -> entity != except && filter.test(entity)));
        // The parts of a multipart entity are found as the host's getEntities finds them.
        for (Entity entity : m_6443_(Entity.class, area.m_82400_(32.0D), Entity::isMultipartEntity)) {
            for (Entity part : entity.getParts()) {
                if (part != except && part.m_20191_().m_82381_(area) && filter.test(part)) found.add(part);
            }
        }
        return found;
    }

    /** addFreshEntity: a canceled join event keeps the entity out */
    public boolean m_7967_(Entity entity) {
        entity.m_284535_(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** guardEntityTick: runs one entity's tick */
    public <T extends Entity> void m_46653_(Consumer<T> tick, T entity) {
        tick.accept(entity);
    }

    /** Ticks every block entity with a ticker and every entity still present, a passenger after its vehicle, then advances the game time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = blockEntity.m_58900_();
            if (!blockEntity.m_58901_() && state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.m_142354_(this, state, blockEntity.m_58903_());
                if (ticker != null) ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
            }
        }
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_() && entity.m_20202_() == null) {
                entity.m_146867_();
                m_46653_(Entity::m_8119_, entity);
                for (Entity passenger : entity.m_20197_()) {
                    passenger.m_146867_();
                    passenger.m_6083_();
                }
            }
        }
        entities.removeIf(Entity::m_213877_);
        gameTime++;
    }
}
