package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A generated small sect ("immortal_cultivation_mod:small_sect1") keeps its terrain from the mod's
 * destruction and from block removal while its vault guardians live: it is locked from generation,
 * before any guardian has loaded, and opens when the last living guardian bound to it dies. A
 * guardian names its sect by the key "dimension|minX,minY,minZ,maxX,maxY,maxZ" of the structure's
 * box. A living guardian joining the level locks its sect again. Blocks placed in a sect stay
 * free to break.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SmallSectProtection {
    private static final ResourceLocation SMALL_SECT = new ResourceLocation("immortal_cultivation_mod", "small_sect1");
    /** How far from a dying guardian its living fellows are looked for. */
    private static final double GUARDIAN_RANGE = 128.0D;

    private SmallSectProtection() {
    }

    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        String key = sectKey(level, pos);
        if (key == null) {
            return false;
        }
        Data data = Data.get(level);
        return !data.defeated.contains(key) && !data.placed.contains(pos.m_121878_());
    }

    /** The guardian has died: its sect opens unless another living guardian of it is near. */
    public static void guardianDefeated(ServerLevel level, VaultGuardianEntity guardian) {
        String key = guardian.sectKey();
        if (key.isEmpty() || !level.m_6443_(VaultGuardianEntity.class, guardian.m_20191_().m_82400_(GUARDIAN_RANGE),
                other -> other != guardian && other.m_6084_() && key.equals(other.sectKey())).isEmpty()) {
            return;
        }
        Data data = Data.get(level);
        if (data.defeated.add(key)) {
            data.m_77762_();
        }
    }

    /** A block placed in a sect is the placer's, not the sect's. */
    public static void recordPlacedBlock(ServerLevel level, BlockPos pos) {
        Data data = Data.get(level);
        if (sectKey(level, pos) != null && data.placed.add(pos.m_121878_())) {
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            recordPlacedBlock(level, event.getPos());
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (var snapshot : multi.getReplacedBlockSnapshots()) {
                    recordPlacedBlock(level, snapshot.getPos());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof VaultGuardianEntity guardian && guardian.m_6084_()
                && !guardian.sectKey().isEmpty() && event.getLevel() instanceof ServerLevel level) {
            Data data = Data.get(level);
            if (data.defeated.remove(guardian.sectKey())) {
                data.m_77762_();
            }
        }
    }

    /** The key of the small sect whose box holds the position, or null outside every one. */
    private static String sectKey(ServerLevel level, BlockPos pos) {
        Structure sect = GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(SMALL_SECT);
        LongSet starts = sect == null ? null : level.m_46745_(pos).m_62769_().get(sect);
        if (starts == null) {
            return null;
        }
        for (long packed : starts) {
            ChunkPos chunk = new ChunkPos(packed);
            StructureStart start = level.m_6325_(chunk.f_45578_, chunk.f_45579_).m_6633_().get(sect);
            BoundingBox box = start == null || !start.m_73603_() ? null : start.m_73601_();
            if (box != null && pos.m_123341_() >= box.m_162395_() && pos.m_123341_() <= box.m_162399_()
                    && pos.m_123342_() >= box.m_162396_() && pos.m_123342_() <= box.m_162400_()
                    && pos.m_123343_() >= box.m_162398_() && pos.m_123343_() <= box.m_162401_()) {
                return level.m_46472_().m_135782_() + "|" + box.m_162395_() + "," + box.m_162396_() + ","
                        + box.m_162398_() + "," + box.m_162399_() + "," + box.m_162400_() + "," + box.m_162401_();
            }
        }
        return null;
    }

    /** Per level: the keys of the sects whose guardians have fallen and the placed blocks. */
    private static final class Data extends SavedData {
        private final Set<String> defeated = new HashSet<>();
        private final LongSet placed = new LongOpenHashSet();

        static Data get(ServerLevel level) {
            return level.m_8895_().m_164861_(Data::load, Data::new, "immortal_cultivation_small_sects");
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            for (Tag entry : tag.m_128437_("Defeated", Tag.TAG_STRING)) data.defeated.add(entry.m_7916_());
            for (long pos : tag.m_128467_("Placed")) data.placed.add(pos);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            defeated.stream().sorted().forEach(key -> list.add(StringTag.m_129297_(key)));
            tag.m_128365_("Defeated", list);
            tag.m_128388_("Placed", placed.toLongArray());
            return tag;
        }
    }
}
