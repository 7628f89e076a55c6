// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks this project names, under their obfuscated field names. */
public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(props().m_60910_()));
    public static final Block AIR = f_50016_;
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block STONE = f_50069_;
    /** DRIPSTONE_BLOCK */
    public static final Block f_152550_ = register("dripstone_block", new Block(props().m_60913_(1.5F, 1.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props().m_60913_(2.0F, 3.0F)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = OAK_PLANKS;
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(props().m_60978_(0.6F)));
    /** GRASS: the plant, which nothing stands on */
    public static final Block f_50034_ = register("grass", new Block(props().m_60910_()));
    /** STONE_BRICKS */
    public static final Block f_50222_ = register("stone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    /** POLISHED_BLACKSTONE_BRICKS */
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    /** CRYING_OBSIDIAN */
    public static final Block f_50723_ = register("crying_obsidian", new Block(props().m_60913_(50.0F, 1200.0F)));
    /** AMETHYST_BLOCK */
    public static final Block f_152490_ = register("amethyst_block", new Block(props().m_60978_(1.5F)));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(props().m_60913_(3.0F, 6.0F)));
    /** OXIDIZED_COPPER */
    public static final Block f_152501_ = register("oxidized_copper", new Block(props().m_60913_(3.0F, 6.0F)));
    /** LIGHTNING_ROD */
    public static final Block f_152587_ = register("lightning_rod", new LightningRodBlock(props().m_60913_(3.0F, 6.0F)));
    /** LAVA */
    public static final Block f_49991_ = register("lava", new LiquidBlock("lava", props()));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock("water", props().m_60978_(100.0F)));
    /** TORCH */
    public static final Block f_50081_ = register("torch", new TorchBlock(props().m_60910_().m_60966_()));
    /** OAK_SLAB: a full cube here, as the stand-in's shapes are */
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(props().m_60913_(2.0F, 3.0F)));
    /** CAMPFIRE */
    public static final Block f_50683_ = register("campfire", new CampfireBlock(props().m_60978_(2.0F)));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new FireBlock(props()));
    /** SOUL_FIRE */
    public static final Block f_50084_ = register("soul_fire", new Block(props().m_60910_()));
    /** SPRUCE_LOG */
    public static final Block f_50005_ = register("spruce_log", new RotatedPillarBlock(props().m_60978_(2.0F)));
    /** DARK_OAK_LOG */
    public static final Block f_50009_ = register("dark_oak_log", new RotatedPillarBlock(props().m_60978_(2.0F)));
    /** SPRUCE_PLANKS */
    public static final Block f_50741_ = register("spruce_planks", new Block(props().m_60913_(2.0F, 3.0F)));
    /** DARK_OAK_PLANKS */
    public static final Block f_50745_ = register("dark_oak_planks", new Block(props().m_60913_(2.0F, 3.0F)));
    /** SPRUCE_STAIRS */
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(props().m_60913_(2.0F, 3.0F)));
    /** SPRUCE_FENCE */
    public static final Block f_50479_ = register("spruce_fence", new FenceBlock(props().m_60913_(2.0F, 3.0F)));
    /** GLASS_PANE */
    public static final Block f_50185_ = register("glass_pane", new IronBarsBlock(props().m_60978_(0.3F)));
    /** WHITE_WOOL */
    public static final Block f_50041_ = register("white_wool", new Block(props().m_60978_(0.8F)));
    /** RED_WOOL */
    public static final Block f_50102_ = register("red_wool", new Block(props().m_60978_(0.8F)));
    /** GLOWSTONE */
    public static final Block f_50108_ = register("glowstone", new Block(props().m_60978_(0.3F)));
    /** LANTERN */
    public static final Block f_50681_ = register("lantern", new Block(props().m_60978_(3.5F)));
    /** OAK_DOOR */
    public static final Block f_50154_ = register("oak_door", new DoorBlock(props().m_60978_(3.0F)));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(props().m_60978_(2.5F)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(props().m_60978_(0.5F)));
    /** CRAFTING_TABLE */
    public static final Block f_50221_ = register("crafting_table", new Block(props().m_60978_(2.5F)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(props().m_60913_(-1.0F, 3600000.0F)));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(props().m_60913_(50.0F, 1200.0F)));
    /** GOLD_BLOCK */
    public static final Block f_50074_ = register("gold_block", new Block(props().m_60913_(3.0F, 6.0F)));
    /** IRON_BLOCK */
    public static final Block f_50075_ = register("iron_block", new Block(props().m_60913_(5.0F, 6.0F)));
    /** COPPER_BLOCK */
    public static final Block f_152504_ = COPPER_BLOCK;
    /** FURNACE, SMOKER, BLAST_FURNACE: lit while they burn */
    public static final Block f_50094_ = register("furnace", new AbstractFurnaceBlock(props().m_60978_(3.5F)));
    /**
     * Smoker and blast furnace are plain furnace blocks here, the same kind and strength as the
     * furnace; in the game each is a block class of its own built on an abstract furnace class.
     */
    public static final Block f_50619_ = register("smoker", new AbstractFurnaceBlock(props().m_60978_(3.5F)));
    public static final Block f_50620_ = register("blast_furnace", new AbstractFurnaceBlock(props().m_60978_(3.5F)));
    /** A stone-like block the flame impact test strikes; which of the game's it is is not known here. */
    public static final Block f_50394_ = register("f_50394_", new Block(props().m_60913_(1.5F, 6.0F)));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(props().m_60978_(0.5F)));
    /** STONE_SLAB: a full cube here, as the stand-in's shapes are */
    public static final Block f_50404_ = register("stone_slab", new Block(props().m_60913_(2.0F, 6.0F)));

    private Blocks() {
    }

    /**
     * Each block here starts from bare default properties with only strength or no-collision added
     * below, so unlike the game no block gets a map colour, sound, light level (glowstone and
     * torch give none) or a need for the right tool to drop, and lava gets no strength at all.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation(id), block);
        return block;
    }
}
