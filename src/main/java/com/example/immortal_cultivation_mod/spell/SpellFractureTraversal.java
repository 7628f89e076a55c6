package com.example.immortal_cultivation_mod.spell;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * The order an impact breaks its footprint in: every block whose centre lies in the box, once.
 * The fracture grows from the box's centre along seeded weak lines: each block's distance is
 * scaled by its own factor from 0.35 to 1.65, so far cracks open while nearer stone still stands.
 * The same box and seed give the same order.
 */
public final class SpellFractureTraversal implements Iterator<BlockPos> {
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final long[] order;
    private int next;

    public SpellFractureTraversal(AABB bounds, long seed) {
        minX = (int) Math.ceil(bounds.f_82288_ - 0.5D);
        minY = (int) Math.ceil(bounds.f_82289_ - 0.5D);
        minZ = (int) Math.ceil(bounds.f_82290_ - 0.5D);
        sizeX = Math.max(0, (int) Math.ceil(bounds.f_82291_ - 0.5D) - minX);
        sizeY = Math.max(0, (int) Math.ceil(bounds.f_82292_ - 0.5D) - minY);
        int sizeZ = Math.max(0, (int) Math.ceil(bounds.f_82293_ - 0.5D) - minZ);
        double centreX = (bounds.f_82288_ + bounds.f_82291_) / 2.0D;
        double centreY = (bounds.f_82289_ + bounds.f_82292_) / 2.0D;
        double centreZ = (bounds.f_82290_ + bounds.f_82293_) / 2.0D;
        order = new long[sizeX * sizeY * sizeZ];
        for (int index = 0; index < order.length; index++) {
            double dx = minX + index % sizeX + 0.5D - centreX;
            double dy = minY + index / sizeX % sizeY + 0.5D - centreY;
            double dz = minZ + index / (sizeX * sizeY) + 0.5D - centreZ;
            float key = (float) (Math.sqrt(dx * dx + dy * dy + dz * dz) * (0.35D + 1.3D * noise(seed, index)));
            // A positive float's bits sort as the float does; the index rides in the low half.
            order[index] = (long) Float.floatToIntBits(key) << 32 | index;
        }
        Arrays.sort(order);
    }

    @Override
    public boolean hasNext() {
        return next < order.length;
    }

    @Override
    public BlockPos next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = (int) order[next++];
        return new BlockPos(minX + index % sizeX, minY + index / sizeX % sizeY, minZ + index / (sizeX * sizeY));
    }

    /** A value in [0, 1) fixed by the seed and n. */
    static double noise(long seed, long n) {
        long hash = (seed + n * 0x9E3779B97F4A7C15L) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ hash >>> 31) * 0x94D049BB133111EBL;
        return ((hash ^ hash >>> 29) >>> 11) * 0x1.0p-53;
    }
}
