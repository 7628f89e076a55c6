package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WantedOrderItem;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cultivator NPC's saved profile, kept in its persistent data under "ImmortalCultivationNpc" and
 * made when it first joins a level: Realm, Qi and MaxQi, Thoughts and MaxThoughts, Age (the years
 * of life it has left), CultivationProgress, its Methods with the active Method, Spells,
 * SpiritRoots, the Inventory of 27 slots with the pills of its stock (AlchemyStockVersion), its
 * Skin, Name, Personality and Identity, Relationships, CombatKnowledge, the AutonomousCultivation
 * of NpcCultivation and, while it follows a player, FollowingPlayer. Each member takes the NPC's
 * archetype: "fanren" for mortals, else its realm's "lianqi", "zhuji" or "jindan".
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcProfile {
    private static final String KEY = "ImmortalCultivationNpc";
    /** The combat side's state, saved with the profile. */
    private static final String COMBAT_KEY = "ImmortalCultivationNpcCombatState";
    /** An NPC's inventory: a chest's three rows. */
    public static final int INVENTORY_SIZE = 27;
    /** Raised when the stock of pills changes, so that NPCs of older saves get the new stock once. */
    private static final int STOCK_VERSION = 1;
    private static final String[] PERSONALITIES = {"gentle", "cautious", "proud", "fierce"};
    private static final String[] SURNAMES = {"李", "王", "张", "韩", "林", "萧", "叶", "苏", "陆", "沈"};
    private static final String[] MALE_NAMES = {"青云", "长风", "天河", "慕白", "玄机", "立"};
    private static final String[] FEMALE_NAMES = {"若雪", "婉儿", "清影", "紫烟", "灵儿", "素心"};
    private static final String[] ROOTS = {"金", "木", "水", "火", "土"};
    private static final String[] METHODS = {"clear_heart", "blood_demon_jindan", "blood_demon_huashen",
            "changqing_jue"};
    /** The spells NPCs learn, each once their stage allows it. */
    private static final String[] SPELLS = {"fireball", "wind_blade", "light_beam_attack", "yufeng_jue",
            "zhenshan_palm", "tianfeng_zhui", "jinhuo_xinliao", "lingbeng"};

    private NpcProfile() {
    }

    /** The NPC's profile tag itself, made empty when it has none yet. */
    public static CompoundTag cultivationProfile(PathfinderMob mob) {
        if (!mob.getPersistentData().m_128441_(KEY)) mob.getPersistentData().m_128365_(KEY, new CompoundTag());
        return mob.getPersistentData().m_128469_(KEY);
    }

    /**
     * Gives the NPC its profile when it has none, rolled for its archetype, and then the parts an
     * older profile lacks; a profile it has is kept as it is. Its skin follows the profile's.
     */
    public static void ensure(PathfinderMob mob, String archetype) {
        CompoundTag profile = cultivationProfile(mob);
        if (!profile.m_128441_("Realm")) create(mob, archetype, profile);
        for (String part : new String[] {"Relationships", "CombatKnowledge", "AutonomousCultivation"}) {
            if (!profile.m_128425_(part, Tag.TAG_COMPOUND)) profile.m_128365_(part, new CompoundTag());
        }
        if (profile.m_128451_("AlchemyStockVersion") < STOCK_VERSION) {
            NpcPillStock.stock(mob, profile);
            profile.m_128405_("AlchemyStockVersion", STOCK_VERSION);
        }
        if (mob instanceof CultivationNpc npc && !profile.m_128461_("Skin").equals(npc.getNpcSkinId())) {
            npc.setNpcSkinId(profile.m_128461_("Skin"));
        }
    }

    private static void create(PathfinderMob mob, String archetype, CompoundTag profile) {
        RandomSource random = mob.m_217043_();
        boolean mortal = "fanren".equals(archetype);
        String realm = mortal ? CultivationLevels.MORTAL
                : realmOf(archetype) + new String[] {"前期", "中期", "后期"}[random.m_188503_(3)];
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(realm);
        profile.m_128359_("Realm", realm);
        profile.m_128405_("MaxQi", level.maxQi());
        profile.m_128405_("Qi", level.maxQi());
        profile.m_128405_("MaxThoughts", 100);
        profile.m_128405_("Thoughts", 100);
        profile.m_128405_("Age", level.maxAge() * (30 + random.m_188503_(61)) / 100);
        profile.m_128356_("CultivationProgress",
                CultivationLevels.getTotalQiNeeded(realm) * random.m_188503_(90) / 100);
        List<NpcSkinCatalog.Skin> skins = mortal ? NpcSkinCatalog.MORTAL_SKINS : NpcSkinCatalog.CULTIVATOR_SKINS;
        NpcSkinCatalog.Skin skin = skins.get(random.m_188503_(skins.size()));
        profile.m_128359_("Skin", skin.texture());
        String[] names = NpcSkinCatalog.FEMALE.equals(skin.gender()) ? FEMALE_NAMES : MALE_NAMES;
        profile.m_128359_("Name", SURNAMES[random.m_188503_(SURNAMES.length)] + names[random.m_188503_(names.length)]);
        profile.m_128359_("Personality", PERSONALITIES[random.m_188503_(PERSONALITIES.length)]);
        profile.m_128359_("Identity", mortal ? "mortal" : random.m_188503_(8) == 0 ? "wanted" : "wandering_cultivator");
        ListTag roots = new ListTag();
        ListTag methods = new ListTag();
        ListTag spells = new ListTag();
        List<ItemStack> inventory = new ArrayList<>();
        if (!mortal) {
            List<String> elements = new ArrayList<>(List.of(ROOTS));
            for (int i = 1 + random.m_188503_(3); i > 0; i--) {
                roots.add(StringTag.m_129297_(elements.remove(random.m_188503_(elements.size()))));
            }
            List<String> fitting = new ArrayList<>();
            for (String method : METHODS) {
                if (CultivationLevels.getStageIndex(CultivationMethods.get(method).limitLevel())
                        > CultivationLevels.getStageIndex(realm)) fitting.add(method);
            }
            methods.add(StringTag.m_129297_(fitting.get(random.m_188503_(fitting.size()))));
            for (String spell : SPELLS) {
                if (ModSpells.meetsRequirement(realm, ModSpells.get(spell)) && random.m_188503_(2) == 0) {
                    spells.add(StringTag.m_129297_(spell));
                }
            }
            inventory.add(new ItemStack(Items.f_42383_));
        }
        inventory.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(),
                1 + random.m_188503_(mortal ? 3 : 16)));
        profile.m_128365_("SpiritRoots", roots);
        profile.m_128365_("Methods", methods);
        profile.m_128359_("Method", methods.isEmpty() ? "" : methods.m_128778_(0));
        profile.m_128365_("Spells", spells);
        while (inventory.size() < INVENTORY_SIZE) inventory.add(ItemStack.f_41583_);
        writeInventory(mob, profile, inventory);
        equipCombatWeapon(mob);
    }

    private static String realmOf(String archetype) {
        return switch (archetype) {
            case "zhuji" -> "筑基";
            case "jindan" -> "金丹";
            default -> "练气";
        };
    }

    public static String realm(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128461_("Realm");
    }

    public static int qi(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("Qi");
    }

    public static int maxQi(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("MaxQi");
    }

    public static int thoughts(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("Thoughts");
    }

    public static int maxThoughts(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("MaxThoughts");
    }

    public static long cultivationProgress(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128454_("CultivationProgress");
    }

    /** Who the NPC is in the world: "mortal", "wandering_cultivator" or "wanted". */
    public static String identity(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128461_("Identity");
    }

    /**
     * A wanted order for the NPC: its name, skin and realm, and a reward of spirit stones, ten for
     * each great realm from Qi Refining up (ten for a mortal).
     */
    public static ItemStack createWantedOrder(PathfinderMob mob) {
        if (mob instanceof CultivationNpc npc) ensure(mob, npc.npcArchetype());
        CompoundTag profile = cultivationProfile(mob);
        String realm = profile.m_128461_("Realm");
        return WantedOrderItem.create(profile.m_128461_("Name"), profile.m_128461_("Skin"), realm,
                "immortal_cultivation_mod:spirit_stone", 10 * Math.max(1, CultivationLevels.getRealmIndex(realm)));
    }

    /** The elements of its spirit roots; none for a mortal. */
    public static List<String> spiritRootIds(PathfinderMob mob, String archetype) {
        ListTag roots = cultivationProfile(mob).m_128437_("SpiritRoots", Tag.TAG_STRING);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) ids.add(roots.m_128778_(i));
        return ids;
    }

    /** Adds Qi, never past the maximum. */
    public static void restoreQi(PathfinderMob mob, String archetype, int amount) {
        cultivationProfile(mob).m_128405_("Qi", Math.min(maxQi(mob, archetype), qi(mob, archetype) + amount));
    }

    /** Takes Qi, never below 0. */
    public static void drainQi(PathfinderMob mob, String archetype, int amount) {
        cultivationProfile(mob).m_128405_("Qi", Math.max(0, qi(mob, archetype) - amount));
    }

    /** Changes the Thoughts, kept between 0 and the maximum. */
    public static void adjustThoughts(PathfinderMob mob, String archetype, int delta) {
        cultivationProfile(mob).m_128405_("Thoughts",
                Math.max(0, Math.min(maxThoughts(mob, archetype), thoughts(mob, archetype) + delta)));
    }

    public static void restoreCultivationProgress(PathfinderMob mob, String archetype, long amount) {
        cultivationProfile(mob).m_128356_("CultivationProgress", cultivationProgress(mob, archetype) + amount);
    }

    /**
     * Once a second the NPC regains a hundredth of its Qi and takes up, of the methods it knows, the
     * one that carries it furthest past its stage; every tick it cultivates (NpcCultivation).
     */
    public static void tickCultivation(PathfinderMob mob, String archetype) {
        if (mob.m_9236_().f_46443_) return;
        CompoundTag profile = cultivationProfile(mob);
        if (mob.f_19797_ % 20 == 0) {
            restoreQi(mob, archetype, Math.max(1, maxQi(mob, archetype) / 100));
            int stage = CultivationLevels.getStageIndex(profile.m_128461_("Realm"));
            ListTag methods = profile.m_128437_("Methods", Tag.TAG_STRING);
            int best = stage;
            for (int i = 0; i < methods.size(); i++) {
                CultivationMethods.MethodDef method = CultivationMethods.get(methods.m_128778_(i));
                int limit = method == null ? 0 : CultivationLevels.getStageIndex(method.limitLevel());
                if (limit > best) {
                    best = limit;
                    profile.m_128359_("Method", method.id());
                }
            }
        }
        NpcCultivation.tick(mob);
    }

    /** The 27 slots of the NPC's inventory, read from its profile; changes are kept by writeInventory. */
    public static List<ItemStack> inventory(PathfinderMob mob) {
        ListTag saved = cultivationProfile(mob).m_128437_("Inventory", Tag.TAG_COMPOUND);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            items.add(i < saved.size() ? PersistenceCompat.parseOptional(saved.m_128728_(i)) : ItemStack.f_41583_);
        }
        return items;
    }

    public static void writeInventory(PathfinderMob mob, CompoundTag profile, List<ItemStack> items) {
        ListTag saved = new ListTag();
        for (ItemStack stack : items) saved.add(PersistenceCompat.saveOptional(stack));
        profile.m_128365_("Inventory", saved);
    }

    /**
     * With an empty hand the NPC takes up the strongest weapon of its inventory: the hand holds one
     * of it, and the slot it came from is kept as EquippedSlot.
     */
    public static void equipCombatWeapon(PathfinderMob mob) {
        if (!mob.m_21205_().m_41619_()) return;
        List<ItemStack> items = inventory(mob);
        int best = -1;
        double strongest = 0;
        for (int i = 0; i < items.size(); i++) {
            double damage = 0;
            for (AttributeModifier modifier : items.get(i).m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
                if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) damage += modifier.m_22218_();
            }
            if (damage > strongest) {
                strongest = damage;
                best = i;
            }
        }
        if (best >= 0) {
            ItemStack held = items.get(best).m_41777_();
            held.m_41764_(1);
            mob.m_8061_(EquipmentSlot.MAINHAND, held);
            cultivationProfile(mob).m_128405_("EquippedSlot", best);
        }
    }

    /**
     * Sacrifices the weapon in the NPC's hand that came from its inventory: the hand and its slot
     * each lose it. False when the hand holds no such weapon.
     */
    public static boolean consumeEquippedArtifact(PathfinderMob mob) {
        CompoundTag profile = cultivationProfile(mob);
        if (mob.m_21205_().m_41619_() || !profile.m_128441_("EquippedSlot")) return false;
        List<ItemStack> items = inventory(mob);
        int slot = profile.m_128451_("EquippedSlot");
        if (slot < items.size() && items.get(slot).m_150930_(mob.m_21205_().m_41720_())) {
            items.get(slot).m_41774_(1);
            writeInventory(mob, profile, items);
        }
        profile.m_128473_("EquippedSlot");
        mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        return true;
    }

    /** Writes the NPC's profile, and its combat state if it has one, into the save. */
    public static void save(PathfinderMob mob, CompoundTag tag) {
        tag.m_128365_(KEY, cultivationProfile(mob).m_6426_());
        if (mob.getPersistentData().m_128441_(COMBAT_KEY)) {
            tag.m_128365_(COMBAT_KEY, mob.getPersistentData().m_128469_(COMBAT_KEY).m_6426_());
        }
    }

    /** Takes the profile and combat state from the save, when it holds them, and the profile's skin. */
    public static void load(PathfinderMob mob, CompoundTag tag) {
        for (String key : new String[] {KEY, COMBAT_KEY}) {
            if (tag.m_128425_(key, Tag.TAG_COMPOUND)) {
                mob.getPersistentData().m_128365_(key, tag.m_128469_(key).m_6426_());
            }
        }
        if (mob instanceof CultivationNpc npc) npc.setNpcSkinId(cultivationProfile(mob).m_128461_("Skin"));
    }

    /**
     * With the debug stat editor in the hand the player opens the NPC's editor instead of talking to
     * it: its inventory as a chest, each change written back to its profile, and its cultivation's
     * diagnostics in the chat. False when the hand holds no editor.
     */
    public static boolean handleDebugEditorInteraction(PathfinderMob mob, Player player, InteractionHand hand) {
        if (!player.m_21120_(hand).m_150930_(ModItems.DEBUG_STAT_EDITOR.get())) return false;
        if (!mob.m_9236_().f_46443_) {
            if (mob instanceof CultivationNpc npc) ensure(mob, npc.npcArchetype());
            List<ItemStack> items = inventory(mob);
            SimpleContainer container = new SimpleContainer(INVENTORY_SIZE);
            for (int i = 0; i < INVENTORY_SIZE; i++) container.m_6836_(i, items.get(i));
            container.m_19164_(changed -> {
                for (int i = 0; i < INVENTORY_SIZE; i++) items.set(i, container.m_8020_(i));
                writeInventory(mob, cultivationProfile(mob), items);
            });
            player.m_5893_(new SimpleMenuProvider((id, playerInventory, opener) ->
                    ChestMenu.m_39237_(id, playerInventory, container),
                    Component.m_237113_(cultivationProfile(mob).m_128461_("Name"))));
            NpcCultivation.debugLines(mob).forEach(line -> player.m_213846_(Component.m_237113_(line)));
        }
        return true;
    }

    /**
     * The NPC answers the player after its personality, by name and realm; a player it has not met
     * becomes an acquaintance in its Relationships, and is greeted as one from then on.
     */
    public static void openInteraction(PathfinderMob mob, ServerPlayer player) {
        if (mob instanceof CultivationNpc npc) ensure(mob, npc.npcArchetype());
        CompoundTag profile = cultivationProfile(mob);
        CompoundTag relationships = profile.m_128469_("Relationships");
        String id = player.m_20148_().toString();
        boolean known = relationships.m_128441_(id);
        if (!known) relationships.m_128359_(id, "acquaintance");
        player.m_213846_(Component.m_237110_("npc.immortal_cultivation_mod.talk." + (known ? "again." : "")
                + profile.m_128461_("Personality"), profile.m_128461_("Name"), profile.m_128461_("Realm")));
    }

    /**
     * Whether the damage is no fight's: nothing caused it (falls, fire, drowning and the like), or
     * the NPC itself did.
     */
    public static boolean isNonCombatNpcDamage(DamageSource source, LivingEntity npc) {
        return source.m_7639_() == null || source.m_7639_() == npc;
    }

    /** Whether an NPC's projectile may hit the entity: only its target and its enemies, never bystanders. */
    public static boolean canNpcProjectileHit(PathfinderMob mob, Entity entity) {
        return entity instanceof LivingEntity living && (living == mob.m_5448_() || NpcCombatBrain.enemy(mob, living));
    }

    /** An NPC that joins a level has its profile before its first tick. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof PathfinderMob mob
                && mob instanceof CultivationNpc npc) {
            ensure(mob, npc.npcArchetype());
        }
    }
}
