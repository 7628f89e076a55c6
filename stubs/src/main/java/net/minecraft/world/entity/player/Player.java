// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int nextContainerId;
    /** inventoryMenu */
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = f_36095_;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super((EntityType) EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
        m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_).m_22100_(1.0D);
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** onUpdateAbilities: no client to tell */
    public void m_6885_() {
    }

    /** displayClientMessage: the stand-in has no screen to show it on */
    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    /** sendSystemMessage: no client to show it */
    public void m_213846_(Component message) {
    }

    /** openMenu: the provider's menu becomes the open one */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(nextContainerId, inventory, this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(nextContainerId);
    }

    /** closeContainer */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    /** drop: the stack as an item entity at the player */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20192_() - 0.3D, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** addAdditionalSaveData: also the inventory's stacks, each with its slot */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!inventory.m_8020_(slot).m_41619_()) {
                CompoundTag item = inventory.m_8020_(slot).m_41739_(new CompoundTag());
                item.m_128405_("Slot", slot);
                items.add(item);
            }
        }
        tag.m_128365_("Inventory", items);
    }

    /** readAdditionalSaveData */
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ListTag items = tag.m_128437_("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            inventory.m_6836_(items.m_128728_(i).m_128451_("Slot"), ItemStack.m_41712_(items.m_128728_(i)));
        }
    }

    /** getItemBySlot: hands and armor are inventory slots */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    /** setItemSlot */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** getMainArm: no client option changes it in the stand-in, so the right arm */
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    /**
     * attack: the attack event, then a hit with the player's attack damage and the held item's;
     * no critical, sweep or knockback
     */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) {
            return;
        }
        double damage = m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        for (var modifier : m_21205_().m_41638_(EquipmentSlot.MAINHAND)
                .get(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)) {
            if (modifier.m_22217_() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION) {
                damage += modifier.m_22218_();
            }
        }
        target.m_6469_(m_9236_().m_269111_().m_269075_(this), (float) damage);
    }

    /** disableShield: lowers a raised shield; nothing raises one here */
    public void m_36384_(boolean sprinting) {
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** interactOn: the player's click on an entity, which the entity answers */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity entity,
            net.minecraft.world.InteractionHand hand) {
        return m_5833_() ? net.minecraft.world.InteractionResult.PASS : entity.m_6096_(this, hand);
    }

    /** getScoreboardName: the player's name */
    @Override
    public String m_6302_() {
        return m_36316_().getName();
    }

    /** mayUseItemAt: only a player that may build uses an item on a block */
    public boolean m_36204_(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        return abilities.f_35938_;
    }

    /** isCreative */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** The reach for blocks: the attribute, half a block more in creative. */
    public double getBlockReach() {
        double range = m_21133_(ForgeMod.BLOCK_REACH.get());
        return range == 0 ? 0 : range + (m_7500_() ? 0.5 : 0);
    }

    /** hurtArmor: each worn armor piece loses a quarter of the damage, at least 1 */
    @Override
    protected void m_6472_(DamageSource source, float amount) {
        int wear = (int) Math.max(1, amount / 4);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack armor = m_6844_(slot);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && !armor.m_41619_()) {
                armor.m_41622_(wear, this, player -> player.m_21166_(slot));
            }
        }
    }

    /** Ticks the player between the player tick events. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.m_41518_();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (!stack.m_41619_()) {
                stack.m_41720_().m_6883_(stack, m_9236_(), this, slot, slot == inventory.f_35977_);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
