/*
 * Keeps each player's cultivation record in a Forge capability and writes it to and from NBT
 * through a hand-written Codec. ModAttachments.attach gives every Player an Attachment holding a
 * default CultivationData, getData and setData read and swap that object, and clone carries a
 * copied record to the new player entity. CultivationData is a record whose with… methods build
 * replacements, while save and load map every field to a named key of a CompoundTag. The lists and
 * map may be shared between records, so a change to one record's lists shows in every record built
 * from it.
 */
package com.example.immortal_cultivation_mod.attachment;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's cultivation state, attached to every player as a capability. It is saved with the
 * player, so a change made to its spell list after setData is saved too, and a respawned player
 * gets a deep copy of it.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ModAttachments {
    /**
     * Only this token's capability is served; Attachment.getCapability compares against it by
     * identity and answers empty for any other.
     */
    private static final Capability<Attachment> CULTIVATION =
            CapabilityManager.get(new CapabilityToken<>() { });
    private static final ResourceLocation KEY =
            new ResourceLocation("immortal_cultivation_mod", "cultivation");

    private ModAttachments() {
    }

    /**
     * The player's data; the default for a player without the attachment.
     */
    public static CultivationData getData(Player player) {
        // A player without the attachment gets a fresh default on each call, which is not stored,
        // so edits to that result are lost unless setData has somewhere to put them.
        return player.getCapability(CULTIVATION).resolve().map(attachment -> attachment.data)
                .orElseGet(CultivationData::createDefault);
    }

    public static void setData(Player player, CultivationData data) {
        // Replaces the whole record; with no attachment present this does nothing, so callers must
        // write back every with… result here for it to be kept or saved.
        player.getCapability(CULTIVATION).ifPresent(attachment -> attachment.data = data);
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // Entities other than players get nothing, so getData on them is never reached through
        // this capability.
        if (event.getObject() instanceof Player) {
            event.addCapability(KEY, new Attachment());
        }
    }

    /**
     * The new player gets its own copy, so later changes to the old player's lists do not reach
     * it.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        // The old entity's capabilities must be revived before getData can reach them, or getData
        // would fall back to a default record and the new player would start over.
        original.reviveCaps();
        // copy gives the new player its own lists and map, so the two entities no longer share any
        // mutable state.
        setData(event.getEntity(), getData(original).copy());
        // Invalidated again once read, leaving the old entity as it was before the revive.
        original.invalidateCaps();
    }

    /**
     * Holds one mutable reference to the current record; setData swaps that reference, and
     * serializeNBT saves whatever it points to at save time.
     */
    private static final class Attachment implements ICapabilitySerializable<Tag> {
        /**
         * One LazyOptional is made per attachment and handed out on every lookup, instead of a new
         * one per call.
         */
        private final LazyOptional<Attachment> self = LazyOptional.of(() -> this);
        private CultivationData data = CultivationData.createDefault();

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            // The side is ignored, so the data is the same from every direction.
            return capability == CULTIVATION ? self.cast() : LazyOptional.empty();
        }

        @Override
        public Tag serializeNBT() {
            // encodeStart below always returns success, so the message handler is never called and
            // no exception is thrown here.
            return CultivationData.CODEC.encodeStart(NbtOps.f_128958_, data)
                    .getOrThrow(false, message -> { });
        }

        @Override
        public void deserializeNBT(Tag tag) {
            // A tag that is not a compound fails parse, and the record already held (the default,
            // for a newly attached player) is kept.
            CultivationData.CODEC.parse(NbtOps.f_128958_, tag).result().ifPresent(read -> data = read);
        }
    }

    /**
     * Immutable but for its lists: each with… gives a new object. Luck stays within 0 to 100.
     * withKnownSpells keeps the list it is given, so changes to that list show in the data.
     */
    public record CultivationData(int qi, int thoughts, int maxThoughts, int maxQiBonus, int agePenalty,
            int luck, int mentalAttack, int physicalAttack, String cultivationLevel,
            String activeCultivationMethod, long cultivationProgress, boolean isMeditating,
            List<String> knownSpells, List<String> spiritRoots, String spiritRootGrade,
            Map<String, Integer> methodProficiency) {
        /**
         * Delegates all work to save and load: encoding builds the NBT compound and converts it to
         * the target ops, and decoding converts back to NBT first.
         */
        public static final Codec<CultivationData> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<T> encode(CultivationData data, DynamicOps<T> ops, T prefix) {
                // The encoded value is merged into the given prefix; a failure there comes back as
                // the DataResult's error.
                return encodeStart(ops, data).flatMap(value -> ops.mergeToPrimitive(prefix, value));
            }

            @Override
            public <T> DataResult<Pair<CultivationData, T>> decode(DynamicOps<T> ops, T input) {
                // The whole input is taken as the record, so the remainder reported is always
                // ops.empty().
                return parse(ops, input).map(read -> Pair.of(read, ops.empty()));
            }
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CultivationData data) {
                // Converting from NbtOps.f_128958_ lets this codec write into any DynamicOps, not
                // only NBT.
                return DataResult.success(NbtOps.f_128958_.convertTo(ops, data.save()));
            }

            @Override
            public <T> DataResult<CultivationData> parse(DynamicOps<T> ops, T input) {
                Tag tag = ops.convertTo(NbtOps.f_128958_, input);
                // Anything other than a compound after conversion is refused with an error naming
                // the tag.
                return tag instanceof CompoundTag compound ? DataResult.success(load(compound))
                        : DataResult.error("Not a compound: " + tag);
            }
        };

        /**
         * Thoughts start at 100 of 100, luck at 50 and the stage at the mortal one; the lists and
         * map are new mutable ones, so later in-place additions work.
         */
        public static CultivationData createDefault() {
            return new CultivationData(0, 100, 100, 0, 0, 50, 0, 0, CultivationLevels.MORTAL, "", 0L,
                    false, new ArrayList<>(), new ArrayList<>(), "", new HashMap<>());
        }

        /**
         * New ArrayLists and a new HashMap are made so the copy owns them; the other fields are
         * immutable values and are shared as they are.
         */
        private CultivationData copy() {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, new ArrayList<>(knownSpells),
                    new ArrayList<>(spiritRoots), spiritRootGrade, new HashMap<>(methodProficiency));
        }

        /**
         * The with… methods pass knownSpells, spiritRoots and methodProficiency through by
         * reference, so the old and new records share them.
         */
        public CultivationData withQi(int value) {
            return new CultivationData(value, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        public CultivationData withThoughts(int value) {
            return new CultivationData(qi, value, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        public CultivationData withAgePenalty(int value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, value, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        /**
         * Clamps into 0..100: 130 becomes 100 and -5 becomes 0.
         */
        public CultivationData withLuck(int value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty,
                    Math.max(0, Math.min(100, value)), mentalAttack, physicalAttack,
                    cultivationLevel, activeCultivationMethod, cultivationProgress, isMeditating,
                    knownSpells, spiritRoots, spiritRootGrade, methodProficiency);
        }

        /**
         * Adds to the current value rather than setting it; e.g. 12 with amount -4 gives 8.
         */
        public CultivationData withAddedPhysicalAttack(int amount) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack + amount, cultivationLevel,
                    activeCultivationMethod, cultivationProgress, isMeditating, knownSpells,
                    spiritRoots, spiritRootGrade, methodProficiency);
        }

        public CultivationData withCultivationLevel(String value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, value, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        public CultivationData withActiveCultivationMethod(String value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, value, cultivationProgress,
                    isMeditating, knownSpells, spiritRoots, spiritRootGrade, methodProficiency);
        }

        public CultivationData withCultivationProgress(long value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod, value,
                    isMeditating, knownSpells, spiritRoots, spiritRootGrade, methodProficiency);
        }

        public CultivationData withMeditating(boolean value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, value, knownSpells, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        /**
         * The given list is stored as it is, so the caller's later changes to it reach this record
         * and what is saved.
         */
        public CultivationData withKnownSpells(List<String> value) {
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, value, spiritRoots, spiritRootGrade,
                    methodProficiency);
        }

        /**
         * @param roots the elements of the roots, such as 木 or 雷
         * @param grade the grade of the roots, such as 天
         */
        public CultivationData withSpiritRoots(List<String> roots, String grade) {
            // The roots are copied into a new ArrayList, so changing the caller's list afterwards
            // does not reach this record.
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, new ArrayList<>(roots), grade,
                    methodProficiency);
        }

        /**
         * Works on a copy of the map, so the record it came from keeps its old counts.
         */
        public CultivationData withAddedMethodProficiency(String method, int amount) {
            Map<String, Integer> proficiency = new HashMap<>(methodProficiency);
            // An absent method starts at amount; a present one adds to it, e.g. {clear_heart=3}
            // with amount 2 gives {clear_heart=5}.
            proficiency.merge(method, amount, Integer::sum);
            return new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty, luck,
                    mentalAttack, physicalAttack, cultivationLevel, activeCultivationMethod,
                    cultivationProgress, isMeditating, knownSpells, spiritRoots, spiritRootGrade,
                    proficiency);
        }

        /**
         * Raises or lowers one stat by name ("mental" or "physical" attack); other names change
         * nothing.
         */
        public CultivationData debugAdjustStat(String stat, int delta) {
            // A null stat throws NullPointerException, since a switch on a String does not accept
            // null.
            return switch (stat) {
                case "mental" -> new CultivationData(qi, thoughts, maxThoughts, maxQiBonus, agePenalty,
                        luck, mentalAttack + delta, physicalAttack, cultivationLevel,
                        activeCultivationMethod, cultivationProgress, isMeditating, knownSpells,
                        spiritRoots, spiritRootGrade, methodProficiency);
                // Reuses the physical helper, so both paths add delta in the same way.
                case "physical" -> withAddedPhysicalAttack(delta);
                // Returns this same instance, not a copy, for names other than the two handled.
                default -> this;
            };
        }

        /**
         * Each field gets its own key; load reads the same keys back, so a rename here must be
         * made there too.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Qi", qi);
            tag.m_128405_("Thoughts", thoughts);
            tag.m_128405_("MaxThoughts", maxThoughts);
            tag.m_128405_("MaxQiBonus", maxQiBonus);
            tag.m_128405_("AgePenalty", agePenalty);
            tag.m_128405_("Luck", luck);
            tag.m_128405_("MentalAttack", mentalAttack);
            tag.m_128405_("PhysicalAttack", physicalAttack);
            tag.m_128359_("CultivationLevel", cultivationLevel);
            tag.m_128359_("ActiveCultivationMethod", activeCultivationMethod);
            tag.m_128356_("CultivationProgress", cultivationProgress);
            tag.m_128379_("Meditating", isMeditating);
            tag.m_128365_("KnownSpells", strings(knownSpells));
            tag.m_128365_("SpiritRoots", strings(spiritRoots));
            tag.m_128359_("SpiritRootGrade", spiritRootGrade);
            CompoundTag proficiency = new CompoundTag();
            // The proficiency map goes into a nested compound keyed by method id, one entry per
            // method.
            methodProficiency.forEach(proficiency::m_128405_);
            tag.m_128365_("MethodProficiency", proficiency);
            return tag;
        }

        /**
         * Writes each string in list order, so load restores the same order.
         */
        private static ListTag strings(List<String> values) {
            ListTag list = new ListTag();
            values.forEach(value -> list.add(StringTag.m_129297_(value)));
            return list;
        }

        /**
         * Builds a new ArrayList, so the loaded record owns a list it can change in place.
         */
        private static List<String> strings(ListTag list) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                values.add(list.m_128778_(i));
            }
            return values;
        }

        /**
         * Missing keys keep their defaults.
         */
        private static CultivationData load(CompoundTag tag) {
            // The defaults are used only where a presence check below picks them: Thoughts,
            // MaxThoughts, Luck and CultivationLevel.
            CultivationData defaults = createDefault();
            Map<String, Integer> proficiency = new HashMap<>();
            // Every key of the nested compound becomes one proficiency entry.
            CompoundTag saved = tag.m_128469_("MethodProficiency");
            saved.m_128431_().forEach(key -> proficiency.put(key, saved.m_128451_(key)));
            // An old save without Thoughts loads 100, one without CultivationLevel loads the
            // mortal stage, and a saved Luck of 150 loads as 100, as withLuck would clamp it.
            return new CultivationData(tag.m_128451_("Qi"),
                    tag.m_128441_("Thoughts") ? tag.m_128451_("Thoughts") : defaults.thoughts(),
                    tag.m_128441_("MaxThoughts") ? tag.m_128451_("MaxThoughts") : defaults.maxThoughts(),
                    tag.m_128451_("MaxQiBonus"), tag.m_128451_("AgePenalty"),
                    tag.m_128441_("Luck") ? Math.max(0, Math.min(100, tag.m_128451_("Luck"))) : defaults.luck(),
                    tag.m_128451_("MentalAttack"), tag.m_128451_("PhysicalAttack"),
                    tag.m_128441_("CultivationLevel") ? tag.m_128461_("CultivationLevel") : defaults.cultivationLevel(),
                    tag.m_128461_("ActiveCultivationMethod"), tag.m_128454_("CultivationProgress"),
                    tag.m_128471_("Meditating"), strings(tag.m_128437_("KnownSpells", Tag.TAG_STRING)),
                    strings(tag.m_128437_("SpiritRoots", Tag.TAG_STRING)),
                    tag.m_128461_("SpiritRootGrade"), proficiency);
        }
    }
}
