// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    /** DESTROY_TYPES: one crumbling overlay per breaking stage, 0 to 9 */
    public static final List<RenderType> f_119229_ = IntStream.range(0, 10)
            .mapToObj(stage -> RenderType.m_110494_(
                    new ResourceLocation("textures/block/destroy_stage_" + stage + ".png")))
            .toList();
}
