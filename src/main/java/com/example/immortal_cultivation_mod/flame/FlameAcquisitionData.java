/*
 * Persists, per level, the set of flame source keys that have already been used, so a source
 * cannot fire again after a reload. FlameAcquisition reads and claims keys through get, and the
 * set is saved as a sorted string list.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FlameAcquisitionData extends SavedData {
    private final Set<String> claims = new HashSet<>();

    /**
     * Returns the level's stored instance, loading it from the save or creating an empty one.
     */
    static FlameAcquisitionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FlameAcquisitionData::load,
                FlameAcquisitionData::new, "immortal_flame_sources");
    }

    /**
     * A duplicate key returns false and changes nothing; a new key marks the data dirty so it is
     * written on the next save.
     */
    boolean claim(String source) {
        if (!claims.add(source)) return false;
        m_77762_();
        return true;
    }

    boolean contains(String source) {
        return claims.contains(source);
    }

    static FlameAcquisitionData load(CompoundTag tag) {
        FlameAcquisitionData data = new FlameAcquisitionData();
        // Reads the saved list as string entries.
        for (Tag entry : tag.m_128437_("Claims", Tag.TAG_STRING)) data.claims.add(entry.m_7916_());
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Sorting gives a stable order in the saved file.
        claims.stream().sorted().forEach(source -> list.add(StringTag.m_129297_(source)));
        tag.m_128365_("Claims", list);
        return tag;
    }
}
