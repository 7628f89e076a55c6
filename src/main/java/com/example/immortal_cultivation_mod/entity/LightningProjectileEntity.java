package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The lightning spell's charge: it flies straight from its caster and calls a bolt down where it
 * hits a block or a living thing. The bolt strikes and ignites the living things around it as the
 * game's lightning does. What it does to the terrain is the spell's: where the caster allows
 * spells to change terrain the bolt sets fire, powers lightning rods and cleans copper as any
 * bolt does, and a large charge also blasts a small crater; elsewhere the bolt is only seen, lifted
 * out of the struck block, and the strike on the living things is dealt here.
 */
public class LightningProjectileEntity extends Projectile {
    private static final double SPEED = 2.0D;
    private static final double CRATER_RADIUS = 2.5D;
    private static final int CRATER_BLOCKS = 24;
    /** Blocks up to stone's blast resistance break; obsidian and harder stay. */
    private static final float CRATER_POWER = 6.0F;

    private boolean large;

    public LightningProjectileEntity(EntityType<? extends LightningProjectileEntity> type, Level level) {
        super(type, level);
    }

    /** A charge leaving the caster's eyes along their look; a large one also blasts a crater. */
    public LightningProjectileEntity(Level level, LivingEntity caster, boolean large) {
        this(ModEntities.LIGHTNING_PROJECTILE.get(), level);
        this.large = large;
        m_5602_(caster);
        m_146884_(caster.m_146892_());
        m_20256_(caster.m_20154_().m_82490_(SPEED));
    }

    /** The lightning spell cast by a player: a small charge shot where they look. */
    public static boolean cast(ServerPlayer caster) {
        return caster.m_284548_().m_7967_(new LightningProjectileEntity(caster.m_284548_(), caster, false));
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        HitResult hit = m_9236_().m_45547_(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        double nearest = Double.MAX_VALUE;
        for (Entity entity : m_9236_().m_6249_(this, new AABB(from, to).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity && entity.m_6084_() && entity != m_19749_())) {
            Vec3 at = entity.m_20191_().m_82400_(0.3D).m_82371_(from, to).orElse(null);
            if (at != null && from.m_82557_(at) < nearest) {
                nearest = from.m_82557_(at);
                hit = new EntityHitResult(entity, at);
            }
        }
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
            m_6532_(hit);
        } else {
            m_146884_(from.m_82549_(m_20184_()));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (m_9236_() instanceof ServerLevel level) {
            strike(level, result.m_82450_());
            m_146870_();
        }
    }

    private void strike(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        if (m_19749_() instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        if (BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, this).allowed()) {
            bolt.m_146884_(at);
        } else {
            // A bolt's first tick powers a rod and cleans copper in the block it stands in, even
            // a bolt only seen: it stands in the first open cell above.
            BlockPos cell = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 1.0E-6D, at.f_82481_);
            if (!level.m_8055_(cell).m_60795_()) {
                while (!level.m_8055_(cell).m_60795_() && cell.m_123342_() < level.m_151558_()) {
                    cell = cell.m_7494_();
                }
                at = new Vec3(at.f_82479_, cell.m_123342_() + 0.01D, at.f_82481_);
            }
            bolt.m_20874_(true);
            bolt.m_146884_(at);
            // A bolt only seen strikes nobody: its strike on those around it is dealt here, once.
            AABB around = new AABB(at.f_82479_ - 3.0D, at.f_82480_ - 3.0D, at.f_82481_ - 3.0D,
                    at.f_82479_ + 3.0D, at.f_82480_ + 9.0D, at.f_82481_ + 3.0D);
            for (Entity entity : level.m_6249_(bolt, around, Entity::m_6084_)) {
                if (!ForgeEventFactory.onEntityStruckByLightning(entity, bolt)) {
                    entity.m_8038_(level, bolt);
                }
            }
        }
        level.m_7967_(bolt);
        if (large) {
            Vec3 centre = at;
            long seed = BlockPos.m_274446_(at).m_121878_();
            SpellDestruction.area(level, this, new AABB(at, at).m_82400_(CRATER_RADIUS), at, CRATER_BLOCKS,
                    CRATER_POWER, pos -> SpellDestruction.fractured(pos, centre, CRATER_RADIUS, CRATER_RADIUS, seed),
                    null, count -> { });
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Large", large);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        large = tag.m_128471_("Large");
    }
}
