/*
 * Registers five spell scroll items and takes a used scroll away only once its spell actually
 * appears in the player's known spells. Using a scroll on the server records a pending entry,
 * keyed by player UUID and holding a deadline. The player tick handler checks that entry on each
 * end phase. Once the spell is known it consumes one matching scroll and clears the entry; past
 * the deadline it just drops the entry. Logout also clears the entry, and a separate mod-bus
 * listener puts the scrolls into the cultivation creative tab.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateSpellScrollItems {
    /**
     * Spell ids bound to the scrolls; scrollItemForSpell switches on the normalized id against
     * these, so they must equal the form ModSpells.normalizeId produces or no scroll will ever be
     * consumed.
     */
    public static final String JIETIAN_DUOYUN_SHU = "jietian_duoyun_shu";
    public static final String BIJIE_SHU = "bijie_shu";
    public static final String GUANYUN_SHU = "guanyun_shu";
    public static final String YINFU_SHU = "yinfu_shu";
    public static final String BIHUO_JUE = "bihuo_jue";

    private FateSpellScrollItems() {
    }

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    public static final RegistryObject<Item> JIETIAN_DUOYUN_SHU_SCROLL = ITEMS.register("jietian_duoyun_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), JIETIAN_DUOYUN_SHU));
    public static final RegistryObject<Item> BIJIE_SHU_SCROLL = ITEMS.register("bijie_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), BIJIE_SHU));
    public static final RegistryObject<Item> GUANYUN_SHU_SCROLL = ITEMS.register("guanyun_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), GUANYUN_SHU));
    public static final RegistryObject<Item> YINFU_SHU_SCROLL = ITEMS.register("yinfu_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), YINFU_SHU));
    public static final RegistryObject<Item> BIHUO_JUE_SCROLL = ITEMS.register("bihuo_jue_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), BIHUO_JUE));

    /**
     * Fifteen minutes of game time at 20 ticks per second, 18000 ticks; a scroll armed at game
     * time 1000 stays pending through game time 19000.
     */
    private static final long LEARNING_TIMEOUT_TICKS = 20L * 60L * 15L;
    // Scrolls a player has just used; the scroll is consumed once the spell shows up as known.
    private static final Map<UUID, PendingFateScroll> PENDING_SCROLLS = new HashMap<>();

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    public static class FateSpellScrollItem extends ModItems.SpellScrollItem {
        public FateSpellScrollItem(Item.Properties properties, String spellId) {
            super(properties, spellId);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Only the server arms the entry, and it does so before the parent handling runs, so
            // the known-spell check sees the player's state from before this use; if the spell
            // were learned first, arming would find it known and record nothing.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                armPendingScroll(serverPlayer, spellId());
            }
            return super.m_7203_(level, player, hand);
        }

        @Override
        public Component m_7626_(ItemStack stack) {
            // The name is the spell's translation key, coloured by the spell's primary element.
            return Component.m_237115_("spell.immortal_cultivation_mod." + spellId())
                    .m_130940_(elementNameColor(spellId()));
        }
    }

    /**
     * Keeps at most one pending scroll per player: each rejection (unknown spell, already known,
     * innately known, cultivation level too low) removes any earlier entry, and a successful arm
     * overwrites it, so only the latest eligible use can later consume a scroll.
     */
    private static void armPendingScroll(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        ModSpells.SpellDef spell = ModSpells.get(normalized);
        if (spell == null) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(normalized)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }
        if (ModSpells.isInnateKnown(normalized, data)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }

        // The deadline is stored as absolute game time and compared against the level's current
        // game time in onPlayerTick.
        PENDING_SCROLLS.put(player.m_20148_(), new PendingFateScroll(
                normalized,
                player.m_9236_().m_46467_() + LEARNING_TIMEOUT_TICKS
        ));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the end phase and only server players, so each pending entry is checked
        // once per tick on the server side.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID playerId = player.m_20148_();
        PendingFateScroll pending = PENDING_SCROLLS.get(playerId);
        if (pending == null) {
            return;
        }
        // The comparison is strict, so the entry still counts on the exact deadline tick and is
        // dropped one tick later.
        if (player.m_9236_().m_46467_() > pending.expiresAt()) {
            PENDING_SCROLLS.remove(playerId);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The spell is not learned yet; the entry stays and is checked again next tick until the
        // spell appears or time runs out.
        if (!data.knownSpells().contains(pending.spellId())) {
            return;
        }

        // Players with the instant-build ability keep the scroll, but the entry is removed either
        // way so the same use cannot consume a second scroll.
        if (!player.m_150110_().f_35937_) {
            consumeFateScroll(player, pending.spellId());
        }
        PENDING_SCROLLS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry here keeps a pending learn from carrying over into the player's next
        // session.
        PENDING_SCROLLS.remove(event.getEntity().m_20148_());
    }

    /**
     * Removes exactly one matching scroll, checking the main hand, then the off hand, then the
     * inventory item list, so a held copy is taken before a stored one; if no copy is found
     * anywhere, nothing is taken.
     */
    private static void consumeFateScroll(ServerPlayer player, String spellId) {
        Item target = scrollItemForSpell(spellId);
        if (target == null) {
            return;
        }

        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_150930_(target)) {
            mainHand.m_41774_(1);
            return;
        }

        ItemStack offHand = player.m_21206_();
        if (offHand.m_150930_(target)) {
            offHand.m_41774_(1);
            return;
        }

        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(target)) {
                stack.m_41774_(1);
                return;
            }
        }
    }

    /**
     * Returns null for any id outside the five scroll spells, which consumeFateScroll treats as
     * nothing to consume.
     */
    private static Item scrollItemForSpell(String spellId) {
        return switch (ModSpells.normalizeId(spellId)) {
            case JIETIAN_DUOYUN_SHU -> JIETIAN_DUOYUN_SHU_SCROLL.get();
            case BIJIE_SHU -> BIJIE_SHU_SCROLL.get();
            case GUANYUN_SHU -> GUANYUN_SHU_SCROLL.get();
            case YINFU_SHU -> YINFU_SHU_SCROLL.get();
            case BIHUO_JUE -> BIHUO_JUE_SCROLL.get();
            default -> null;
        };
    }

    /**
     * Maps the spell's primary element to a name colour; a missing spell or an element not listed
     * below falls through to gray.
     */
    private static ChatFormatting elementNameColor(String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : SpiritRoots.primaryElement(spell.element());
        return switch (element) {
            case "金" -> ChatFormatting.GOLD;
            case "木" -> ChatFormatting.GREEN;
            case "水" -> ChatFormatting.AQUA;
            case "火" -> ChatFormatting.RED;
            case "土" -> ChatFormatting.YELLOW;
            case "雷" -> ChatFormatting.LIGHT_PURPLE;
            case "冰" -> ChatFormatting.BLUE;
            case "风" -> ChatFormatting.DARK_AQUA;
            case "光" -> ChatFormatting.WHITE;
            case "暗" -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * spellId holds the normalized id; expiresAt is the game time after which the entry is
     * discarded.
     */
    private record PendingFateScroll(String spellId, long expiresAt) {
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void buildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            ResourceLocation cultivationTab = new ResourceLocation(
                    "immortal_cultivation_mod",
                    "immortal_cultivation_tab"
            );
            // The event fires once per creative tab; only the mod's cultivation tab receives the
            // scrolls, in the order listed below.
            if (!event.getTabKey().m_135782_().equals(cultivationTab)) {
                return;
            }

            event.m_246326_((ItemLike) GUANYUN_SHU_SCROLL.get());
            event.m_246326_((ItemLike) YINFU_SHU_SCROLL.get());
            event.m_246326_((ItemLike) BIHUO_JUE_SCROLL.get());
            event.m_246326_((ItemLike) BIJIE_SHU_SCROLL.get());
            event.m_246326_((ItemLike) JIETIAN_DUOYUN_SHU_SCROLL.get());
        }
    }
}
