/*
 * Holds, in static lists, the spell visuals the server sends: ribbons, native effects, beam
 * markers and Qi blade steps. Each receiving method replaces a matching entry, or removes it when
 * the payload's length is zero. At the end of each client tick, the tick handler ages every entry,
 * drops the spent ones and spawns particles for native effects, beams and meditating players. At
 * the AFTER_PARTICLES stage, the render handler draws ribbons, blade sections, meditation Qi and
 * charged and impact flames. It sends them all through one Quads sink into one buffer, which it
 * ends once per frame. Leaving the level clears everything.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.flame.ChargedFlameRenderer;
import com.example.immortal_cultivation_mod.client.flame.FlameImpactEffects;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.effect.MeditationVfxShapes;
import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The client's side of the spells' visuals as the server sends them: spell ribbons, native
 * effects, fortune beams and outward Qi blades. Each client tick ages them, ends the spent ones
 * and spawns the effects' particles; after the particles of a frame, the ribbons, the blades'
 * active sections, the Qi of meditating players and the flames players charge are drawn.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class SpellVfxClient {
    /** A blade not stepped on for this many ticks has left the client's sight. */
    private static final int BLADE_STALE_TICKS = 3;
    /**
     * The detail count passed to SpellRibbonShapes.emit for every ribbon.
     */
    private static final int DETAIL = 24;
    /**
     * A fixed basis built from the three world axes. Blades and meditation Qi use it because their
     * shapes are not turned to face a direction.
     */
    private static final CombatImpactShapes.Basis WORLD = new CombatImpactShapes.Basis(new Vec3(0.0D, 0.0D, 1.0D),
            new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D));
    /**
     * Ribbons stay in arrival order; each keeps its own age.
     */
    private static final List<Shown<SpellRibbonPayload>> RIBBONS = new ArrayList<>();
    private static final List<Shown<SpellVfxPayloads.Visual>> VISUALS = new ArrayList<>();
    private static final List<Shown<HigherWeaponPayloads.SkillEffect>> BLADES = new ArrayList<>();
    /**
     * Maps an entity's network id to the ticks its beam has left.
     */
    private static final Map<Integer, Integer> BEAMS = new HashMap<>();

    /** A payload being shown, and the client ticks since it came. */
    private static final class Shown<T> {
        final T payload;
        /**
         * Ticks since arrival; the tick handler raises it once per client tick.
         */
        int age;

        Shown(T payload) {
            this.payload = payload;
        }
    }

    private SpellVfxClient() {
    }

    /** Starts a ribbon, in place of the same spell's on the same entity, or with duration 0 stops that one. */
    public static void ribbon(SpellRibbonPayload payload) {
        // Only entity-bound ribbons (id 0 or more) are replaced: same entity, spell and dimension.
        // Ribbons with a negative id never replace one another, so each stays until its duration
        // runs out. A duration of 0 removes the match and adds nothing.
        RIBBONS.removeIf(shown -> payload.entityId() >= 0 && shown.payload.entityId() == payload.entityId()
                && shown.payload.spell().equals(payload.spell()) && shown.payload.dimension().equals(payload.dimension()));
        if (payload.duration() > 0) {
            RIBBONS.add(new Shown<>(payload));
        }
    }

    /** Starts a native effect, in place of the same one already shown, or with lifetime 0 stops it. */
    public static void visual(SpellVfxPayloads.Visual payload) {
        // Entity-bound effects match on kind, entity and dimension. Anchored ones (negative id)
        // must also share the anchor's block. Example: anchors (1.2, 64, 3.9) and (1.8, 64.5, 3.1)
        // both fall in block (1, 64, 3), so the second replaces the first.
        VISUALS.removeIf(shown -> shown.payload.kind() == payload.kind() && shown.payload.entityId() == payload.entityId()
                && shown.payload.dimension().equals(payload.dimension())
                && (payload.entityId() >= 0 || BlockPos.m_274446_(shown.payload.anchor()).equals(BlockPos.m_274446_(payload.anchor()))));
        if (payload.lifetime() > 0) {
            VISUALS.add(new Shown<>(payload));
        }
    }

    public static void beams(SpellVfxPayloads.BeamMarkers payload) {
        // Markers for another dimension are dropped. A repeated id overwrites the ticks left with
        // the new duration rather than adding to them.
        if (here(payload.dimension())) {
            for (int id : payload.entityIds()) {
                BEAMS.put(id, payload.duration());
            }
        }
    }

    /** A blade's step replaces its last; a blade with no section left is gone. */
    public static void skillEffect(HigherWeaponPayloads.SkillEffect payload) {
        // The incoming payload decides which shown blade it replaces. An empty blade only removes
        // and adds nothing.
        BLADES.removeIf(shown -> payload.replaces(shown.payload));
        if (!payload.emptyBlade()) {
            BLADES.add(new Shown<>(payload));
        }
    }

    /** The ribbons being shown. */
    public static List<SpellRibbonPayload> ribbons() {
        // Returns a snapshot that later changes to RIBBONS do not alter; toList gives a list that
        // cannot be modified.
        return RIBBONS.stream().map(shown -> shown.payload).toList();
    }

    /** The native effects being shown. */
    public static List<SpellVfxPayloads.Visual> visuals() {
        return VISUALS.stream().map(shown -> shown.payload).toList();
    }

    /** The blades being shown, each at its last step. */
    public static List<HigherWeaponPayloads.SkillEffect> blades() {
        return BLADES.stream().map(shown -> shown.payload).toList();
    }

    /** Whether the dimension is the client level's. */
    static boolean here(ResourceLocation dimension) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level, every dimension counts as elsewhere.
        return level != null && level.m_46472_().m_135782_().equals(dimension);
    }

    /** Where a ribbon is: on the entity it follows while the client sees it, else at its origin. */
    static Vec3 center(SpellRibbonPayload ribbon) {
        // A negative id means the ribbon follows no entity. An id the level cannot find falls back
        // to the ribbon's origin.
        Entity entity = ribbon.entityId() < 0 ? null : Minecraft.m_91087_().f_91073_.m_6815_(ribbon.entityId());
        return entity == null ? ribbon.origin() : entity.m_20182_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase runs, so each entry ages once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, as after leaving a world, everything is dropped so nothing carries into
        // the next level.
        if (level == null) {
            RIBBONS.clear();
            VISUALS.clear();
            BLADES.clear();
            BEAMS.clear();
            return;
        }
        // The age is raised before the test. A ribbon with duration 3 reaches 1 and 2 and is
        // removed when it reaches 3, so it is shown over three ticks.
        RIBBONS.removeIf(shown -> ++shown.age >= shown.payload.duration());
        // A blade's age resets only when a new step replaces it. With no new step it is removed
        // once its age passes 3, on the fourth tick after its last step.
        BLADES.removeIf(shown -> ++shown.age > BLADE_STALE_TICKS);
        VISUALS.removeIf(shown -> {
            SpellVfxPayloads.Visual visual = shown.payload;
            Entity entity = visual.entityId() < 0 ? null : level.m_6815_(visual.entityId());
            if (here(visual.dimension())) {
                // Only LINGBENG scales with its stack: stack 2 gives 0.5, stack 8 gives 2.0; every
                // other kind uses 1.
                float scale = visual.kind() == SpellVfxPayloads.Kind.LINGBENG ? visual.stack() / 4.0F : 1.0F;
                SpellEmitterPresets.emit(level, visual.kind().profile(visual.stack()),
                        entity == null ? visual.anchor() : entity.m_20182_(), shown.age, scale);
            }
            // Particles use the age from before the increase, so the first emission sees age 0.
            // Effects in another dimension still age but emit nothing. An entity-bound effect also
            // ends when its entity can no longer be found.
            return ++shown.age >= visual.lifetime() || visual.entityId() >= 0 && entity == null;
        });
        BEAMS.entrySet().removeIf(beam -> {
            Entity entity = level.m_6815_(beam.getKey());
            if (entity != null) {
                // A beam's particles come from the entity's eye position.
                SpellEmitterPresets.emit(level, "beam", entity.m_146892_(), 1, 1.0F);
            }
            beam.setValue(beam.getValue() - 1);
            // A duration of 2 emits on two ticks and is then removed. A beam also ends as soon as
            // its entity cannot be found.
            return entity == null || beam.getValue() <= 0;
        });
        for (Player player : level.m_6907_()) {
            if (ClientData.isPlayerMeditating(player.m_20148_())) {
                // Meditation uses the level's game time as the emitter's age, so all meditators'
                // Qi moves in step.
                SpellEmitterPresets.emit(level, "meditating", player.m_20182_(), (int) level.m_46467_(), 1.0F);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // The event fires at every render stage; drawing only at AFTER_PARTICLES keeps these quads
        // from being drawn more than once a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // One vertex consumer serves the whole frame. Every draw below must happen before the
        // batch is ended on the last line.
        Quads quads = new Quads(buffers.m_6299_(RenderType.m_110502_()), event.getPoseStack().m_85850_().m_252922_());
        for (Shown<SpellRibbonPayload> shown : RIBBONS) {
            SpellRibbonPayload ribbon = shown.payload;
            if (here(ribbon.dimension())) {
                // The ribbon's origin is made relative to the camera, and its basis comes from the
                // ribbon's direction; color is the spell's.
                quads.frame(center(ribbon).m_82546_(camera), CombatImpactShapes.basis(ribbon.direction()), ribbon.scale(),
                        SpellRibbonShapes.color(ribbon.spell()));
                // Adding partialTick to the age keeps motion smooth between ticks.
                SpellRibbonShapes.emit(ribbon.spell(), shown.age + partialTick, quads, DETAIL);
            }
        }
        for (Shown<HigherWeaponPayloads.SkillEffect> shown : BLADES) {
            if (here(shown.payload.dimension())) {
                // An origin of minus the camera makes place() turn the blade's world positions
                // into camera-relative ones. Progress is capped at 1: at age 0 with partialTick
                // 0.4 the blade sits 0.4 of the way along its step, and from age 1 on it sits at
                // the step's end.
                drawBlade(quads.frame(camera.m_82490_(-1.0D), WORLD, 1.0D, shown.payload.color()), shown.payload,
                        Math.min(1.0F, shown.age + partialTick));
            }
        }
        for (Player player : level.m_6907_()) {
            if (ClientData.isPlayerMeditating(player.m_20148_())) {
                // Meditation Qi is drawn at the player's feet in a fixed colour.
                quads.frame(player.m_20182_().m_82546_(camera), WORLD, 1.0D, 0xC8F0FF);
                // 28 is the detail passed to the meditation shape, and the game time plus
                // partialTick animates it.
                MeditationVfxShapes.emit(level.m_46467_() + partialTick, quads, 28);
            }
        }
        // The flame renderers draw into the same sink and buffer before the batch is ended.
        ChargedFlameRenderer.draw(quads, level, camera, partialTick);
        FlameImpactEffects.draw(quads, level, camera, partialTick);
        // Ending the batch sends this frame's quads to be drawn.
        buffers.m_109911_(RenderType.m_110502_());
    }

    /** The blade's active sections as strips of its crescent, part way along its last step. */
    private static void drawBlade(Quads quads, HigherWeaponPayloads.SkillEffect blade, float progress) {
        Vec3 step = blade.to().m_82546_(blade.from());
        // A step of almost no length has no direction to normalize, so nothing is drawn.
        if (step.m_82556_() < 1.0E-12D) {
            return;
        }
        Vec3 forward = step.m_82541_();
        Vec3 center = blade.from().m_82549_(step.m_82490_(progress));
        // QI_RISING gives stage 0, QI_FALLING stage 1 and any other visual stage 2; the stage
        // picks the crescent's axis.
        int stage = blade.visual() == HigherWeaponPayloads.Visual.QI_RISING ? 0
                : blade.visual() == HigherWeaponPayloads.Visual.QI_FALLING ? 1 : 2;
        Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
        // The cross product gives a direction perpendicular to both axis and travel, along which
        // the blade's thickness is laid out.
        Vec3 normal = axis.m_82537_(forward);
        double radius = blade.radius();
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        for (int section = 0; section < ExternalQiVfxShape.sectionCount(radius); section++) {
            // Only sections the mask marks active are drawn, so a blade can show gaps.
            if (blade.mask().active(section)) {
                double start = ExternalQiVfxShape.particleStart(radius, section);
                double end = ExternalQiVfxShape.particleEnd(radius, section);
                Vec3 near = ExternalQiVfxShape.crescent(center, forward, axis, radius, start);
                Vec3 far = ExternalQiVfxShape.crescent(center, forward, axis, radius, end);
                // Each end's half thickness is tapered separately, so the strip narrows along the
                // crescent.
                Vec3 nearSide = normal.m_82490_(thickness * ExternalQiVfxShape.bladeTaper(radius, start));
                Vec3 farSide = normal.m_82490_(thickness * ExternalQiVfxShape.bladeTaper(radius, end));
                // The four corners run around the section: near minus side, far minus side, far
                // plus side, near plus side. Opacity is fixed at 0.8.
                quads.patch(near.m_82546_(nearSide), far.m_82546_(farSide), far.m_82549_(farSide),
                        near.m_82549_(nearSide), blade.color(), 0.8F);
            }
        }
    }

    /**
     * Draws what a shape emits as coloured quads, from the shape's frame into the world: its origin
     * relative to the camera, its axes and its scale. Ribbons and motes face the camera.
     */
    public static final class Quads implements SpellRibbonShapes.Sink {
        private final VertexConsumer consumer;
        private final Matrix4f pose;
        /**
         * Until frame() is called, shapes are placed at the origin in the world basis at scale 1,
         * in white.
         */
        private Vec3 origin = Vec3.f_82478_;
        private CombatImpactShapes.Basis basis = WORLD;
        private double scale = 1.0D;
        private int color = 0xFFFFFF;

        public Quads(VertexConsumer consumer, Matrix4f pose) {
            this.consumer = consumer;
            this.pose = pose;
        }

        /** Sets the frame the next shape is drawn in, and its colour. */
        public Quads frame(Vec3 origin, CombatImpactShapes.Basis basis, double scale, int color) {
            this.origin = origin;
            this.basis = basis;
            this.scale = scale;
            this.color = color;
            return this;
        }

        @Override
        public void segment(Vec3 start, Vec3 end, double width, float opacity) {
            Vec3 from = place(start);
            Vec3 to = place(end);
            // Crossing the segment's direction with its camera-relative start gives a side
            // direction across both the line and the view, so the strip faces the camera. A
            // segment that points straight at the camera has no such side and is skipped.
            Vec3 side = to.m_82546_(from).m_82537_(from);
            if (side.m_82556_() > 1.0E-12D) {
                // The side is half the scaled width, so the strip's full width is width times
                // scale.
                side = side.m_82541_().m_82490_(width * scale * 0.5D);
                quad(from.m_82546_(side), from.m_82549_(side), to.m_82549_(side), to.m_82546_(side), color, opacity);
            }
        }

        @Override
        public void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float opacity) {
            quad(place(a), place(b), place(c), place(d), color, opacity);
        }

        @Override
        public void mote(Vec3 center, double radius, int color, float opacity) {
            Vec3 at = place(center);
            // The basis is built toward the mote's camera-relative position, so each mote's square
            // faces the camera.
            CombatImpactShapes.Basis facing = CombatImpactShapes.basis(at);
            Vec3 right = facing.right().m_82490_(radius * scale);
            Vec3 up = facing.up().m_82490_(radius * scale);
            quad(at.m_82546_(right).m_82546_(up), at.m_82549_(right).m_82546_(up), at.m_82549_(right).m_82549_(up),
                    at.m_82546_(right).m_82549_(up), color, opacity);
        }

        private Vec3 place(Vec3 local) {
            // A local point becomes origin plus right times x, up times y and forward times z, all
            // scaled.
            return origin.m_82549_(basis.right().m_82490_(local.f_82479_ * scale))
                    .m_82549_(basis.up().m_82490_(local.f_82480_ * scale))
                    .m_82549_(basis.forward().m_82490_(local.f_82481_ * scale));
        }

        private void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float opacity) {
            // Opacity is clamped to 0..1 before it is turned into alpha: 0.8 gives round(204.0) =
            // 204.
            int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, opacity)) * 255.0F);
            for (Vec3 corner : new Vec3[] {a, b, c, d}) {
                // Color is split into its channels, so 0x336699 gives 51, 102 and 153. Each of the
                // four corners becomes one vertex in the given order.
                consumer.m_252986_(pose, (float) corner.f_82479_, (float) corner.f_82480_, (float) corner.f_82481_)
                        .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
            }
        }
    }
}
