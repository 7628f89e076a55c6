package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlock;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks. Each entry comes in with its class.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "immortal_cultivation_mod");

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
                    builder.m_61104_(f_54117_);
                }

                @Override
                public BlockState m_5573_(BlockPlaceContext context) {
                    return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
                }
            });

    private ModBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    private static RegistryObject<Block> lingzhouCore(String name, LingzhouTier tier) {
        return BLOCKS.register(name, () -> new LingzhouCoreBlock(tier,
                BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F)));
    }
}
