/*
 * Declares every block of the mod, each as a supplier queued in one deferred register, so a block
 * is built only after register(modBus) has been called and Forge fills the block registry. Several
 * entries define their behaviour inline in anonymous subclasses, such as the helm's facing and the
 * true fire's need for support. The special flames and the realm scrolls are registered in loops
 * over their enums and kept in a map and a list that ModBlockEntities reads to bind its types, so
 * those collections must be complete once the class has initialised.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlock;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks. Each entry comes in with its class.
 */
public final class ModBlocks {
    /**
     * Must stay the first field: the fields below register into it as the class initialises, in
     * the order they are written, and would meet null if it came later.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "immortal_cultivation_mod");

    /**
     * The four tiers share LingzhouCoreBlock and the same properties through lingzhouCore,
     * differing only by tier; ModBlockEntities binds all four to one entity type.
     */
    public static final RegistryObject<Block> LINGZHOU_CORE_LOW = lingzhouCore("lingzhou_core_low", LingzhouTier.LOW);
    public static final RegistryObject<Block> LINGZHOU_CORE_MEDIUM = lingzhouCore("lingzhou_core_medium", LingzhouTier.MEDIUM);
    public static final RegistryObject<Block> LINGZHOU_CORE_HIGH = lingzhouCore("lingzhou_core_high", LingzhouTier.HIGH);
    public static final RegistryObject<Block> LINGZHOU_CORE_SECT = lingzhouCore("lingzhou_core_sect", LingzhouTier.SECT);
    /**
     * Placed facing the player, so it faces away from the ship's bow when placed looking forward.
     */
    public static final RegistryObject<Block> LINGZHOU_HELM = BLOCKS.register("lingzhou_helm",
            () -> new HorizontalDirectionalBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F)) {
                @Override
                protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
                    // Only the facing is declared, so this block's state holds nothing else.
                    builder.m_61104_(f_54117_);
                }

                @Override
                public BlockState m_5573_(BlockPlaceContext context) {
                    // Built from the default state, not from the parent's placement state, so it
                    // never returns null and carries no other property.
                    return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
                }
            });

    /**
     * Its shape runs 0 to 20 upward against a block height of 16, so the ding reaches 4 units into
     * the block above; it spans 2 to 14 across.
     */
    public static final RegistryObject<Block> CU_TIE_XIAODING = BLOCKS.register("cu_tie_xiaoding",
            () -> new DingBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.5F, 6.0F), 10, false,
                    Block.m_49796_(2.0, 0.0, 2.0, 14.0, 20.0, 14.0)));
    /**
     * Shape from 0 to 30 upward: it reaches 14 units into the block above, 2 short of that block's
     * top.
     */
    public static final RegistryObject<Block> QINGTONG_YINHUO_DING = BLOCKS.register("qingtong_yinhuo_ding",
            () -> new DingBlock(BlockBehaviour.Properties.m_284310_().m_60913_(4.0F, 8.0F), 15, true,
                    Block.m_49796_(1.0, 0.0, 1.0, 15.0, 30.0, 15.0)));
    /** The Three-Sun ding: its body stands on legs above its own block. */
    public static final RegistryObject<Block> CHI_JIN_SANYANG_DING = BLOCKS.register("chi_jin_sanyang_ding",
            () -> new DingBlock(BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 12.0F), 20, true,
                    Shapes.m_83110_(Block.m_49796_(4.0, 0.0, 4.0, 12.0, 10.0, 12.0),
                            Block.m_49796_(0.0, 10.0, 0.0, 16.0, 36.0, 16.0))));
    /**
     * Both rocks share the GEO_ROCK entity type; this registry name is also what modelName
     * returns, so the model, texture and animation files must carry it.
     */
    public static final RegistryObject<Block> CHITONG_SUI = BLOCKS.register("chitong_sui",
            () -> new GeoRockBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    public static final RegistryObject<Block> YUNWEN_SILVER_CRYSTAL = BLOCKS.register("yunwen_silver_crystal",
            () -> new GeoRockBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    /** The herb, registered with the alchemy's herbs. */
    public static final RegistryObject<Block> QINGLING_GRASS = AlchemyContent.PLANT_BLOCKS.get("qingling_grass");
    /** The spirit wood's log, a log of the spirit trees. */
    public static final RegistryObject<Block> LINGMU_LOG = BLOCKS.register("lingmu_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    /** A thousand-year spirit wood's heart, a wooden body for forging. */
    public static final RegistryObject<Block> QIANNIAN_LINGMU_HEART = BLOCKS.register("qiannian_lingmu_heart",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    /** The spirit trees' leaves; a mature tree struck by lightning may hold the wood flame. */
    public static final RegistryObject<Block> LINGMU_LEAVES = BLOCKS.register("lingmu_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F)));
    /** True fire: burns on a solid block and goes out the moment that block is gone; it never spreads. */
    public static final RegistryObject<Block> ZHEN_FIRE = BLOCKS.register("zhen_fire",
            () -> new LingFireBlock(BlockBehaviour.Properties.m_284310_()) {
                // Reads only the block below and its upward face, so the fire stands or falls with
                // its support and ignores its sides.
                @Override
                public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
                    return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
                }

                @Override
                public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                        BlockPos pos, BlockPos neighborPos) {
                    // Reruns the survival check on each neighbour update and, when it fails, swaps
                    // in the default state of Blocks.f_50016_, which puts the fire out once its
                    // support is gone.
                    return state.m_60710_(level, pos) ? state : Blocks.f_50016_.m_49966_();
                }
            });
    /** Qi fire: it burns what stands in it and its Qi, never spreads nor goes out. */
    public static final RegistryObject<Block> LING_FIRE = BLOCKS.register("ling_fire",
            () -> new QiFireBlock(BlockBehaviour.Properties.m_284310_()));
    /** A placed special flame of each kind, named by the kind's id ("crimson_fire"...). */
    public static final Map<FlameKind, RegistryObject<Block>> SPIRIT_FLAMES = spiritFlames();
    /**
     * The two tables share their properties; each has its own entity type in ModBlockEntities.
     */
    public static final RegistryObject<Block> RESTRICTION_TABLE = BLOCKS.register("restriction_table",
            () -> new RestrictionTableBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.5F, 6.0F)));
    public static final RegistryObject<Block> TALISMAN_DRAWING_TABLE = BLOCKS.register("talisman_drawing_table",
            () -> new TalismanDrawingTableBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.5F, 6.0F)));
    /** Keeps spirit stones and gives them out on a right click. */
    public static final RegistryObject<Block> SPIRIT_VEIN_CENTER = BLOCKS.register("spirit_vein_center",
            () -> new SpiritVeinCenterBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    /** The stone the void ruins stand on. */
    public static final RegistryObject<Block> VOID_STONE = BLOCKS.register("void_stone",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A barrier that locks space: it cannot be broken. */
    public static final RegistryObject<Block> SUOKONG_BARRIER = BLOCKS.register("suokong_barrier",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    /** One scroll block for each realm. */
    public static final List<RegistryObject<Block>> REALM_SPELL_SCROLLS = java.util.Arrays.stream(RealmSpellScrollBlock.Realm.values())
            .map(realm -> BLOCKS.register(realm.name().toLowerCase(Locale.ROOT) + "_spell_scroll_block",
                    () -> (Block) new RealmSpellScrollBlock(realm, BlockBehaviour.Properties.m_284310_().m_60978_(0.5F))))
            .toList();

    /**
     * Not instantiated; everything here is static.
     */
    private ModBlocks() {
    }


    public static void register(IEventBus modBus) {
        // Call once with the mod event bus; until then no block exists and get() on these entries
        // cannot be used.
        BLOCKS.register(modBus);
    }

    private static Map<FlameKind, RegistryObject<Block>> spiritFlames() {
        // An EnumMap keeps the flames in FlameKind's declared order, which is also the order in
        // which ModBlockEntities adds them.
        Map<FlameKind, RegistryObject<Block>> flames = new EnumMap<>(FlameKind.class);
        for (FlameKind kind : FlameKind.values()) {
            // Kinds that are not special get no block, so SPIRIT_FLAMES.get returns null for them.
            if (kind.special()) {
                // Registered under the kind's own id, so special kinds need distinct ids that
                // clash with no other block name here.
                flames.put(kind, BLOCKS.register(kind.id(),
                        () -> new SpiritFlameBlock(kind, BlockBehaviour.Properties.m_284310_())));
            }
        }
        return flames;
    }

    /**
     * Every tier gets identical properties; the tier alone tells the cores apart.
     */
    private static RegistryObject<Block> lingzhouCore(String name, LingzhouTier tier) {
        return BLOCKS.register(name, () -> new LingzhouCoreBlock(tier,
                BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F)));
    }
}
