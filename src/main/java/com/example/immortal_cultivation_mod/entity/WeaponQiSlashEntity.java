package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponSkillAttack;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A blade of outward Qi released from a weapon, by a player or an NPC. Its size and terrain budget
 * grow with the damage it carries; it flies straight, hits each living thing it meets once (an
 * NPC's blade only its target), and stops at the first block it may not cut. It cuts blocks only
 * when its release allowed it: a player's heavy attack with terrain breaking turned on. It is no
 * projectile: arrows' deflections and hit rules don't apply to it.
 */
public class WeaponQiSlashEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(WeaponQiSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> VISUAL =
            SynchedEntityData.m_135353_(WeaponQiSlashEntity.class, EntityDataSerializers.f_135028_);
    private static final double BASE_RADIUS = 1.0D;
    private static final double SPEED = 1.5D;
    private static final double MAX_DISTANCE = 24.0D;
    private static final int MAX_BLOCK_BUDGET = 65_536;

    private float damage;
    private double radius = BASE_RADIUS;
    private int remainingBlocks;
    private double maxDistance = MAX_DISTANCE;
    private double travelled;
    private boolean cone;
    private boolean terrainBreaking;
    private final Set<UUID> hit = new HashSet<>();
    private UUID ownerId;
    private LivingEntity owner;
    private UUID restrictedTarget;
    private String element = "";

    public WeaponQiSlashEntity(EntityType<? extends WeaponQiSlashEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(RADIUS, (float) BASE_RADIUS);
        this.f_19804_.m_135372_(VISUAL, HigherWeaponPayloads.Visual.QI_LEVEL.ordinal());
    }

    /** The radius for this damage: base × √(1 + damage / 10), never above max. */
    public static double damageScaledRadius(double base, float damage, double max) {
        if (!(damage > 0.0F)) {
            return Math.min(base, max);
        }
        return Math.min(max, base * Math.sqrt(1.0D + damage / 10.0D));
    }

    /** The blocks a blade of this damage may cut in its life: sixteen per point, at most 65,536. */
    public static int damageScaledBlockBudget(float damage) {
        if (!(damage > 0.0F)) {
            return 0;
        }
        return (int) Math.min(MAX_BLOCK_BUDGET, Math.ceil(damage * 16.0D));
    }

    /**
     * An NPC sends a blade of this damage and radius at its target, flying at most range blocks;
     * it hits only that target.
     */
    public static boolean releaseNpc(LivingEntity owner, LivingEntity target, double range, float damage, double radius,
            String element, int stage, boolean cone) {
        if (owner.m_9236_().f_46443_ || target == null || !owner.m_6084_()) {
            return false;
        }
        Vec3 forward = target.m_20191_().m_82399_().m_82546_(owner.m_146892_()).m_82541_();
        WeaponQiSlashEntity slash = launch(owner, forward, damage, radius, stage, cone);
        slash.maxDistance = range;
        slash.restrictedTarget = target.m_20148_();
        slash.element = element;
        return owner.m_9236_().m_7967_(slash);
    }

    private static WeaponQiSlashEntity launch(LivingEntity owner, Vec3 forward, float damage, double radius, int stage,
            boolean cone) {
        WeaponQiSlashEntity slash = new WeaponQiSlashEntity(ModEntities.WEAPON_QI_SLASH.get(), owner.m_9236_());
        slash.owner = owner;
        slash.ownerId = owner.m_20148_();
        slash.m_146884_(owner.m_146892_());
        slash.m_20256_(forward.m_82490_(SPEED));
        slash.damage = damage;
        slash.setRadius(radius);
        slash.cone = cone;
        slash.f_19804_.m_135381_(VISUAL, HigherWeaponPayloads.Visual.qi(stage, cone).ordinal());
        slash.remainingBlocks = damageScaledBlockBudget(damage);
        return slash;
    }

    /** The one who released the blade, while it is in this level. */
    public LivingEntity owner() {
        if (owner == null && ownerId != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(ownerId) instanceof LivingEntity found) {
            owner = found;
        }
        return owner;
    }

    public static boolean release(Player player, int stage, boolean cone) {
        return release(player, stage, cone, false);
    }

    /**
     * A player in combat with outward release turned on sends the held weapon's Qi out as a blade
     * (stage 0 rising, 1 falling, 2 level, or a cone). It carries the weapon's damage and Qi bonus
     * and costs a tenth of the stored Qi.
     */
    public static boolean release(Player player, int stage, boolean cone, boolean heavy) {
        ItemStack stack = player.m_21205_();
        if (player.m_9236_().f_46443_ || !QiInfusedWeapon.outwardQiReleaseEnabled(player)
                || !CombatStateManager.inCombat(player) || !QiInfusedWeapon.isWeapon(stack)
                || QiInfusedWeapon.getQi(stack) <= 0.0D) {
            return false;
        }
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        float damage = attack.damage(100.0F);
        attack.consumeInjectedQi();
        Vec3 forward = player.m_20154_();
        double radius = ExternalQiSpaceFit.fit(player, forward, stage,
                damageScaledRadius(BASE_RADIUS, damage, HigherWeaponPayloads.MAX_QI_WIDTH), cone);
        WeaponQiSlashEntity slash = launch(player, forward, damage, radius, stage, cone);
        slash.terrainBreaking = heavy && BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.EXTERNAL_QI);
        return player.m_9236_().m_7967_(slash);
    }

    private void setRadius(double value) {
        this.radius = value;
        this.f_19804_.m_135381_(RADIUS, (float) value);
    }

    public double radius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public HigherWeaponPayloads.Visual visual() {
        return HigherWeaponPayloads.Visual.values()[this.f_19804_.m_135370_(VISUAL)];
    }

    /** A blade has no launch grace: from its first tick it meets forcefields like anything else. */
    public boolean forcefieldPassThrough() {
        return false;
    }

    public boolean allowsTerrainBreaking() {
        return terrainBreaking;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        hitEntities(from, motion);
        double length = motion.m_82553_();
        for (double along = 0.0D; along < length; along += 0.25D) {
            if (!passBlock(from.m_82549_(motion.m_82490_(along / length)))) {
                m_146870_();
                return;
            }
        }
        m_146884_(from.m_82549_(motion));
        travelled += length;
        if (travelled >= maxDistance) {
            m_146870_();
        }
    }

    private void hitEntities(Vec3 from, Vec3 motion) {
        LivingEntity owner = owner();
        AABB area = new AABB(from, from.m_82549_(motion)).m_82400_(radius + 1.0D);
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, area,
                entity -> entity != owner && entity.m_6084_() && !hit.contains(entity.m_20148_())
                        && (restrictedTarget == null || restrictedTarget.equals(entity.m_20148_())))) {
            Vec3 centre = target.m_20191_().m_82399_();
            double along = Math.max(0.0D, Math.min(1.0D,
                    centre.m_82546_(from).m_82526_(motion) / Math.max(1.0E-6D, motion.m_82556_())));
            double reach = radius + target.m_20205_() * 0.5D;
            if (from.m_82549_(motion.m_82490_(along)).m_82557_(centre) <= reach * reach) {
                hit.add(target.m_20148_());
                target.m_6469_(m_269291_().m_269104_(this, owner), damage);
            }
        }
    }

    /**
     * Whether the blade goes on past this point: through air, or through blocks it cuts. It cuts
     * as outward Qi of its owner (see SpellDestruction), and stops at a block it may not cut.
     */
    private boolean passBlock(Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        BlockState state = m_9236_().m_8055_(pos);
        if (state.m_60812_(m_9236_(), pos).m_83281_()) {
            return true;
        }
        if (!terrainBreaking || remainingBlocks <= 0 || !(m_9236_() instanceof ServerLevel level)
                || !SpellDestruction.canExternalQiBreakBlock(level, pos, owner())) {
            return false;
        }
        int reach = (int) Math.ceil(radius);
        for (BlockPos cut : BlockPos.m_121940_(pos.m_7918_(-reach, -reach, -reach), pos.m_7918_(reach, reach, reach))) {
            if (remainingBlocks > 0 && !level.m_8055_(cut).m_60795_()
                    && cut.m_203198_(point.f_82479_, point.f_82480_, point.f_82481_) <= (radius + 0.5D) * (radius + 0.5D)
                    && SpellDestruction.breakExternalQiBlock(level, cut, true, owner())) {
                remainingBlocks--;
            }
        }
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Damage", damage);
        tag.m_128347_("Radius", radius);
        tag.m_128405_("RemainingBlocks", remainingBlocks);
        tag.m_128347_("MaxDistance", maxDistance);
        tag.m_128347_("Travelled", travelled);
        tag.m_128379_("Cone", cone);
        tag.m_128379_("BlockBreaking", terrainBreaking);
        Vec3 motion = m_20184_();
        double speed = motion.m_82553_();
        Vec3 direction = speed > 0.0D ? motion.m_82490_(1.0D / speed) : Vec3.f_82478_;
        tag.m_128347_("DirectionX", direction.f_82479_);
        tag.m_128347_("DirectionY", direction.f_82480_);
        tag.m_128347_("DirectionZ", direction.f_82481_);
        tag.m_128347_("Speed", speed);
        tag.m_128405_("Visual", this.f_19804_.m_135370_(VISUAL));
        ListTag hitList = new ListTag();
        hit.forEach(id -> hitList.add(NbtUtils.m_129226_(id)));
        tag.m_128365_("Hit", hitList);
        if (ownerId != null) {
            tag.m_128362_("Owner", ownerId);
        }
        if (restrictedTarget != null) {
            tag.m_128362_("RestrictedTarget", restrictedTarget);
        }
        tag.m_128359_("Element", element);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        damage = tag.m_128457_("Damage");
        setRadius(tag.m_128459_("Radius"));
        remainingBlocks = tag.m_128451_("RemainingBlocks");
        maxDistance = tag.m_128459_("MaxDistance");
        travelled = tag.m_128459_("Travelled");
        cone = tag.m_128471_("Cone");
        terrainBreaking = tag.m_128471_("BlockBreaking");
        m_20256_(new Vec3(tag.m_128459_("DirectionX"), tag.m_128459_("DirectionY"), tag.m_128459_("DirectionZ"))
                .m_82490_(tag.m_128459_("Speed")));
        this.f_19804_.m_135381_(VISUAL, tag.m_128451_("Visual"));
        hit.clear();
        tag.m_128437_("Hit", 11).forEach(id -> hit.add(NbtUtils.m_129233_(id)));
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        owner = null;
        restrictedTarget = tag.m_128403_("RestrictedTarget") ? tag.m_128342_("RestrictedTarget") : null;
        element = tag.m_128461_("Element");
    }
}
