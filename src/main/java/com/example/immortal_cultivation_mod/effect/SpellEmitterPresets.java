package com.example.immortal_cultivation_mod.effect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * The particle emitters of the spells' native effects, read from
 * assets/immortal_cultivation_mod/vfx/spell_emitters.json: a profile names its emitters, each of
 * which spawns particles in a shape around the effect at its rate, or draws a beam.
 */
public final class SpellEmitterPresets {
    private static final String FILE = "/assets/immortal_cultivation_mod/vfx/spell_emitters.json";
    private static Map<String, List<Emitter>> profiles;

    private SpellEmitterPresets() {
    }

    /** Every profile of an emitter file, by name. */
    public static Map<String, List<Emitter>> read(Reader reader) {
        Map<String, List<Emitter>> read = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> profile : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            List<Emitter> emitters = new ArrayList<>();
            profile.getValue().getAsJsonArray().forEach(emitter -> emitters.add(new Emitter(emitter.getAsJsonObject())));
            read.put(profile.getKey(), List.copyOf(emitters));
        }
        return read;
    }

    /** The mod's profiles, read once. */
    private static synchronized Map<String, List<Emitter>> profiles() {
        if (profiles == null) {
            try (Reader reader = new InputStreamReader(SpellEmitterPresets.class.getResourceAsStream(FILE),
                    StandardCharsets.UTF_8)) {
                profiles = read(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return profiles;
    }

    /**
     * Spawns the particles the profile emits at this tick of the effect's life, around the place,
     * its shapes grown by the scale. Only a client's level shows them.
     */
    public static void emit(Level level, String profile, Vec3 at, int tick, float scale) {
        RandomSource random = level.f_46441_;
        for (Emitter emitter : profiles().getOrDefault(profile, List.of())) {
            ParticleOptions particle = emitter.particle();
            int count = emitter.emissionCount(tick, random);
            Vec3 origin = at.m_82549_(emitter.offset());
            for (int i = 0; i < count && particle != null; i++) {
                Vec3 position;
                Vec3 velocity;
                if (emitter.beam()) {
                    // A beam shows as particles strewn along it.
                    Vec3 end = rotate(multiply(new Vec3(emitter.end[0], emitter.end[1], emitter.end[2]), emitter.scale),
                            emitter.rotation());
                    position = end.m_82490_(random.m_188501_() * scale);
                    velocity = Vec3.f_82478_;
                } else {
                    Spawn spawn = emitter.spawn(random);
                    position = rotate(multiply(spawn.position(), emitter.scale), emitter.rotation()).m_82490_(scale);
                    velocity = rotate(spawn.velocity(), emitter.rotation()).m_82490_(scale);
                }
                level.m_7106_(particle, origin.f_82479_ + position.f_82479_, origin.f_82480_ + position.f_82480_,
                        origin.f_82481_ + position.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            }
        }
    }

    /** Turns the vector by the angles in degrees: about x, then y, then z. */
    public static Vec3 rotate(Vec3 vec, Vec3 degrees) {
        double x = vec.f_82479_;
        double y = vec.f_82480_;
        double z = vec.f_82481_;
        double sin = Math.sin(Math.toRadians(degrees.f_82479_));
        double cos = Math.cos(Math.toRadians(degrees.f_82479_));
        double turned = y * cos - z * sin;
        z = y * sin + z * cos;
        y = turned;
        sin = Math.sin(Math.toRadians(degrees.f_82480_));
        cos = Math.cos(Math.toRadians(degrees.f_82480_));
        turned = x * cos + z * sin;
        z = -x * sin + z * cos;
        x = turned;
        sin = Math.sin(Math.toRadians(degrees.f_82481_));
        cos = Math.cos(Math.toRadians(degrees.f_82481_));
        turned = x * cos - y * sin;
        y = x * sin + y * cos;
        x = turned;
        return new Vec3(x, y, z);
    }

    /** The vector scaled along each axis. */
    public static Vec3 multiply(Vec3 vec, float[] scale) {
        return new Vec3(vec.f_82479_ * scale[0], vec.f_82480_ * scale[1], vec.f_82481_ * scale[2]);
    }

    /**
     * The colour (0 to 1 each) a gradient of stops (position, then red, green and blue from 0 to
     * 255) gives at the position, dimmed by the fade (0 full, 1 black).
     */
    public static Vector3f gradient(float[][] stops, float along, float fade) {
        float[] low = stops[0];
        float[] high = stops[stops.length - 1];
        for (int i = 1; i < stops.length; i++) {
            if (along <= stops[i][0]) {
                low = stops[i - 1];
                high = stops[i];
                break;
            }
        }
        float span = high[0] - low[0];
        float share = span > 0.0F ? Math.max(0.0F, Math.min(1.0F, (along - low[0]) / span)) : 0.0F;
        float light = (1.0F - fade) / 255.0F;
        return new Vector3f((low[1] + (high[1] - low[1]) * share) * light, (low[2] + (high[2] - low[2]) * share) * light,
                (low[3] + (high[3] - low[3]) * share) * light);
    }

    /** Where a particle starts, relative to its emitter, and how it moves each tick. */
    public record Spawn(Vec3 position, Vec3 velocity) {
    }

    /** The trail a particle leaves: its life as a share of the particle's, and its colour gradient. */
    public static final class Trail {
        public final float lifetime;
        public final float[][] color;

        Trail(JsonObject json) {
            lifetime = json.get("lifetime").getAsFloat();
            JsonArray stops = json.getAsJsonArray("color");
            color = new float[stops.size()][];
            for (int i = 0; i < color.length; i++) {
                color[i] = floats(stops.get(i).getAsJsonArray());
            }
        }
    }

    /**
     * One emitter. A particle's lifetime and speed are ranges (least, most); scale stretches the
     * spawn shape per axis; rate is particles per tick (a fraction is a chance each tick), burst
     * those of the first tick, duration the ticks it emits (0: while the effect lasts), and
     * maxParticles the most in one tick. A built-in circle is a plain round particle of the
     * emitter's colour; otherwise particle names the mod's particle type. The shape is point,
     * sphere or disk (radius) or cone (a disk of the radius, moving within angle degrees of up).
     * A beam reaches from the offset to end, of the width.
     */
    public static final class Emitter {
        public final float[] lifetime;
        public final float[] scale;
        public final float[] speed;
        public final float[] end;
        public final float width;
        public final float rate;
        public final int maxParticles;
        public final boolean builtinCircle;
        public final Trail trail;
        private final float[] color;
        private final String particle;
        private final String shape;
        private final float radius;
        private final float angle;
        private final int burst;
        private final int duration;
        private final boolean beam;
        private final Vec3 offset;
        private final Vec3 rotation;

        Emitter(JsonObject json) {
            lifetime = floats(json, "lifetime", 20.0F, 20.0F);
            scale = floats(json, "scale", 1.0F, 1.0F, 1.0F);
            speed = floats(json, "speed", 0.0F, 0.0F);
            end = floats(json, "end", 0.0F, 0.0F, 0.0F);
            color = floats(json, "color", 255.0F, 255.0F, 255.0F);
            float[] at = floats(json, "offset", 0.0F, 0.0F, 0.0F);
            offset = new Vec3(at[0], at[1], at[2]);
            float[] turn = floats(json, "rotation", 0.0F, 0.0F, 0.0F);
            rotation = new Vec3(turn[0], turn[1], turn[2]);
            width = json.has("width") ? json.get("width").getAsFloat() : 0.0F;
            rate = json.has("rate") ? json.get("rate").getAsFloat() : 1.0F;
            maxParticles = json.has("maxParticles") ? json.get("maxParticles").getAsInt() : 100;
            burst = json.has("burst") ? json.get("burst").getAsInt() : 0;
            duration = json.has("duration") ? json.get("duration").getAsInt() : 0;
            builtinCircle = json.has("builtinCircle") && json.get("builtinCircle").getAsBoolean();
            beam = json.has("beam") && json.get("beam").getAsBoolean();
            particle = json.has("particle") ? json.get("particle").getAsString() : "method_qi_neutral";
            shape = json.has("shape") ? json.get("shape").getAsString() : "point";
            radius = json.has("radius") ? json.get("radius").getAsFloat() : 0.0F;
            angle = json.has("angle") ? json.get("angle").getAsFloat() : 0.0F;
            trail = json.has("trail") ? new Trail(json.getAsJsonObject("trail")) : null;
        }

        public Vec3 offset() {
            return offset;
        }

        /** The turn of the emitter, in degrees about x, y and z. */
        public Vec3 rotation() {
            return rotation;
        }

        public boolean beam() {
            return beam;
        }

        /** The particles to spawn at this tick of the effect: the burst at the first, else by rate. */
        public int emissionCount(int tick, RandomSource random) {
            if (duration > 0 && tick >= duration) {
                return 0;
            }
            if (tick == 0 && burst > 0) {
                return Math.min(burst, maxParticles);
            }
            int whole = (int) Math.floor(rate);
            int count = whole + (random.m_188501_() < rate - whole ? 1 : 0);
            return Math.min(count, maxParticles);
        }

        /** A particle of the emitter's shape, before its scale and turn. */
        public Spawn spawn(RandomSource random) {
            double speed = this.speed[0] + (this.speed[1] - this.speed[0]) * random.m_188501_();
            double around = random.m_188500_() * Math.PI * 2.0D;
            switch (shape) {
                case "sphere" -> {
                    Vec3 direction = direction(random.m_188500_() * 2.0D - 1.0D, around);
                    return new Spawn(direction.m_82490_(radius * Math.cbrt(random.m_188500_())), direction.m_82490_(speed));
                }
                case "disk" -> {
                    Vec3 outward = new Vec3(Math.cos(around), 0.0D, Math.sin(around));
                    return new Spawn(outward.m_82490_(radius * Math.sqrt(random.m_188500_())), outward.m_82490_(speed));
                }
                case "cone" -> {
                    Vec3 place = new Vec3(Math.cos(around), 0.0D, Math.sin(around))
                            .m_82490_(radius * Math.sqrt(random.m_188500_()));
                    double up = 1.0D - random.m_188500_() * (1.0D - Math.cos(Math.toRadians(angle)));
                    return new Spawn(place, direction(up, random.m_188500_() * Math.PI * 2.0D).m_82490_(speed));
                }
                default -> {
                    return new Spawn(Vec3.f_82478_, direction(random.m_188500_() * 2.0D - 1.0D, around).m_82490_(speed));
                }
            }
        }

        /** The particle to spawn; null while the named type is not registered. */
        ParticleOptions particle() {
            if (builtinCircle) {
                return new DustParticleOptions(new Vector3f(color[0] / 255.0F, color[1] / 255.0F, color[2] / 255.0F), 1.0F);
            }
            return ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("immortal_cultivation_mod", particle))
                    instanceof ParticleOptions options ? options : null;
        }

        /** The unit vector of this height (-1 to 1) and angle around the vertical. */
        private static Vec3 direction(double up, double around) {
            double flat = Math.sqrt(Math.max(0.0D, 1.0D - up * up));
            return new Vec3(flat * Math.cos(around), up, flat * Math.sin(around));
        }

        private static float[] floats(JsonObject json, String key, float... fallback) {
            return json.has(key) ? SpellEmitterPresets.floats(json.getAsJsonArray(key)) : fallback;
        }
    }

    private static float[] floats(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }
}
