// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    /** THIS_ENTITY */
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("this_entity");
    /** KILLER_ENTITY */
    public static final LootContextParam<Entity> f_81458_ = new LootContextParam<>("killer_entity");
    /** ORIGIN */
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
    /** BLOCK_ENTITY */
    public static final LootContextParam<BlockEntity> f_81462_ = new LootContextParam<>("block_entity");
    /** TOOL */
    public static final LootContextParam<ItemStack> f_81463_ = new LootContextParam<>("tool");
    /** EXPLOSION_RADIUS */
    public static final LootContextParam<Float> f_81464_ = new LootContextParam<>("explosion_radius");

    private LootContextParams() {
    }
}
