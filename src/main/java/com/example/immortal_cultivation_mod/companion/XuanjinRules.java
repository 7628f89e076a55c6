package com.example.immortal_cultivation_mod.companion;

import net.minecraft.world.phys.Vec3;

/**
 * The Xuanjin beast's numbers: its form at each seal, its roar, aura, absorption and resistances.
 */
public final class XuanjinRules {
    /**
     * One seal's form: realm stage (1 to 7, the true form 7), base attack, energy, health and the
     * render and collision scale.
     */
    public record Stage(int realmStage, float attack, int energy, float health, float scale) {
    }

    private static final Stage[] STAGES = {
            new Stage(1, 20F, 100, 250F, .25F),
            new Stage(2, 45F, 250, 600F, .35F),
            new Stage(3, 100F, 500, 1500F, .45F),
            new Stage(4, 220F, 1000, 3500F, .55F),
            new Stage(5, 500F, 1600, 8000F, .7F),
            new Stage(6, 1000F, 4000, 20000F, .85F),
            new Stage(7, 4500F, 10000, 50000F, 1F)};

    private XuanjinRules() {
    }

    /** The form at this seal; seals outside 0 to 6 are clamped. */
    public static Stage stage(int seal) {
        return STAGES[Math.max(0, Math.min(STAGES.length - 1, seal))];
    }

    /** Half-width of the roar cone at this distance ahead; it widens with distance. */
    public static double roarRadius(double distance) {
        return Math.max(1.0D, distance * .5D);
    }

    /** Whether the point lies ahead of the eye, within 32 blocks, inside the cone along the normalized look. */
    public static boolean inRoarCone(Vec3 eye, Vec3 look, Vec3 point, double margin) {
        Vec3 offset = point.m_82546_(eye);
        double along = offset.m_82526_(look);
        if (along <= 0 || along > 32.0D) {
            return false;
        }
        return offset.m_82546_(look.m_82490_(along)).m_82553_() <= roarRadius(along) + margin;
    }

    /** Full begins at 10000 energy and, once on, lasts down to 7500. */
    public static boolean fullEnergy(boolean full, int energy) {
        return energy >= (full ? 7500 : 10000);
    }

    /** Dread aura damage per pulse: weaker on higher realms, +10% against spirits, none from realm 6. */
    public static float auraDamage(int realm, boolean spirit) {
        if (realm >= 6) {
            return 0F;
        }
        return .5F * (6 - Math.max(1, realm)) / 5F * (spirit ? 1.1F : 1F);
    }

    /** Dread aura slowdown (movement speed taken off): none from realm 6. */
    public static double auraSpeed(int realm) {
        return realm >= 6 ? 0.0D : .05D * (6 - Math.max(1, realm)) / 5.0D;
    }

    /** Part of a hit the vortex absorbs; attackers of realm 6 and up are absorbed only half as much. */
    public static float absorbFraction(String kind, int attackerRealm) {
        float base = switch (kind) {
            case "projectile" -> .8F;
            case "aoe" -> .6F;
            case "lightning" -> 1F;
            default -> 0F;
        };
        return attackerRealm >= 6 ? base * .5F : base;
    }

    /** Damage multiplier for an element the beast resists. */
    public static float resistance(String element) {
        return switch (element) {
            case "lightning" -> .5F;
            case "metal" -> .7F;
            case "fire" -> .8F;
            default -> 1F;
        };
    }

    /** Energy regained from lightning damage prevented: half of it, at most 2000. */
    public static int lightningEnergy(float prevented) {
        return (int) Math.min(2000F, Math.max(0F, prevented * .5F));
    }

    /** Chance the beast refuses an order: none from trust 80, rising as trust falls, scaled by freedom. */
    public static double refusal(int trust, int freedom) {
        if (trust >= 80) {
            return 0.0D;
        }
        return (80 - trust) / 80.0D * Math.min(100, Math.max(0, freedom)) / 100.0D;
    }
}
