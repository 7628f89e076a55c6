// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** A block with its property values; one instance per block and values, so states compare by identity. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public <T extends net.minecraft.world.level.block.entity.BlockEntity>
            net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_155944_(
            net.minecraft.world.level.Level level, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block
                ? block.m_142354_(level, this, type) : null;
    }

    public Block m_60734_() {
        return block;
    }

    /** is */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_61709_().cast(value);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.m_49965_().state(changed);
    }

    /** getProperties */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos).m_83299_().equals(Shapes.m_83144_().m_83299_());
    }

    /** getShape */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return m_60651_(level, pos, CollisionContext.m_82749_());
    }

    /** getShape */
    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.m_5940_(this, level, pos, context);
    }

    /** getRenderShape */
    public RenderShape m_60799_() {
        return block.m_7514_(this);
    }

    /** isRandomlyTicking */
    public boolean m_60823_() {
        return block.m_6724_(this);
    }

    public boolean isRandomlyTicking() {
        return m_60823_();
    }

    public boolean is(Block other) {
        return m_60713_(other);
    }

    public boolean isAir() {
        return m_60795_();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return m_60710_(level, pos);
    }

    /** entityInside */
    public void m_60682_(Level level, BlockPos pos, Entity entity) {
        block.m_7892_(this, level, pos, entity);
    }

    /** use */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** rotate */
    public BlockState m_60717_(Rotation rotation) {
        return block.m_6843_(this, rotation);
    }

    /** updateShape */
    public BlockState m_60728_(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.m_7417_(this, direction, neighbor, level, pos, neighborPos);
    }

    /** canSurvive */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.m_7898_(this, level, pos);
    }

    /** canBeReplaced: air and fire give way */
    public boolean m_247087_() {
        // Only air and fire are replaceable in this stub, whereas the game returns each block's
        // own replaceable flag, which is also set for water, lava and plants such as grass.
        return m_60795_() || block instanceof FireBlock;
    }

    /** getFluidState: a liquid block's fluid, water in a waterlogged block */
    public FluidState m_60819_() {
        if (block instanceof LiquidBlock liquid) return liquid.fluid();
        return m_61138_(BlockStateProperties.f_61362_) && m_61143_(BlockStateProperties.f_61362_)
                ? new FluidState("water") : FluidState.EMPTY;
    }

    /** is: the block is in the tag */
    public boolean m_204336_(TagKey<Block> tag) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id != null && tag.contains(id);
    }

    /** getSoundType */
    public SoundType m_60827_() {
        // Every block gives the same sound type here, whereas the game returns the sound type set
        // on each block.
        return SoundType.f_56742_;
    }

    /** Forge's getSoundType for a position and the entity that hears it */
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return m_60827_();
    }

    /** getDestroySpeed: the hardness, -1 for unbreakable */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.destroyTime();
    }

    /** getDestroyProgress: the share of the block one tick of bare-handed mining takes */
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
        float hardness = m_60800_(level, pos);
        if (hardness < 0.0F) return 0.0F;
        // Worked example, a hardness of 1.5 gives 1 / 1.5 / 30 ≈ 0.022 per tick, about 45 ticks.
        // The game also multiplies by the player's dig speed (tool, enchantments, effects) and
        // divides by 100 instead of 30 when the player lacks the right tool; this stub ignores the
        // player entirely.
        return hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }

    /** isFaceSturdy: a full block is sturdy on every face */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Here only a full collision cube counts as sturdy, and then on all six faces; the game
        // tests the given face alone, so a bottom slab is sturdy on its underside there but on no
        // face here.
        return m_60812_(level, pos).m_83299_().equals(Shapes.m_83144_().m_83299_());
    }

    /** getDrops */
    public List<ItemStack> m_287290_(LootParams.Builder params) {
        return block.m_49635_(this, params);
    }

    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        // Always true here; Forge refuses blocks that need the correct tool when the player's held
        // item cannot harvest them.
        return true;
    }

    public boolean canDropFromExplosion(BlockGetter level, BlockPos pos, Explosion explosion) {
        return true;
    }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
        return block.m_7325_();
    }

    /** Fire spreads on no block in the stand-in. */
    public int getFlammability(BlockGetter level, BlockPos pos, Direction face) {
        return 0;
    }

    public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction face) {
        return 0;
    }

    public boolean isFireSource(LevelReader level, BlockPos pos, Direction face) {
        return false;
    }

    /** onCaughtFire: TNT would prime; the stand-in primes none */
    public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) {
    }

    /** spawnAfterBreak: what a block gives beside its drops, such as experience; none here */
    public void m_222967_(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    @Override
    public String toString() {
        // Gives "{name=value, ...}" from Map's own format, while the game prints
        // "[name=value,...]" with value names and no spaces.
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
