package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponSkillAttack;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A blade of outward Qi released from a weapon, by a player or an NPC. Its size and terrain budget
 * grow with the damage it carries; it flies straight, hits each living thing it meets once (an
 * NPC's blade only its target). It cuts blocks only when its release allowed it: a player's heavy
 * attack with terrain breaking turned on, or an NPC's where mobs may grief. It is no projectile:
 * arrows' deflections and hit rules don't apply to it, but a forcefield meets it by its shape and
 * may turn it back.
 *
 * <p>The blade is 36 sections along its crescent (see ExternalQiVfxShape), each with its share of
 * the terrain budget. A section whose middle or either end meets a block it may not cut, or that
 * has spent its share, is consumed: it cuts and hits no more and is no longer drawn, while the rest fly on. The blade
 * ends when no section is left or it has flown its distance. Each step, with its sections, is
 * sent to the players near as the blade's SkillEffect.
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
    /** The step along the flight at which the blade meets terrain and targets. */
    private static final double SAMPLE = 0.25D;
    /** The places along the blade to either side of its centre at which its reach is measured. */
    private static final int SUPPORT_STEPS = 72;

    private float damage;
    private double radius = BASE_RADIUS;
    private final int[] sectionBlocks = new int[ExternalQiVfxShape.sectionCount(BASE_RADIUS)];
    private ExternalQiVfxShape.BladeMask sections = ExternalQiVfxShape.allSections(BASE_RADIUS);
    /** The blocks already cut, which a queued cut may leave standing for a while. */
    private final Set<Long> cut = new HashSet<>();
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
     * An NPC sends a blade of this damage at its target, flying at most range blocks; it hits only
     * that target. Its radius is the base radius grown with the damage, and it cuts terrain where
     * mobs may grief.
     */
    public static boolean releaseNpc(LivingEntity owner, LivingEntity target, double range, float damage, double radius,
            String element, int stage, boolean cone) {
        if (owner.m_9236_().f_46443_ || target == null || !owner.m_6084_()) {
            return false;
        }
        Vec3 forward = target.m_20191_().m_82399_().m_82546_(owner.m_146892_()).m_82541_();
        WeaponQiSlashEntity slash = launch(owner, forward, damage,
                damageScaledRadius(radius, damage, HigherWeaponPayloads.MAX_QI_WIDTH), stage, cone);
        slash.maxDistance = range;
        slash.restrictedTarget = target.m_20148_();
        slash.element = element;
        slash.terrainBreaking = owner.m_9236_().m_46469_().m_46207_(GameRules.f_46132_)
                && BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.EXTERNAL_QI);
        return owner.m_9236_().m_7967_(slash);
    }

    /**
     * A whip's lash of Qi, level along the player's look: its damage sets its terrain budget, the
     * Qi it carries its size; it flies range blocks and never cuts terrain.
     */
    public static boolean releaseWhip(Player player, float damage, float qi, double range) {
        if (player.m_9236_().f_46443_) {
            return false;
        }
        WeaponQiSlashEntity slash = launch(player, player.m_20154_(), damage,
                damageScaledRadius(BASE_RADIUS, qi, HigherWeaponPayloads.MAX_QI_WIDTH), 2, false);
        slash.maxDistance = range;
        return player.m_9236_().m_7967_(slash);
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
        slash.shareBlocks(damageScaledBlockBudget(damage));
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

    /**
     * How far the blade reaches from its centre along the direction, tips and thickness included,
     * as its flight and release stage lay it now: what a forcefield meets of it.
     */
    public double forcefieldSupport(Vec3 direction) {
        Vec3 motion = m_20184_();
        Vec3 forward = motion.m_82556_() > 1.0E-8D ? motion.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 axis = ExternalQiVfxShape.axis(forward, stage());
        double across = Math.abs(forward.m_82537_(axis).m_82541_().m_82526_(direction));
        double support = 0.0D;
        for (int step = -SUPPORT_STEPS; step <= SUPPORT_STEPS; step++) {
            double along = (double) step / SUPPORT_STEPS;
            support = Math.max(support, ExternalQiVfxShape.crescent(Vec3.f_82478_, forward, axis, radius, along)
                    .m_82526_(direction) + ExternalQiVfxShape.halfThickness(radius)
                    * ExternalQiVfxShape.bladeTaper(radius, along) * across);
        }
        return support;
    }

    /** A forcefield turns the blade: it flies on with this motion. */
    public void forcefieldBounce(Vec3 motion) {
        m_20256_(motion);
    }

    /** The blade's motion each tick. */
    public Vec3 forcefieldMovement() {
        return m_20184_();
    }

    /** Who released the blade. */
    public LivingEntity forcefieldOwner() {
        return owner();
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
        double length = motion.m_82553_();
        if (length > 0.0D) {
            Vec3 forward = motion.m_82490_(1.0D / length);
            Vec3 axis = ExternalQiVfxShape.axis(forward, stage());
            for (double along = 0.0D; along < length; along += SAMPLE) {
                Vec3 center = from.m_82549_(forward.m_82490_(along));
                meetTerrain(center, forward, axis);
                hitEntities(center, forward, axis);
                if (isSpent()) {
                    end(from, center);
                    return;
                }
            }
        }
        Vec3 to = from.m_82549_(motion);
        m_146884_(to);
        travelled += length;
        if (travelled >= maxDistance || length <= 0.0D) {
            end(from, to);
        } else {
            show(from, to);
        }
    }

    /** The release stage of the blade's axis: 0 rising, 1 falling, 2 level (a cone too). */
    private int stage() {
        HigherWeaponPayloads.Visual visual = visual();
        return visual == HigherWeaponPayloads.Visual.QI_RISING ? 0 : visual == HigherWeaponPayloads.Visual.QI_FALLING ? 1 : 2;
    }

    private boolean isSpent() {
        return sections.low() == 0L && sections.high() == 0L;
    }

    /** The points of a section across the blade's thickness, a quarter block apart, at its middle. */
    private Vec3[] sectionPoints(int section, Vec3 center, Vec3 forward, Vec3 axis) {
        double middle = (ExternalQiVfxShape.particleStart(radius, section) + ExternalQiVfxShape.particleEnd(radius, section)) * 0.5D;
        Vec3 point = ExternalQiVfxShape.crescent(center, forward, axis, radius, middle);
        Vec3 normal = axis.m_82537_(forward);
        double thickness = ExternalQiVfxShape.halfThickness(radius) * ExternalQiVfxShape.bladeTaper(radius, middle);
        int steps = (int) Math.ceil(thickness / SAMPLE);
        Vec3[] points = new Vec3[steps * 2 + 1];
        for (int step = -steps; step <= steps; step++) {
            points[step + steps] = point.m_82549_(normal.m_82490_(steps == 0 ? 0.0D : thickness * step / steps));
        }
        return points;
    }

    /**
     * Each active section passes through air and through the blocks it cuts across its thickness,
     * as outward Qi of its owner (see SpellDestruction), paying each from its share. It is
     * consumed once its share is spent, and where its middle or either end of its span meets a
     * block it may not cut.
     */
    private void meetTerrain(Vec3 center, Vec3 forward, Vec3 axis) {
        ServerLevel level = m_9236_() instanceof ServerLevel server ? server : null;
        for (int section = 0; section < sectionBlocks.length; section++) {
            Vec3[] points = sectionPoints(section, center, forward, axis);
            for (int index = 0; index < points.length && sections.active(section); index++) {
                BlockPos pos = BlockPos.m_274446_(points[index]);
                if (cut.contains(pos.m_121878_()) || m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos).m_83281_()) {
                    continue;
                }
                if (terrainBreaking && sectionBlocks[section] > 0 && level != null
                        && SpellDestruction.canExternalQiBreakBlock(level, pos, owner())
                        && SpellDestruction.breakExternalQiBlock(level, pos, true, owner())) {
                    cut.add(pos.m_121878_());
                    if (--sectionBlocks[section] == 0) {
                        sections = sections.without(section);
                    }
                } else if (index == points.length / 2) {
                    sections = sections.without(section);
                }
            }
            for (double end : new double[] {ExternalQiVfxShape.particleStart(radius, section),
                    ExternalQiVfxShape.particleEnd(radius, section)}) {
                BlockPos pos = BlockPos.m_274446_(ExternalQiVfxShape.crescent(center, forward, axis, radius, end));
                if (sections.active(section) && !cut.contains(pos.m_121878_())
                        && !m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos).m_83281_()
                        && !(terrainBreaking && level != null && SpellDestruction.canExternalQiBreakBlock(level, pos, owner()))) {
                    sections = sections.without(section);
                }
            }
        }
    }

    /** Hits, once, each living thing (an NPC's blade only its target) an active section meets. */
    private void hitEntities(Vec3 center, Vec3 forward, Vec3 axis) {
        LivingEntity owner = owner();
        double reach = ExternalQiVfxShape.bladeReach(radius) + ExternalQiVfxShape.halfThickness(radius);
        double halfSection = ExternalQiVfxShape.bladeReach(radius) / sectionBlocks.length + SAMPLE * 0.5D;
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(reach + 1.0D),
                entity -> entity != owner && entity.m_6084_() && !hit.contains(entity.m_20148_())
                        && (restrictedTarget == null || restrictedTarget.equals(entity.m_20148_())))) {
            AABB box = target.m_20191_().m_82400_(halfSection);
            search:
            for (int section = 0; section < sectionBlocks.length; section++) {
                if (sections.active(section)) {
                    for (Vec3 point : sectionPoints(section, center, forward, axis)) {
                        if (box.m_82390_(point)) {
                            hit.add(target.m_20148_());
                            target.m_6469_(m_269291_().m_269104_(this, owner), damage);
                            break search;
                        }
                    }
                }
            }
        }
    }

    /** Shows the blade's step to the players near. */
    private void show(Vec3 from, Vec3 to) {
        if (m_9236_() instanceof ServerLevel level) {
            SpellVfxPayloads.sendNear(level, to, new HigherWeaponPayloads.SkillEffect(level.m_46472_().m_135782_(), visual(),
                    from, to, (float) radius, level.m_46467_(), CultivationFlightTrail.color(element), sections, m_19879_()));
        }
    }

    /** The blade is gone: its clients clear it at once. */
    private void end(Vec3 from, Vec3 to) {
        sections = new ExternalQiVfxShape.BladeMask(0L, 0L);
        show(from, to);
        m_146870_();
    }

    /** Shares the blocks out among the active sections, the first of them taking what does not divide. */
    private void shareBlocks(int blocks) {
        Arrays.fill(sectionBlocks, 0);
        int active = 0;
        for (int section = 0; section < sectionBlocks.length; section++) {
            active += sections.active(section) ? 1 : 0;
        }
        for (int section = 0, given = 0; section < sectionBlocks.length && active > 0; section++) {
            if (sections.active(section)) {
                sectionBlocks[section] = blocks / active + (given++ < blocks % active ? 1 : 0);
            }
        }
    }

    /** The blocks the blade may still cut, over all its sections. */
    private int remainingBlocks() {
        return Arrays.stream(sectionBlocks).sum();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Damage", damage);
        tag.m_128347_("Radius", radius);
        tag.m_128405_("RemainingBlocks", remainingBlocks());
        tag.m_128385_("SectionBlocks", sectionBlocks.clone());
        tag.m_128356_("ActiveSections", sections.low());
        tag.m_128356_("ActiveSectionsHigh", sections.high());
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
        loadSections(tag);
        maxDistance = tag.m_128459_("MaxDistance");
        travelled = tag.m_128459_("Travelled");
        cone = tag.m_128471_("Cone");
        terrainBreaking = tag.m_128471_("BlockBreaking");
        m_20256_(new Vec3(tag.m_128459_("DirectionX"), tag.m_128459_("DirectionY"), tag.m_128459_("DirectionZ"))
                .m_82490_(tag.m_128459_("Speed")));
        this.f_19804_.m_135381_(VISUAL, tag.m_128451_("Visual"));
        hit.clear();
        tag.m_128437_("Hit", Tag.TAG_INT_ARRAY).forEach(id -> hit.add(NbtUtils.m_129233_(id)));
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        owner = null;
        restrictedTarget = tag.m_128403_("RestrictedTarget") ? tag.m_128342_("RestrictedTarget") : null;
        element = tag.m_128461_("Element");
        cut.clear();
    }

    /**
     * The sections and their shares. A blade saved with fewer, wider sections gives each of its
     * sections' blocks and state to the sections within it. Shares that do not add up to the
     * remaining blocks are shared out again among the active sections.
     */
    private void loadSections(CompoundTag tag) {
        int remaining = tag.m_128451_("RemainingBlocks");
        int[] saved = tag.m_128465_("SectionBlocks");
        sections = tag.m_128441_("ActiveSections")
                ? new ExternalQiVfxShape.BladeMask(tag.m_128454_("ActiveSections"), tag.m_128454_("ActiveSectionsHigh"))
                : ExternalQiVfxShape.allSections(radius);
        if (saved.length == 0 || sectionBlocks.length % saved.length != 0 || Arrays.stream(saved).sum() != remaining) {
            shareBlocks(remaining);
            return;
        }
        int children = sectionBlocks.length / saved.length;
        ExternalQiVfxShape.BladeMask wide = sections;
        if (children > 1) {
            sections = ExternalQiVfxShape.allSections(radius);
        }
        for (int section = 0; section < sectionBlocks.length; section++) {
            int parent = section / children;
            int child = section % children;
            sectionBlocks[section] = saved[parent] / children + (child < saved[parent] % children ? 1 : 0);
            if (children > 1 && !wide.active(parent)) {
                sections = sections.without(section);
            }
        }
    }
}
