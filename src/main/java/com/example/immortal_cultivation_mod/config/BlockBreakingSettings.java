package com.example.immortal_cultivation_mod.config;

import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which kinds of the mod's terrain damage a player has switched off: a mask of categories, kept in
 * the player's persistent data and carried over on respawn. ALL switches every category off and
 * keeps the single choices. External Qi is the old outward-Qi block-breaking switch of
 * QiInfusedWeapon: its bit is always read from and written to that switch. Terrain damage is
 * judged by its source: a projectile by its owner, a creature a player controls by that player,
 * who must also allow companions. Work outside any source scope counts as spells. Ordinary mining
 * is not terrain damage.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class BlockBreakingSettings {
    private static final String DISABLED_KEY = "ImmortalCultivationBlockBreakingDisabled";
    private static final String UNDEAD_OWNER_KEY = "icmUndeadOwner";
    private static Source scope;

    /** The kinds of terrain damage, each with its own bit. */
    public enum Category {
        ALL, SPELLS, WEAPONS, SPECIAL_ITEMS, COMBAT_IMPACTS, TECHNIQUES, COMPANIONS, FLAME_VESSELS, EXTERNAL_QI;

        public int bit() {
            return 1 << ordinal();
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Terrain damage of a category by a source entity (null: nobody's). */
    public record Source(Category category, Entity entity) {
        /** Whether the source's player allows this category now. */
        public boolean allowed() {
            return enabled(entity, category);
        }
    }

    private BlockBreakingSettings() {
    }

    /** Every category's bit. */
    public static int validMask() {
        int mask = 0;
        for (Category category : Category.values()) {
            mask |= category.bit();
        }
        return mask;
    }

    /** The player's disabled categories; external Qi follows the outward-Qi switch. */
    public static int disabledMask(Player player) {
        int stored = player.getPersistentData().m_128451_(DISABLED_KEY) & validMask();
        int externalQi = QiInfusedWeapon.outwardQiBlockBreakingEnabled(player) ? 0 : Category.EXTERNAL_QI.bit();
        return stored & ~Category.EXTERNAL_QI.bit() | externalQi;
    }

    /** Replaces the player's disabled categories; unknown bits are dropped. */
    public static void setDisabledMask(Player player, int mask) {
        int valid = mask & validMask();
        player.getPersistentData().m_128405_(DISABLED_KEY, valid);
        QiInfusedWeapon.setOutwardQiBlockBreaking(player, (valid & Category.EXTERNAL_QI.bit()) == 0);
    }

    /** Carries the player's choices to the respawned player. */
    public static void copy(Player original, Player copy) {
        setDisabledMask(copy, disabledMask(original));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        copy(event.getOriginal(), event.getEntity());
    }

    /**
     * Whether terrain damage of this category by this source may happen: always, unless a player
     * stands behind the source and has switched the category, or everything, off.
     */
    public static boolean enabled(Entity source, Category category) {
        Player player = playerOwner(source);
        if (player == null) {
            return true;
        }
        int mask = disabledMask(player);
        boolean companion = !(root(source) instanceof Player);
        return (mask & (Category.ALL.bit() | category.bit())) == 0
                && !(companion && (mask & Category.COMPANIONS.bit()) != 0);
    }

    /** The player behind the source: itself, a projectile's owner, or a controlled creature's master. */
    public static Player playerOwner(Entity source) {
        Entity root = root(source);
        if (root instanceof Player player) {
            return player;
        }
        if (root != null && root.getPersistentData().m_128403_(UNDEAD_OWNER_KEY)
                && root.m_9236_() instanceof ServerLevel level
                && level.m_8791_(root.getPersistentData().m_128342_(UNDEAD_OWNER_KEY)) instanceof Player player) {
            return player;
        }
        return null;
    }

    /** The entity a chain of projectiles was shot by. */
    private static Entity root(Entity source) {
        for (int depth = 0; depth < 8 && source instanceof Projectile projectile && projectile.m_19749_() != null;
                depth++) {
            source = projectile.m_19749_();
        }
        return source;
    }

    /** Runs the action as terrain damage of this category by this source; scopes nest. */
    public static <T> T withSource(Category category, Entity source, Supplier<T> action) {
        Source outer = scope;
        scope = new Source(category, source);
        try {
            return action.get();
        } finally {
            scope = outer;
        }
    }

    public static void runWithSource(Category category, Entity source, Runnable action) {
        withSource(category, source, () -> {
            action.run();
            return null;
        });
    }

    /** The source of the scope the caller runs in, else this category by this actor. */
    public static Source source(Category fallback, Entity actor) {
        return scope != null ? scope : new Source(fallback, actor);
    }
}
