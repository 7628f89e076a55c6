package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

/**
 * The beat of an NPC's blows on one target: a hit opens a short window in which the next blow
 * follows it, two hits in a row ready a heavy finisher, and the third hit ends the combo with a
 * recovery in which it starts no new blow. A miss, a pause or a change of target breaks the chain.
 */
public final class NpcCombatRhythm {
    /** The ticks after a hit within which the next blow still follows it. */
    private static final long FOLLOW_TICKS = 20L;
    /** The recovery after the combo's last hit. */
    private static final long RECOVERY_TICKS = 15L;
    private static final int COMBO_HITS = 3;

    private UUID target;
    private int chain;
    private long lastHit;
    private long recoveryEnd;

    /** Records a blow at the target: a hit lengthens the chain, a miss breaks it. */
    public void strike(UUID target, long now, boolean hit) {
        if (!hit) {
            chain = 0;
            return;
        }
        chain = follows(target, now) ? chain + 1 : 1;
        this.target = target;
        lastHit = now;
        if (chain >= COMBO_HITS) {
            chain = 0;
            recoveryEnd = now + RECOVERY_TICKS;
        }
    }

    /** Whether a blow at the target now follows the chain. */
    public boolean follows(UUID target, long now) {
        return chain > 0 && target.equals(this.target) && now - lastHit <= FOLLOW_TICKS && !recovering(now);
    }

    /** Whether the next blow at the target is the heavy finisher: two hits are in the chain. */
    public boolean finisher(UUID target, long now) {
        return chain >= COMBO_HITS - 1 && follows(target, now);
    }

    /** Whether the NPC is still recovering from a finished combo. */
    public boolean recovering(long now) {
        return now < recoveryEnd;
    }
}
