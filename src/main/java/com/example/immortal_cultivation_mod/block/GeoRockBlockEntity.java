/*
 * Carries the animated model for each GeoRockBlock and for any other block bound to its type: it
 * holds the GeckoLib instance cache and names the model after its block. No animation controllers
 * are added, so nothing here starts an animation.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The animated model of a GeoRockBlock, named after its block. */
public class GeoRockBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GeoRockBlockEntity(BlockPos pos, BlockState state) {
        // Blocks use the shared GEO_ROCK type; the protected constructor lets a subclass supply
        // its own.
        this(ModBlockEntities.GEO_ROCK.get(), pos, state);
    }

    protected GeoRockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The block's registry path, such as "chitong_sui": the model, texture and animation files share it. */
    public String modelName() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(m_58900_().m_60734_());
        // A block with no registry key yields an empty name instead of null.
        return id == null ? "" : id.m_135815_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
