// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A living entity: attributes, health, effects and equipment, and the damage path with the Forge
 * events posted where Forge posts them.
 */
public class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private boolean dead;
    /** xxa: sideways input */
    public float f_20900_;
    /** zza: forward input */
    public float f_20902_;
    /** yBodyRot */
    public float f_20883_;
    /** yBodyRotO: the body's turn at the end of the last tick */
    public float f_20884_;
    private float yHeadRot;
    /** yHeadRotO: the head's turn at the end of the last tick */
    public float f_20886_;
    private float speed;
    /** swing: only the clients see the arm move */
    public void m_6674_(InteractionHand hand) {
    }

    /** deathTime */
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = DefaultAttributes.supplier(type);
        if (defaults != null) {
            defaults.baseValues().forEach((attribute, value) -> m_21051_(attribute).m_22100_(value));
        }
        health = m_21233_();
    }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the max */
    public void m_21153_(float value) {
        health = Math.max(0, Math.min(value, m_21233_()));
    }

    /** heal: only while alive */
    public void m_5634_(float amount) {
        if (health > 0) {
            m_21153_(health + amount);
        }
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0;
    }

    /** isAlive */
    @Override
    public boolean m_6084_() {
        return !m_213877_() && !m_21224_();
    }

    /**
     * knockback: away from the direction (x, z), by the strength less the knockback resistance,
     * half the old horizontal motion kept, up 0.4 when on the ground
     */
    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0D - m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_);
        if (strength <= 0.0D || x * x + z * z < 1.0E-5D) return;
        Vec3 old = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
        m_20256_(new Vec3(old.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, old.f_82480_ / 2.0D + strength) : old.f_82480_,
                old.f_82481_ / 2.0D - push.f_82481_));
    }

    /** isPickable */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
        return m_6844_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND
                : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(net.minecraft.world.InteractionHand hand, ItemStack stack) {
        m_8061_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND
                : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getTicksUsingItem: how long the stack in use has been held */
    public int m_21252_() {
        return m_6117_() ? useItem.m_41779_() - f_20936_ : 0;
    }

    /** broadcastBreakEvent: only tells watching clients, which the stand-in has none of */
    public void m_21166_(EquipmentSlot slot) {
    }

    /** isBlocking: whether a raised shield faces the hit; nothing raises one here */
    public boolean m_21254_() {
        return false;
    }

    /** hurt */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()
                || source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMob = this;
        }
        boolean blocked = false;
        if (amount > 0 && m_21254_()) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                blocked = true;
            }
        }
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_6475_(source, amount - lastHurt);
        } else {
            f_19802_ = 20;
            m_6475_(source, amount);
        }
        lastHurt = amount;
        if (m_21224_() && !m_21262_(source)) {
            m_6667_(source);
        }
        return !blocked;
    }

    /** actuallyHurt: the hurt event, armor, the damage event, then the health */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurt) ? 0 : hurt.getAmount();
        if (amount <= 0) {
            return;
        }
        amount = m_21161_(source, amount);
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(damage) ? 0 : damage.getAmount();
        if (amount != 0) {
            m_21153_(m_21223_() - amount);
        }
    }

    /** getDamageAfterArmorAbsorb: wears the armor, then lowers the damage by the armor value */
    protected float m_21161_(DamageSource source, float amount) {
        m_6472_(source, amount);
        double armor = m_21133_(Attributes.f_22284_);
        double reduced = Math.max(armor * 0.2, Math.min(20, armor - amount / 2.0));
        return (float) (amount * (1 - reduced / 25));
    }

    /** getLastHurtByMob: the last living attacker */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** getLastHurtByMobTimestamp: the tick count at its last living attacker's hit */
    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    /** getLastHurtMob: the last living entity this one hurt */
    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    /** hurtArmor */
    protected void m_6472_(DamageSource source, float amount) {
    }

    /** checkTotemDeathProtection: a totem of undying held in either hand is used up for 1 health */
    private boolean m_21262_(DamageSource source) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = m_21120_(hand);
            if (stack.m_150930_(Items.f_42747_)) {
                stack.m_41774_(1);
                m_21153_(1.0F);
                return true;
            }
        }
        return false;
    }

    /** die: on the server, the death loot drops */
    public void m_6667_(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        if (!m_9236_().f_46443_) {
            dropAllDeathLoot(source);
        }
    }

    /**
     * dropAllDeathLoot: the type's loot table of the class path's data packs
     * (data/NAMESPACE/loot_tables/entities/PATH.json), each pool rolled its rolls times over its
     * item entries by weight, drops where the entity died unless LivingDropsEvent is cancelled.
     */
    private void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
        String file = type == null ? "" : "data/" + type.m_135827_() + "/loot_tables/entities/" + type.m_135815_() + ".json";
        try (InputStream in = LivingEntity.class.getClassLoader().getResourceAsStream(file)) {
            JsonArray pools = in == null ? new JsonArray()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("pools");
            for (JsonElement pool : pools) {
                JsonArray entries = pool.getAsJsonObject().getAsJsonArray("entries");
                int total = 0;
                for (JsonElement entry : entries) total += lootWeight(entry);
                for (int roll = 0; roll < pool.getAsJsonObject().get("rolls").getAsInt() && total > 0; roll++) {
                    int pick = m_217043_().m_188503_(total);
                    for (JsonElement entry : entries) {
                        if ((pick -= lootWeight(entry)) < 0) {
                            drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), new ItemStack(ForgeRegistries.ITEMS
                                    .getValue(new ResourceLocation(entry.getAsJsonObject().get("name").getAsString())))));
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read loot table " + file, e);
        }
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtByMob instanceof Player))) {
            drops.forEach(m_9236_()::m_7967_);
        }
    }

    private static int lootWeight(JsonElement entry) {
        return entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
    }

    /** canBeAffected: asks MobEffectEvent.Applicable; a DENY result refuses the effect */
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    /** addEffect: with the entity that caused it; the effect's modifiers follow its amplifier */
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) {
            return false;
        }
        MobEffectInstance current = effects.get(instance.m_19544_());
        if (current == null) {
            effects.put(instance.m_19544_(), instance);
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
            return true;
        }
        int amplifier = current.m_19564_();
        if (!current.m_19558_(instance)) {
            return false;
        }
        current.m_19544_().m_6386_(this, attributes, amplifier);
        current.m_19544_().m_6385_(this, attributes, current.m_19564_());
        return true;
    }

    /** getActiveEffectsMap */
    /** getActiveEffects */
    public java.util.Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return effects;
    }

    /** getEffect: null when the entity has none of it */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** forceAddEffect: replaces the effect as it is, with its modifiers, if the effect may affect this entity */
    public void m_147215_(MobEffectInstance instance, Entity source) {
        if (m_7301_(instance)) {
            MobEffectInstance old = effects.put(instance.m_19544_(), instance);
            if (old != null) {
                old.m_19544_().m_6386_(this, attributes, old.m_19564_());
            }
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        }
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** removeAllEffects: with their modifiers */
    public boolean m_21219_() {
        boolean removed = !effects.isEmpty();
        effects.values().forEach(instance -> instance.m_19544_().m_6386_(this, attributes, instance.m_19564_()));
        effects.clear();
        return removed;
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed != null) {
            effect.m_6386_(this, attributes, removed.m_19564_());
        }
        return removed != null;
    }

    /** tick: the living tick event, the base tick, effects, the mind and the death countdown */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (f_19802_ > 0) {
            f_19802_--;
        }
        updatingUsingItem();
        m_21217_();
        m_8107_();
        if (m_21224_() && ++f_20919_ >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) {
            m_146870_();
        }
    }

    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.f_41583_;
    private net.minecraft.world.InteractionHand usedHand = net.minecraft.world.InteractionHand.MAIN_HAND;
    /** useItemRemaining */
    protected int f_20936_;

    /** startUsingItem: the stack in that hand, if any, is in use from now for its item's use duration */
    public void m_6672_(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            useItem = stack;
            usedHand = hand;
            f_20936_ = stack.m_41779_();
        }
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** getUseItem */
    public net.minecraft.world.item.ItemStack m_21211_() {
        return useItem;
    }

    /** getUsedItemHand */
    public net.minecraft.world.InteractionHand m_7655_() {
        return usedHand;
    }

    /** releaseUsingItem: the item is told how long was left, then the use ends */
    public void m_21253_() {
        if (m_6117_()) {
            useItem.m_41674_(m_9236_(), this, f_20936_);
        }
        m_5810_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = net.minecraft.world.item.ItemStack.f_41583_;
        f_20936_ = 0;
    }

    /** updatingUsingItem: a use goes on while the hand holds the same item, one use tick a tick */
    private void updatingUsingItem() {
        if (!m_6117_()) {
            return;
        }
        net.minecraft.world.item.ItemStack held = m_21120_(usedHand);
        if (held.m_41619_() || held.m_41720_() != useItem.m_41720_()) {
            m_5810_();
            return;
        }
        useItem = held;
        if (f_20936_ > 0) {
            held.m_41731_(m_9236_(), this, f_20936_);
        }
        if (m_6117_() && --f_20936_ == 0 && !m_9236_().f_46443_) {
            m_5810_();
        }
    }

    /** baseTick: then the body's and head's turns are kept as the last tick's */
    @Override
    public void m_6075_() {
        super.m_6075_();
        f_20884_ = f_20883_;
        f_20886_ = yHeadRot;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return yHeadRot;
    }

    /** setYHeadRot */
    public void m_5616_(float value) {
        yHeadRot = value;
    }

    /** setYBodyRot */
    public void m_5618_(float value) {
        f_20883_ = value;
    }

    /** getSpeed: the speed its controls asked of it */
    public float m_6113_() {
        return speed;
    }

    /** setSpeed */
    public void m_7910_(float value) {
        speed = value;
    }

    /** aiStep: the stand-in moves nothing */
    public void m_8107_() {
    }

    /** hasLineOfSight: no block with a collision shape between the two eyes, within 128 blocks */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        double distance = from.m_82554_(to);
        if (distance > 128.0D) return false;
        for (double travelled = 0; travelled <= distance; travelled += 0.05D) {
            BlockPos pos = BlockPos.m_274446_(from.m_82549_(to.m_82546_(from).m_82490_(travelled / distance)));
            if (!m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos).m_83281_()) return false;
        }
        return true;
    }

    /** tickEffects: an effect whose tick says it ran out is removed, with its modifiers */
    protected void m_21217_() {
        Iterator<MobEffectInstance> iterator = effects.values().iterator();
        while (iterator.hasNext()) {
            MobEffectInstance instance = iterator.next();
            if (!instance.m_19552_(this, () -> { })) {
                iterator.remove();
                instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128365_("Attributes", attributes.m_22180_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("Attributes", Tag.TAG_LIST)) {
            attributes.m_22168_(tag.m_128437_("Attributes", Tag.TAG_COMPOUND));
        }
        if (tag.m_128425_("Health", Tag.TAG_ANY_NUMERIC)) {
            m_21153_(tag.m_128457_("Health"));
        }
    }
}
