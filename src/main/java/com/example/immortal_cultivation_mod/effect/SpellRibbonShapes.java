package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * The ribbons each spell is drawn with, in the spell's own frame: x to the right, y up and z the way
 * it goes, in blocks at scale 1. A spell's strands sweep out from its origin, turning as they go
 * and as time passes; some spread a surface between them (rifts, barriers, blades, leaves and
 * flames). The light ball is a sphere ringed by light.
 */
public final class SpellRibbonShapes {
    /** Takes the geometry a spell emits. */
    public interface Sink {
        /** A ribbon from start to end of the width, at the opacity (0 to 1). */
        void segment(Vec3 start, Vec3 end, double width, float opacity);

        /** A four-cornered surface of the colour (0xRRGGBB). */
        default void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float opacity) {
        }

        /** A glowing mote around the centre. */
        default void mote(Vec3 center, double radius, int color, float opacity) {
        }
    }

    /**
     * strands from the origin, their radius at the start and end, how far they reach forward and up,
     * how many turns they make, how fast they spin (radians per tick), their width, the ticks the
     * spell shows (0: as long as it is held), its colour and whether surfaces span its strands.
     */
    private record Style(int strands, double startRadius, double endRadius, double length, double height,
            double turns, double spin, double width, int lasts, int color, boolean surface) {
    }

    private static final String LIGHT_BALL = "light_beam_attack";
    private static final Map<String, Style> STYLES = new LinkedHashMap<>();

    static {
        add("fireball", new Style(6, 0.1D, 0.6D, 1.5D, 0.0D, 0.5D, 0.3D, 0.18D, 0, 0xFF7A30, false));
        add("ignite_flare", new Style(5, 0.0D, 1.2D, 0.3D, 1.2D, 0.2D, 0.15D, 0.12D, 0, 0xFFB050, true));
        add("wind_blade", new Style(2, 1.2D, 1.2D, 0.2D, 0.0D, 0.45D, 0.0D, 0.08D, 0, 0xC8FFE0, true));
        add(LIGHT_BALL, new Style(3, 0.55D, 0.55D, 0.0D, 0.0D, 1.0D, 0.3D, 0.04D, 0, 0xFFFBE0, true));
        add("yufeng_jue", new Style(3, 0.8D, 0.8D, 0.0D, 2.0D, 2.0D, 0.2D, 0.05D, 0, 0xB8FFD8, false));
        add("guanyun_shu", new Style(4, 0.15D, 0.05D, 0.0D, 12.0D, 3.0D, 0.1D, 0.1D, 0, 0xFFF1A8, false));
        add("zhenshan_palm", new Style(8, 0.3D, 3.0D, 0.0D, 0.1D, 0.1D, 0.05D, 0.2D, 0, 0xE0C080, false));
        add("muling_shengxi", new Style(5, 1.5D, 0.3D, 0.0D, 2.5D, 1.5D, 0.08D, 0.09D, 0, 0x8AFF77, true));
        add("yinfu_shu", new Style(3, 0.6D, 1.0D, 0.0D, 1.5D, -1.0D, -0.12D, 0.06D, 0, 0xFFE39A, false));
        add("tianfeng_zhui", new Style(4, 2.0D, 0.2D, 0.0D, -6.0D, 2.5D, 0.3D, 0.14D, 40, 0xD6FFF0, false));
        add("bihuo_jue", new Style(6, 1.1D, 1.1D, 0.0D, 2.0D, 0.25D, -0.05D, 0.05D, 0, 0xFFF6C8, false));
        add("sifang_jie", new Style(4, 1.0D, 1.0D, 0.0D, 1.0D, 0.0D, 0.02D, 0.06D, 0, 0xFFE19A, true));
        add("bijie_shu", new Style(7, 0.9D, 1.3D, 0.0D, 2.2D, 0.75D, 0.18D, 0.05D, 0, 0xF0F0FF, false));
        add("yuangang_hujie", new Style(12, 1.0D, 0.15D, 0.0D, 1.0D, 0.1D, 0.03D, 0.04D, 0, 0xE8F4FF, true));
        add("jinhuo_xinliao", new Style(8, 0.4D, 1.8D, 0.0D, 1.2D, -0.6D, 0.25D, 0.1D, 0, 0xFF5A20, true));
        add("lingbeng", new Style(10, 0.2D, 4.0D, 0.0D, 0.6D, 0.05D, 0.4D, 0.16D, 0, 0xF4F4F4, false));
        add("jietian_duoyun_shu", new Style(5, 2.5D, 0.1D, 0.0D, 1.8D, -2.0D, -0.2D, 0.07D, 0, 0xD898FF, false));
        add("shixu_chiliu", new Style(6, 1.0D, 1.0D, 0.0D, 0.0D, 1.0D / 6.0D, 0.01D, 0.05D, 0, 0xB0C8FF, false));
        add("duanliu_kongdun", new Style(2, 0.1D, 1.4D, 0.0D, 2.6D, 0.5D, 0.35D, 0.11D, 0, 0x9A7CFF, true));
        add("pokong_jianhen", new Style(3, 0.05D, 0.25D, 12.0D, 0.0D, 1.0D, 0.5D, 0.12D, 0, 0xEFFFF0, true));
    }

    /** The spells that have ribbons: every spell of ModSpells. */
    public static final List<String> SPELLS = List.copyOf(STYLES.keySet());

    private SpellRibbonShapes() {
    }

    private static void add(String spell, Style style) {
        STYLES.put(spell, style);
    }

    /** The spell's colour (0xRRGGBB); white for a spell without ribbons. */
    public static int color(String spell) {
        Style style = STYLES.get(ModSpells.normalizeId(spell));
        return style == null ? 0xFFFFFF : style.color();
    }

    /**
     * Emits the spell's geometry at this many ticks after its start, with this many segments to
     * each strand. A spell that lasts a set time emits nothing once it is over; an unknown spell
     * emits nothing.
     */
    public static void emit(String spell, double time, Sink sink, int detail) {
        String id = ModSpells.normalizeId(spell);
        Style style = STYLES.get(id);
        if (style == null || style.lasts() > 0 && time >= style.lasts()) {
            return;
        }
        int steps = Math.max(4, detail);
        if (id.equals(LIGHT_BALL)) {
            lightBall(style, time, sink, steps);
            return;
        }
        // The strands grow out over the first 11 ticks; a spell with an end fades towards it.
        double grow = Math.min(1.0D, (time + 1.0D) / 12.0D);
        double fade = style.lasts() > 0 ? 1.0D - time / style.lasts() : 1.0D;
        Vec3[][] points = new Vec3[style.strands()][steps + 1];
        for (int strand = 0; strand < style.strands(); strand++) {
            for (int step = 0; step <= steps; step++) {
                points[strand][step] = point(style, strand, step / (double) steps, time, grow);
            }
            for (int step = 0; step < steps; step++) {
                double swell = Math.sin(Math.PI * (step + 0.5D) / steps);
                sink.segment(points[strand][step], points[strand][step + 1], style.width() * (0.4D + 0.6D * swell),
                        (float) (fade * (0.35D + 0.65D * swell)));
            }
            sink.mote(points[strand][steps], 0.08D + style.width(), style.color(), (float) fade);
        }
        if (style.surface()) {
            // Two strands span one surface; more span one between each pair of neighbours.
            int spans = style.strands() > 2 ? style.strands() : 1;
            for (int strand = 0; strand < spans; strand++) {
                Vec3[] left = points[strand];
                Vec3[] right = points[(strand + 1) % style.strands()];
                for (int step = 0; step < steps; step += 2) {
                    sink.patch(left[step], left[step + 1], right[step + 1], right[step], style.color(),
                            (float) (0.5D * fade));
                }
            }
        }
    }

    /**
     * A point of a strand, u from 0 at the origin to 1 at its end. A strand that reaches forward
     * turns around the forward axis; one that rises or falls, around the vertical.
     */
    private static Vec3 point(Style style, int strand, double u, double time, double grow) {
        double angle = 2.0D * Math.PI * (strand / (double) style.strands() + style.turns() * u) + style.spin() * time;
        double radius = (style.startRadius() + (style.endRadius() - style.startRadius()) * u) * grow;
        if (style.length() > Math.abs(style.height())) {
            return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, style.length() * u * grow);
        }
        return new Vec3(Math.cos(angle) * radius, style.height() * u * grow, Math.sin(angle) * radius);
    }

    /** The light ball: a sphere of half a block, breathing, and three rings of light turning round it. */
    private static void lightBall(Style style, double time, Sink sink, int steps) {
        double radius = 0.45D + 0.03D * Math.sin(time * 0.4D);
        int bands = 12;
        int slices = 24;
        for (int band = 0; band < bands; band++) {
            double low = -Math.PI / 2.0D + Math.PI * band / bands;
            double high = low + Math.PI / bands;
            for (int slice = 0; slice < slices; slice++) {
                double west = 2.0D * Math.PI * slice / slices;
                double east = west + 2.0D * Math.PI / slices;
                sink.patch(sphere(radius, low, west), sphere(radius, low, east), sphere(radius, high, east),
                        sphere(radius, high, west), style.color(), 0.8F);
            }
        }
        for (int ring = 0; ring < style.strands(); ring++) {
            double tilt = Math.PI * ring / style.strands();
            Vec3 previous = null;
            for (int step = 0; step <= steps; step++) {
                double angle = 2.0D * Math.PI * step / steps + style.spin() * time;
                Vec3 point = new Vec3(Math.cos(angle) * style.startRadius(),
                        Math.sin(angle) * Math.cos(tilt) * style.startRadius(),
                        Math.sin(angle) * Math.sin(tilt) * style.startRadius());
                if (previous != null) {
                    sink.segment(previous, point, style.width(), 0.7F);
                }
                previous = point;
            }
        }
    }

    private static Vec3 sphere(double radius, double latitude, double longitude) {
        return new Vec3(radius * Math.cos(latitude) * Math.cos(longitude), radius * Math.sin(latitude),
                radius * Math.cos(latitude) * Math.sin(longitude));
    }
}
