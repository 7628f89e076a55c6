package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Xuanjin beast, at a seal from 0 to 6 (6 the true form, the default), its size and health
 * those of its seal's form. A player can bind it to himself; it is wild while it has no owner. Its
 * companion state (seal, energy, cooldowns) is its owner's bond while the owner is about, else
 * its own. Each tick it keeps its bonuses, aura and vortex, and with its mind on it fights its
 * target: a paw strike in reach, else its claw (and, wild, its tails) from afar.
 */
public class XuanjinZhengEntity extends PathfinderMob {
    private UUID owner;
    /** The owner as bound, for when the level does not find him by id. */
    private Player ownerRef;
    /** Seal 6 and a full store: a wild true form. */
    private CompoundTag state = wild();
    private int actionTicks;
    private UUID huntTarget;

    public XuanjinZhengEntity(EntityType<? extends XuanjinZhengEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50000.0D)
                .m_22268_(Attributes.f_22284_, 350.0D)
                .m_22268_(Attributes.f_22279_, 0.42D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    private static CompoundTag wild() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Seal", 6);
        tag.m_128405_("Energy", XuanjinRules.stage(6).energy());
        return tag;
    }

    /** Binds the beast to the player at the seal; it shares the player's bond once he has one. */
    public void bind(Player player, int seal) {
        owner = player.m_20148_();
        ownerRef = player;
        setSeal(seal);
    }

    /** Sets it free as a wild true form with the given state; it has no owner from then on. */
    public void free(CompoundTag tag) {
        owner = null;
        ownerRef = null;
        state = tag.m_6426_();
        setSeal(6);
    }

    public boolean isFree() {
        return owner == null;
    }

    /** The owner where he is: in the level, else as bound. */
    public LivingEntity owner() {
        if (owner == null) return null;
        if (m_9236_() instanceof ServerLevel level && level.m_8791_(owner) instanceof Player player) return player;
        return ownerRef != null && owner.equals(ownerRef.m_20148_()) ? ownerRef : null;
    }

    /** The live companion state: the owner's bond where bound to one, else the beast's own. */
    public CompoundTag companionState() {
        if (owner != null && owner() instanceof Player player) {
            CompoundTag bond = XuanjinCompanion.state(player);
            if (bond != state && bond.m_128441_("Bond") && (!state.m_128441_("Bond")
                    || bond.m_128342_("Bond").equals(state.m_128342_("Bond")))) state = bond;
        }
        return state;
    }

    /** The seal it stands at: 6 is the true form. */
    public int seal() {
        return state == null ? 6 : companionState().m_128451_("Seal");
    }

    /** Sets the seal (0 to 6); the form's size and health follow it. */
    public void setSeal(int seal) {
        companionState().m_128405_("Seal", Math.max(0, Math.min(6, seal)));
        m_21051_(Attributes.f_22276_).m_22100_(XuanjinRules.stage(seal()).health());
        m_21153_(Math.min(m_21223_(), m_21233_()));
        m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = super.m_6972_(pose);
        float scale = XuanjinRules.stage(seal()).scale();
        return EntityDimensions.m_20395_(base.f_20377_ * scale, base.f_20378_ * scale);
    }

    /** Acts out the clip for so many ticks; its look is not drawn. */
    public void action(String clip, int ticks) {
        actionTicks = ticks;
    }

    public boolean isActing() {
        return actionTicks > 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (actionTicks > 0) actionTicks--;
        XuanjinCombat.tick(this, companionState());
        if (m_21525_()) return;
        LivingEntity target = m_5448_();
        if (target == null && huntTarget != null && level.m_8791_(huntTarget) instanceof LivingEntity hunted) target = hunted;
        if (target != null && (!target.m_6084_() || !XuanjinCombat.enemy(this, target))) target = null;
        // A wild beast takes up the nearest enemy within 30 blocks; an owned one its owner's foe.
        if (target == null && isFree()) target = XuanjinCombat.enemies(this, 30).stream().findFirst().orElse(null);
        if (target == null && owner() != null && owner().m_21188_() != null
                && XuanjinCombat.enemy(this, owner().m_21188_())) target = owner().m_21188_();
        m_6710_(target);
        huntTarget = target == null ? null : target.m_20148_();
        if (m_21223_() < m_21233_() * .9F) XuanjinCombat.command(this, companionState(), "devour", null);
        if (target == null || isActing()) return;
        double reach = (m_20205_() + target.m_20205_()) * .5D + 1.5D;
        if (m_20280_(target) <= reach * reach) {
            XuanjinCombat.basic(this, target);
            return;
        }
        if (!XuanjinCombat.command(this, companionState(), "claw", null) && isFree())
            XuanjinCombat.command(this, companionState(), "tails", null);
        if (!isActing()) m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0D);
    }

    /** The id of the player it is bound to; null while it is wild. */
    public UUID ownerId() {
        return owner;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128365_("Companion", companionState().m_6426_());
        if (m_5448_() != null) tag.m_128362_("HuntTarget", m_5448_().m_20148_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        state = tag.m_128441_("Companion") ? tag.m_128469_("Companion") : wild();
        huntTarget = tag.m_128403_("HuntTarget") ? tag.m_128342_("HuntTarget") : null;
        setSeal(seal());
    }
}
