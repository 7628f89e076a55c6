/*
 * Horizontal-facing scroll block with no drawn model, tied to one cultivation realm; using or
 * breaking it yields one random spell scroll item whose spell belongs to that realm. The outline
 * and collision shape is built once for north from three boxes, rotated into the other three
 * directions at class load, and then chosen per state by facing. On the server, open picks a
 * reward through randomReward, drops it, plays a sound and destroys the block with its own drops
 * disabled, while the loot path rolls its own independent reward. Realm matching compares a
 * spell's required level text against the realm's name as a prefix.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RealmSpellScrollBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Coordinates are in sixteenths of a block: two low boxes side by side with a raised box over
     * their inner edges, all spanning z 2.25 to 13.75; the union is simplified once.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(9.6, 0.0, 2.25, 12.6, 2.55, 13.75),
            Block.m_49796_(7.5, 2.55, 2.25, 10.5, 5.55, 13.75),
            Block.m_49796_(5.4, 0.0, 2.25, 8.4, 2.55, 13.75)
    ).m_83296_();
    /**
     * Derived from NORTH_SHAPE, so these fields depend on being declared after it.
     */
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);
    /**
     * Fixed per block instance; decides which spell scrolls this block can give.
     */
    private final Realm realm;

    public RealmSpellScrollBlock(Realm realm, BlockBehaviour.Properties properties) {
        super(properties);
        this.realm = realm;
        // Default state faces north until placement picks a direction.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }


    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GeoRockBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placing player's horizontal direction, so the scroll turns toward the
        // player: a player looking east places it facing west.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, and that
        // rotation is then applied to the state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision use the same facing-based shape.
        return shapeFor(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.m_61143_(FACING));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return open(level, pos, player);
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        open(level, pos, player);
        // open's own result is discarded; the returned value depends only on whether the level is
        // client-side.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    private InteractionResult open(Level level, BlockPos pos, Player player) {
        // The client only reports success; the reward, sound and block removal happen on the
        // server so they occur once.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        ItemStack reward = this.randomReward(level);
        if (!reward.m_41619_()) {
            // Drops the stack as an item at the block; skipped, along with the sound, when the
            // realm has no matching scrolls.
            m_49840_(level, pos, reward);
            // Pitch lies in [0.9, 1.1): 0.9 plus 0.2 times a random float in [0, 1).
            level.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 0.9f, 0.9f + level.m_213780_().m_188501_() * 0.2f);
        }
        // Removed with drops disabled, so the loot path below does not add a second scroll; the
        // block is removed even when no reward was found.
        level.m_46953_(pos, false, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Breaking by other means rolls a fresh reward from the loot level's random source; no
        // candidate means no drop.
        ItemStack reward = this.randomReward(params.m_287258_());
        return reward.m_41619_() ? List.of() : List.of(reward);
    }

    private ItemStack randomReward(Level level) {
        // Scans the whole item registry on every call, keeping only spell scroll items whose spell
        // is known and belongs to this realm.
        List<Item> candidates = BuiltInRegistries.f_257033_.m_123024_().filter(item ->
                item instanceof ModItems.SpellScrollItem scroll && this.realm.matches(scroll.spellId())
        ).toList();
        if (candidates.isEmpty()) {
            return ItemStack.f_41583_;
        }
        // Uniform pick: with 4 candidates a random int 0 to 3 selects one, returned as that item's
        // default stack.
        return candidates.get(level.m_213780_().m_188503_(candidates.size())).m_7968_();
    }

    private static VoxelShape shapeFor(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            // Any facing other than east, south or west gets the north shape.
            default -> NORTH_SHAPE;
        };
    }

    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        // One-element array so the box callback can replace the growing union; it starts as the
        // empty shape.
        final VoxelShape[] rotated = {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape box = switch (facing) {
                // Works in whole-block units (0 to 1). East maps x,z to 1-z,x: the first north
                // box, x 0.6 to 0.7875 and z 0.140625 to 0.859375, becomes x 0.140625 to 0.859375
                // and z 0.6 to 0.7875; south and west apply the same turn twice and three times.
                case EAST -> Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX);
                case SOUTH -> Shapes.m_83048_(1.0 - maxX, minY, 1.0 - maxZ, 1.0 - minX, maxY, 1.0 - minZ);
                case WEST -> Shapes.m_83048_(minZ, minY, 1.0 - maxX, maxZ, maxY, 1.0 - minX);
                default -> Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            };
            rotated[0] = Shapes.m_83110_(rotated[0], box);
        });
        // Simplified again, since the union of separately rotated boxes can hold redundant pieces.
        return rotated[0].m_83296_();
    }

    /**
     * Each constant carries a name string used as a prefix test against a spell's required level.
     */
    public enum Realm {
        LIANQI("\u7ec3\u6c14"),
        ZHUJI("\u7b51\u57fa"),
        JINDAN("\u91d1\u4e39"),
        YUANYING("\u5143\u5a74"),
        HUASHEN("\u5316\u795e"),
        LIANXU("\u70bc\u865a"),
        HETI("\u5408\u4f53"),
        DACHENG("\u5927\u4e58"),
        DUJIE("\u6e21\u52ab");

        private final String realmName;

        Realm(String realmName) {
            this.realmName = realmName;
        }

        private boolean matches(String spellId) {
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            // Unknown spell ids never match; otherwise the required level must start with this
            // realm's name.
            return spell != null && spell.requiredLevel().startsWith(this.realmName);
        }
    }

    // Tries the held-item path first and falls back to the empty-hand path.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (result != InteractionResult.PASS) {
            return result;
        }
        return useWithoutItem(state, level, pos, player, hit);
    }

}
