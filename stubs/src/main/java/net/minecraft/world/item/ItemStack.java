// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    public static final ItemStack EMPTY = f_41583_;
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** of: reads a stack saved by save, EMPTY when its item is unknown */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is: whether the item is in the tag */
    public boolean m_204117_(TagKey<Item> tag) {
        return !m_41619_() && tag.contains(ForgeRegistries.ITEMS.getKey(m_41720_()));
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public int getCount() {
        return m_41613_();
    }

    public void setCount(int value) {
        m_41764_(value);
    }

    public void grow(int amount) {
        m_41769_(amount);
    }

    public void shrink(int amount) {
        m_41774_(amount);
    }

    public int getMaxStackSize() {
        return m_41741_();
    }

    public Component getHoverName() {
        return m_41786_();
    }

    public static boolean isSameItemSameTags(ItemStack first, ItemStack second) {
        return m_150942_(first, second);
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int value) {
        count = value;
    }

    /** grow */
    public void m_41769_(int amount) {
        count += amount;
    }

    /** shrink */
    public void m_41774_(int amount) {
        count -= amount;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().getMaxStackSize(this);
    }

    /** split: takes up to amount off this stack */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    /** mineBlock: the item's own mining effect; a plain item has none */
    public void m_41686_(Level level, BlockState state, BlockPos pos, Player player) {
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) copy.m_41764_(count);
        return copy;
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().getMaxDamage(this);
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getUseDuration */
    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    /** onUseTick */
    public void m_41731_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity,
            int remaining) {
        m_41720_().m_5929_(level, entity, this, remaining);
    }

    /** releaseUsing */
    public void m_41674_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity,
            int remaining) {
        m_41720_().m_5551_(this, level, entity, remaining);
    }

    /** useOn */
    public InteractionResult m_41661_(UseOnContext context) {
        // Hands the context straight to the item. In Minecraft, a player who may not build first
        // gets PASS unless the stack's CanPlaceOn tag allows the block, and a use that consumes
        // the action is counted in the player's stats; this stub does neither.
        return m_41720_().m_6225_(context);
    }

    /** use */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** hurtAndBreak: wears the stack on the server unless its holder builds in creative */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_ || entity instanceof Player player && player.m_150110_().f_35937_
                || !m_41763_() || amount <= 0) {
            return;
        }
        // Adds the full amount at once. Minecraft's hurt first lets each point be skipped by
        // chance for an Unbreaking enchantment, and Forge first passes the amount through the
        // item's damageItem; this stub applies neither step.
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** getHoverName: the custom name, else the item's name */
    public Component m_41786_() {
        if (m_41788_()) {
            try {
                return Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name"));
            } catch (RuntimeException malformed) {
                tag.m_128469_("display").m_128473_("Name");
            }
        }
        return m_41720_().m_7626_(this);
    }

    /** setHoverName: null clears it */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) {
            display.m_128473_("Name");
        } else {
            display.m_128359_("Name", Component.Serializer.m_130703_(name));
        }
        tag.m_128365_("display", display);
        return this;
    }

    /** resetHoverName */
    public void m_41787_() {
        if (tag != null && tag.m_128441_("display")) {
            CompoundTag display = tag.m_128469_("display");
            display.m_128473_("Name");
            if (display.m_128456_()) {
                tag.m_128473_("display");
            }
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** getAttributeModifiers: those stored on the stack for the slot, else the item's */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        if (tag == null || !tag.m_128425_("AttributeModifiers", 9)) {
            return m_41720_().getAttributeModifiers(slot, this);
        }
        // Forge passes the finished map through an ItemAttributeModifierEvent so listeners can
        // change it. This stub posts no event and returns the stored modifiers for the slot as
        // read.
        Multimap<Attribute, AttributeModifier> modifiers = HashMultimap.create();
        ListTag list = tag.m_128437_("AttributeModifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128425_("Slot", 8) && !entry.m_128461_("Slot").equals(slot.m_20751_())) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("AttributeName"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            AttributeModifier modifier = AttributeModifier.m_22212_(entry);
            if (attribute != null && modifier != null) {
                modifiers.put(attribute, modifier);
            }
        }
        return modifiers;
    }

    /** isSameItem */
    public static boolean m_41656_(ItemStack first, ItemStack second) {
        return first.m_150930_(second.m_41720_());
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return m_41656_(first, second) && (first.m_41619_() && second.m_41619_()
                || Objects.equals(first.tag, second.tag));
    }

    /** matches: same item, count and tags */
    public static boolean m_41728_(ItemStack first, ItemStack second) {
        return first.m_41613_() == second.m_41613_() && m_150942_(first, second);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
