package com.example.immortal_cultivation_mod.magicritual.block;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The magic ritual blocks. Each entry comes in with its class.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "immortal_cultivation_mod");

    /** The heart of a formation, which its circle blocks lie around. */
    public static final RegistryObject<Block> MAGIC_CENTER_BLOCK = BLOCKS.register("magic_center_block",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    public static final RegistryObject<Block> MAGIC_CIRCLE_BLOCK = BLOCKS.register("magic_circle_block",
            () -> new MagicCircleBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    /** The ore the spirit stones are mined from. */
    public static final RegistryObject<Block> SPIRIT_ORE = BLOCKS.register("spirit_ore",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 3.0F)));

    private ModBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
