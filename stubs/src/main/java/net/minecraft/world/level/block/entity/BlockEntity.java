// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockEntity {
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    /** The level under its plain name, set with f_58857_. */
    protected Level level;
    /** The position under its plain name, set with f_58858_. */
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.worldPosition = f_58858_;
        this.blockState = state;
    }

    /** loadStatic: the block entity the tag's id names, loaded from the tag; null for an unknown id */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        BlockEntityType<?> type = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
        if (type == null) return null;
        BlockEntity blockEntity = type.m_155264_(pos, state);
        blockEntity.m_142466_(tag);
        return blockEntity;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState */
    public void m_155250_(BlockState state) {
        blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        f_58857_ = level;
        this.level = level;
    }

    public void setChanged() {
        m_6596_();
    }

    public BlockPos getBlockPos() {
        return m_58899_();
    }

    /** Forge's render bounds: the block's own box */
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }

    /** setRemoved */
    public void m_7651_() {
        removed = true;
    }

    /** isRemoved */
    public boolean m_58901_() {
        return removed;
    }

    /** setChanged: the stand-in has no chunk to mark */
    public void m_6596_() {
    }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata */
    public final CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithId */
    public final CompoundTag m_187482_() {
        CompoundTag tag = m_187480_();
        tag.m_128359_("id", String.valueOf(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type)));
        return tag;
    }

    /** getUpdateTag */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** Forge's handleUpdateTag: a client loads the update tag */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** getUpdatePacket */
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }
}
