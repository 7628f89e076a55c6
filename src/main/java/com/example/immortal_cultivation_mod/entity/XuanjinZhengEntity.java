package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Xuanjin beast, at a seal from 0 to 6 (6 the true form, the default). Its companion state and arts come with the companion area; until then
 * it is a plain mob of its true form's health, armour, speed and follow range, which a player can
 * bind to himself and which is wild while it has no owner.
 */
public class XuanjinZhengEntity extends PathfinderMob {
    private UUID owner;
    /** 0 to 6; the true form (6) until a player binds it lower. */
    private int seal = 6;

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

    /** Binds the beast to the player; the seal it is bound at is the companion area's. */
    public void bind(Player player, int seal) {
        owner = player.m_20148_();
        setSeal(seal);
    }

    /** The seal it stands at: 6 is the true form. */
    public int seal() {
        return seal;
    }

    public void setSeal(int seal) {
        this.seal = Math.max(0, Math.min(6, seal));
    }

    /** The id of the player it is bound to; null while it is wild. */
    public UUID ownerId() {
        return owner;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Seal", seal);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        setSeal(tag.m_128441_("Seal") ? tag.m_128451_("Seal") : 6);
    }
}
