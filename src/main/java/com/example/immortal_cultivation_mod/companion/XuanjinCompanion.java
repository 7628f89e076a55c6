package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's bond with the Xuanjin beast, kept on the player (the lantern he binds, the
 * XUANJIN_SEAL item, carries only the bond's id): seal, energy, trust, freedom and cooldowns, and
 * the orders he gives it. The beast's seals open with trust and a full store of energy, its arts
 * cost energy and wait out their cooldowns; possession lends the player its form for five
 * minutes, and release frees it for good.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCompanion {
    private static final String KEY = "ImmortalCultivationXuanjin";
    private static final ResourceLocation POSSESSION = new ResourceLocation("immortal_cultivation_mod", "xuanjin_possession");
    /** Per seal 1 to 6: trust needed, and the realm index the player must stand at. */
    private static final int[] UNLOCK_TRUST = {40, 55, 70, 80, 90, 100};
    private static final int[] UNLOCK_REALM = {2, 2, 3, 3, 4, 5};
    /** An art's seal, trust and energy (what the combat code does not charge itself). */
    record Art(int seal, int trust, int energy, int cooldown) {
    }

    static final Map<String, Art> ARTS = Map.ofEntries(
            Map.entry("eyes", new Art(1, 0, 0, 100)),
            Map.entry("claw", new Art(1, 20, 0, 60)),
            Map.entry("voice", new Art(2, 40, 300, 150)),
            Map.entry("devour", new Art(3, 40, 0, 200)),
            Map.entry("tails", new Art(5, 70, 1500, 100)),
            Map.entry("vortex", new Art(5, 70, 0, 400)),
            Map.entry("swallow", new Art(5, 70, 0, 0)),
            Map.entry("return", new Art(5, 70, 0, 0)),
            Map.entry("refine", new Art(5, 70, 0, 0)),
            Map.entry("dash", new Art(6, 80, 0, 40)));
    private static final Map<String, Integer> COOLDOWNS = Map.of("feed", 200, "possess", 12000, "manifest", 100);

    private XuanjinCompanion() {
    }

    /** The player's live bond state (empty until he binds). */
    public static CompoundTag state(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY)) data.m_128365_(KEY, new CompoundTag());
        return data.m_128469_(KEY);
    }

    /** A new bond: the cub at seal 0 with 100 energy, trust 20 and its full health. */
    public static CompoundTag fresh() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Seal", 0);
        tag.m_128405_("Energy", 100);
        tag.m_128405_("Trust", 20);
        tag.m_128405_("Freedom", 0);
        tag.m_128350_("Health", XuanjinRules.stage(0).health());
        return tag;
    }

    public static boolean possessing(Player player) {
        return state(player).m_128454_("PossessUntil") > player.m_9236_().m_46467_();
    }

    /** Pays the energy if there is that much; else nothing changes. */
    public static boolean spend(CompoundTag s, int cost) {
        if (s.m_128451_("Energy") < cost) return false;
        s.m_128405_("Energy", s.m_128451_("Energy") - cost);
        return true;
    }

    /** Adds energy up to the seal's capacity. */
    public static void energy(CompoundTag s, int amount) {
        int capacity = XuanjinRules.stage(s.m_128451_("Seal")).energy();
        s.m_128405_("Energy", Math.max(s.m_128451_("Energy"), Math.min(capacity, s.m_128451_("Energy") + amount)));
    }

    public static boolean ready(CompoundTag s, String id, long now) {
        return s.m_128454_("Cooldown." + id) <= now;
    }

    /** Starts the order's cooldown from now. */
    public static void cooldown(CompoundTag s, String id, long now) {
        Art art = ARTS.get(id);
        int ticks = art != null ? art.cooldown() : COOLDOWNS.getOrDefault(id, 20);
        if (ticks > 0) s.m_128356_("Cooldown." + id, now + ticks);
    }

    /** Tells a player the beast's news by key. */
    public static void tell(LivingEntity entity, String key) {
        if (entity instanceof Player player)
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.xuanjin." + key), true);
    }

    private static boolean bondOf(ItemStack stack, CompoundTag s) {
        return stack.m_150930_(ModItems.XUANJIN_SEAL.get()) && stack.m_41782_() && s.m_128441_("Bond")
                && stack.m_41783_().m_128403_("XuanjinBond") && stack.m_41783_().m_128342_("XuanjinBond").equals(s.m_128342_("Bond"));
    }

    /** Whether the player holds his own bond's lantern. */
    static boolean holdsLantern(Player player) {
        return bondOf(player.m_21205_(), state(player)) || bondOf(player.m_21206_(), state(player));
    }

    /**
     * Binds the lantern: a blank one awakens a cub for a cultivator (Qi Refining on) who has no
     * bond, or takes over a bond whose lantern he no longer carries; a bound one counts for its
     * own owner only. Never after the beast was freed.
     */
    public static boolean bind(ServerPlayer player, ItemStack stack) {
        CompoundTag s = state(player);
        if (!stack.m_150930_(ModItems.XUANJIN_SEAL.get()) || s.m_128471_("Freed")) return false;
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_("XuanjinBond")) return bondOf(stack, s) && player.m_20148_().equals(tag.m_128342_("XuanjinOwner"));
        if (s.m_128441_("Bond")) {
            for (ItemStack carried : player.m_150109_().f_35974_) if (bondOf(carried, s)) return false;
            for (ItemStack carried : player.m_150109_().f_35976_) if (bondOf(carried, s)) return false;
        } else {
            if (CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) < 1) return false;
            s.m_128391_(fresh());
            s.m_128362_("Bond", UUID.randomUUID());
        }
        tag.m_128362_("XuanjinBond", s.m_128342_("Bond"));
        tag.m_128362_("XuanjinOwner", player.m_20148_());
        return true;
    }

    /** Carries out an order; 1 when done, 0 when refused or not possible. */
    public static int execute(ServerPlayer player, String id) {
        CompoundTag s = state(player);
        long now = player.m_9236_().m_46467_();
        if (!s.m_128441_("Bond") || s.m_128471_("Freed")) return 0;
        int seal = s.m_128451_("Seal");
        switch (id) {
            case "unlock" -> {
                // The price is the whole store of the seal it stands at; trust is only a threshold.
                if (seal >= 6 || s.m_128451_("Trust") < UNLOCK_TRUST[seal]
                        || CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) < UNLOCK_REALM[seal]
                        || !spend(s, XuanjinRules.stage(seal).energy())) return 0;
                s.m_128405_("Seal", seal + 1);
                s.m_128405_("Freedom", Math.min(100, s.m_128451_("Freedom") + 12));
                if (body(player) != null) body(player).setSeal(seal + 1);
                tell(player, "unlocked");
                return 1;
            }
            case "feed" -> {
                ModAttachments.CultivationData data = ModAttachments.getData(player);
                if (!ready(s, id, now) || data.qi() < 20) return 0;
                ModAttachments.setData(player, data.withQi(data.qi() - 20));
                ServerEvents.syncPlayerData(player);
                energy(s, 40);
                s.m_128405_("Trust", Math.min(100, s.m_128451_("Trust") + 5));
            }
            case "manifest" -> {
                if (!ready(s, id, now) || body(player) != null || possessing(player)) return 0;
                XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(player.m_9236_());
                beast.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                beast.bind(player, seal);
                beast.m_21153_(s.m_128441_("Health") ? s.m_128457_("Health") : beast.m_21233_());
                player.m_9236_().m_7967_(beast);
                s.m_128362_("Body", beast.m_20148_());
            }
            case "recall" -> {
                // Only a beast that is out can be called back, which tames it a little.
                if (!dismiss(player, s)) return 0;
                s.m_128405_("Freedom", Math.max(0, s.m_128451_("Freedom") - 1));
                return 1;
            }
            case "possess" -> {
                if (!ready(s, id, now) || seal < 6 || s.m_128451_("Trust") < 90 || !spend(s, 1000)) return 0;
                dismiss(player, s);
                s.m_128356_("PossessUntil", now + 6000L);
                for (var attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
                    AttributeInstance instance = player.m_21051_(attribute);
                    if (instance != null && !AttributeBridge.hasModifier(instance, POSSESSION))
                        instance.m_22118_(AttributeBridge.modifier(POSSESSION, attribute == Attributes.f_22284_ ? 350 : .3,
                                attribute == Attributes.f_22284_ ? AttributeModifier.Operation.ADDITION
                                        : AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
            case "free" -> {
                s.m_128356_("FreeConfirmUntil", now + 200L);
                return 1;
            }
            case "cancel_free" -> {
                s.m_128356_("FreeConfirmUntil", 0L);
                return 1;
            }
            case "free_confirm" -> {
                if (s.m_128454_("FreeConfirmUntil") <= now) return 0;
                endPossession(player, s);
                dismiss(player, s);
                s.m_128379_("Freed", true);
                s.m_128473_("FreeConfirmUntil");
                for (InteractionHand hand : InteractionHand.values())
                    if (bondOf(player.m_21120_(hand), s)) player.m_21008_(hand, new ItemStack(Items.f_42778_));
                XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(player.m_9236_());
                beast.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                beast.free(s);
                player.m_9236_().m_7967_(beast);
                return 1;
            }
            case "eyes" -> {
                // The beast lends its eyes: night sight, paid for with a little of its freedom.
                if (!ready(s, id, now) || seal < 1) return 0;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0));
                s.m_128405_("Freedom", Math.min(100, s.m_128451_("Freedom") + 1));
            }
            default -> {
                Art art = ARTS.get(id);
                LivingEntity actor = possessing(player) ? player : body(player);
                if (art == null || actor == null || seal < art.seal() || s.m_128451_("Energy") < art.energy()) return 0;
                // An order above its trust is refused, and a free-minded beast may refuse any order.
                if (s.m_128451_("Trust") < art.trust() || actor != player
                        && player.m_217043_().m_188500_() < XuanjinRules.refusal(s.m_128451_("Trust"), s.m_128451_("Freedom"))) {
                    tell(player, "refused");
                    return 0;
                }
                if (!XuanjinCombat.command(actor, s, id, player)) return 0;
                spend(s, art.energy());
                return 1;
            }
        }
        cooldown(s, id, now);
        return 1;
    }

    /** The player's beast out in his level, if any. */
    private static XuanjinZhengEntity body(ServerPlayer player) {
        CompoundTag s = state(player);
        return s.m_128403_("Body") && player.m_9236_() instanceof ServerLevel level
                && level.m_8791_(s.m_128342_("Body")) instanceof XuanjinZhengEntity beast && beast.m_6084_() ? beast : null;
    }

    /** Takes the beast back into the lantern, keeping its health. */
    private static boolean dismiss(ServerPlayer player, CompoundTag s) {
        XuanjinZhengEntity beast = body(player);
        s.m_128473_("Body");
        if (beast == null) return false;
        s.m_128350_("Health", beast.m_21223_());
        beast.m_146870_();
        return true;
    }

    /** Calls the beast back into its lantern. */
    public static void recall(ServerPlayer player) {
        execute(player, "recall");
    }

    private static void endPossession(Player player, CompoundTag s) {
        s.m_128356_("PossessUntil", 0L);
        for (var attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance != null) AttributeBridge.removeModifier(instance, POSSESSION);
        }
        XuanjinCombat.clearFullBonuses(player);
        s.m_128379_("Full", false);
    }

    /** Once a second, while the player holds his lantern, the beast regains its seal's store / 100. */
    public static void regenerate(ServerPlayer player) {
        CompoundTag s = state(player);
        long now = player.m_9236_().m_46467_();
        if (s.m_128471_("Freed") || !holdsLantern(player) || s.m_128454_("RegenAt") > now) return;
        s.m_128356_("RegenAt", now + 20L);
        energy(s, XuanjinRules.stage(s.m_128451_("Seal")).energy() / 100);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag s = state(player);
        if (!s.m_128441_("Bond")) return;
        regenerate(player);
        if (possessing(player)) XuanjinCombat.tick(player, s);
        else if (s.m_128454_("PossessUntil") != 0L) endPossession(player, s);
    }

    /** Using the lantern binds it, or opens the bond's book when it is the player's own. */
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getItemStack().m_150930_(ModItems.XUANJIN_SEAL.get())) return;
        if (bondOf(event.getItemStack(), state(player))) XuanjinInterface.open(player);
        else bind(player, event.getItemStack());
    }

    /** A left click in the air with the lantern in hand (a client's event) casts the chosen art. */
    @SubscribeEvent
    public static void leftClick(PlayerInteractEvent.LeftClickEmpty event) {
        if (event.getEntity().m_21205_().m_150930_(ModItems.XUANJIN_SEAL.get()))
            PacketDistributor.sendToServer(new XuanjinPayloads.ServerboundCast());
    }
}
