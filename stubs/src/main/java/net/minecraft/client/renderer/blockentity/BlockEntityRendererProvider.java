// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a block entity renderer. */
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** What a renderer is made with; the stand-in's holds nothing. */
    /** create */
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {
    }
}
