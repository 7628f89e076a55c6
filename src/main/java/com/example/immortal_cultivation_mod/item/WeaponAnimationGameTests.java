/*
 * Game tests for the combat player-animation setup, each run on the fate_test structure. They load
 * clips from the packaged player_animation JSON files through Player Animator's decoders. One
 * group checks how CombatAnimationLayers attaches to and clears an AnimationStack across player
 * replacement, repeated registration and late guard releases. Another checks that combat clips
 * move the arm, show in first person and release, and that the dual-block pose forms a crossed X
 * in front of the chest. The rest check that weapon skill clips are unique, finite and move all
 * six body parts, and that mirroring swaps arm rotations.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.forgecompat.FirstPersonModifier;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationSerializing;
import dev.kosmx.playerAnim.core.data.gson.GeckoLibSerializer;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * With prefixing turned off, "fate_test" is used as the template name as written, rather than with
 * the class name added in front.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponAnimationGameTests {
    /**
     * Two layer sets on separate stacks stand in for an old and a replacement player; detaching
     * the old set must not touch the new stack's attack.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void animationLayersRecoverAcrossPlayerReplacement(GameTestHelper helper) throws Exception {
        KeyframeAnimation guard = loadCombatClip("block", "weapon_block");
        KeyframeAnimation attack = loadCombatClip("sword", "sword_1");
        AnimationStack oldStack = new AnimationStack();
        AnimationStack newStack = new AnimationStack();
        CombatAnimationLayers oldState = new CombatAnimationLayers();
        CombatAnimationLayers newState = new CombatAnimationLayers();
        oldState.attach(oldStack);
        oldState.blockPose = true;
        oldState.setAnimation(new KeyframeAnimationPlayer(guard));
        newState.attach(newStack);
        newState.setAnimation(new KeyframeAnimationPlayer(attack));
        oldState.detach();
        helper.m_246336_(!oldStack.isActive() && newStack.isActive(),
                "Discarding the previous player clears only its layers, not replacement player's attack");
        // Twenty more attaches must not register the layer again. The stack is compared with a
        // standalone player of the same clip for 40 ticks, so a layer ticked more than once per
        // stack tick would finish early and break the match.
        for (int i = 0; i < 20; ++i) newState.attach(newStack);
        KeyframeAnimationPlayer reference = new KeyframeAnimationPlayer(attack);
        for (int i = 0; i < 40; ++i) {
            helper.m_246336_(newStack.isActive() == reference.isActive(),
                    "One animation tick per player tick after repeated registration");
            newStack.tick();
            reference.tick();
        }
        // The binding and skill layers are filled as well, so that detach is shown to clear all
        // three rather than only the main animation.
        newState.binding.setAnimation(new KeyframeAnimationPlayer(guard));
        newState.skill.setAnimation(new KeyframeAnimationPlayer(guard));
        newState.detach();
        helper.m_246336_(!newStack.isActive() && !newState.playing(),
                "Disconnect clears attack, binding, and skill layers together");
        // A detached state must accept a new attach and a new clip afterwards.
        newState.attach(newStack);
        newState.setAnimation(new KeyframeAnimationPlayer(attack));
        helper.m_246336_(newStack.isActive(), "Animation can play again after reconnect cleanup");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lateGuardReleaseDoesNotCancelNewAttack(GameTestHelper helper) throws Exception {
        KeyframeAnimation guard = loadCombatClip("block", "weapon_block");
        KeyframeAnimation attack = loadCombatClip("sword", "sword_1");
        AnimationStack stack = new AnimationStack();
        CombatAnimationLayers state = new CombatAnimationLayers();
        state.attach(stack);
        // Twenty rounds expose state that leaks from one guard, swing and release cycle into the
        // next.
        for (int repeat = 0; repeat < 20; ++repeat) {
            // A guard clip played without a held guard, then replaced by a swing.
            state.blockPose = false;
            state.setAnimation(new KeyframeAnimationPlayer(guard));
            // beginAttack comes before the swing is set, so the later stopBlock has a newer attack
            // to leave alone.
            state.beginAttack();
            KeyframeAnimationPlayer playback =
                    new KeyframeAnimationPlayer(attack);
            state.setAnimation(playback);
            // A late guard release must leave the newer swing playing.
            state.stopBlock();
            helper.m_246336_(state.getAnimation() == playback && stack.isActive(),
                    "Guard-stop arriving after a swing does not erase the newer animation");
            // The check expects sword_1 to finish within 60 ticks; an active stack afterwards
            // would mean a guard layer lingered.
            for (int i = 0; i < 60; ++i) stack.tick();
            helper.m_246336_(!stack.isActive(),
                    "Finished attack leaves no stale guard hiding the next swing");
            // A genuinely held guard still claims this dedicated layer, and a
            // real release still clears it.
            state.blockPose = true;
            state.setAnimation(new KeyframeAnimationPlayer(guard));
            helper.m_246336_(stack.isActive(), "Guard still starts after repeated attacks");
            state.stopBlock();
            helper.m_246336_(!stack.isActive(), "An actual guard release still clears its pose");
        }
        helper.m_177412_();
    }

    private static KeyframeAnimation loadCombatClip(String file, String name)
            throws Exception {
        try (InputStream stream = WeaponAnimationGameTests.class
                .getResourceAsStream("/assets/immortal_cultivation_mod"
                        + "/player_animation/" + file + ".json")) {
            return AnimationSerializing.deserializeAnimation(stream)
                    .stream()
                    .filter(clip -> name.equals(clip.extraData.get("name")))
                    .findFirst().orElseThrow();
        }
    }

    @GameTest(m_177046_ = "fate_test")
    public static void combatPlaybackLoadsMovesAndReleases(GameTestHelper helper)
            throws Exception {
        // Collects every clip from the seven files, keyed by its name; a later clip with the same
        // name replaces an earlier one.
        HashMap<String, KeyframeAnimation> clips = new HashMap<>();
        for (String file : new String[]{"sword", "punch", "block",
                "dual_block", "spear", "fuchen", "whip"}) {
            try (InputStream stream = WeaponAnimationGameTests.class
                    .getResourceAsStream("/assets/immortal_cultivation_mod"
                            + "/player_animation/" + file + ".json")) {
                helper.m_246336_(stream != null,
                        "Packaged combat resource: " + file);
                for (KeyframeAnimation clip :
                        AnimationSerializing.deserializeAnimation(stream)) {
                    clips.put((String) clip.extraData.get("name"), clip);
                }
            }
        }
        for (String name : new String[]{
                "sword_1", "sword_2", "sword_3",
                "punch_1", "punch_2", "punch_3",
                "weapon_block", "weapon_dual_block",
                "spear_heavy_thrust", "fuchen_heavy_spin",
                "whip_heavy"}) {
            KeyframeAnimation clip = clips.get(name);
            helper.m_246336_(clip != null,
                    "Runtime codec finds combat clip: " + name);
            // Each clip gets a fresh stack with its layer at priority 1000, plus a first-person
            // modifier set to THIRD_PERSON_MODEL so first-person visibility can be asserted at
            // tick 2.
            AnimationStack stack = new AnimationStack();
            ModifierLayer<IAnimation> layer = new ModifierLayer<>();
            FirstPersonModifier firstPerson = new FirstPersonModifier();
            firstPerson.setCurrentFirstPersonMode(
                    FirstPersonMode.THIRD_PERSON_MODEL);
            layer.addModifierLast(firstPerson);
            stack.addAnimLayer(1000, layer);
            layer.setAnimation(new KeyframeAnimationPlayer(clip));
            boolean movedArm = false;
            // The right-arm rotation is sampled before each of 80 ticks, and a sample counts as
            // movement when its absolute components sum past 0.1; for example (0.05, 0.03, 0.04)
            // sums to 0.12 and passes.
            for (int tick = 0; tick < 80; ++tick) {
                stack.setupAnim(0.0f);
                Vec3f arm = stack.get3DTransform(
                        "rightArm", TransformType.ROTATION, 0.0f, Vec3f.ZERO);
                movedArm |= Math.abs(arm.getX()) + Math.abs(arm.getY())
                        + Math.abs(arm.getZ()) > 0.1f;
                if (tick == 2) {
                    helper.m_246336_(stack.isActive() && layer.isActive(),
                            "Combat layer owns pose during " + name);
                    helper.m_246336_(stack.getFirstPersonMode(0.0f).isEnabled(),
                            "Combat visible in first person: " + name);
                }
                stack.tick();
            }
            helper.m_246336_(movedArm,
                    "Loaded clip moves player arm: " + name);
            // After 80 ticks only the two guard clips may still be active, because attacks finish
            // on their own; clearing the layer must then free the stack for every clip.
            boolean guard = name.equals("weapon_block")
                    || name.equals("weapon_dual_block");
            helper.m_246336_(stack.isActive() == guard,
                    "Only guards remain active until released: " + name);
            layer.setAnimation(null);
            helper.m_246336_(!stack.isActive(),
                    "Released combat layer gives pose back: " + name);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void dualBlockBladesCrossInFrontAndHold(GameTestHelper helper)
            throws Exception {
        // This decodes the GeckoLib JSON directly and takes its first clip, instead of going
        // through AnimationSerializing.
        try (var reader = new InputStreamReader(WeaponAnimationGameTests.class
                .getResourceAsStream("/assets/immortal_cultivation_mod"
                        + "/player_animation/dual_block.json"),
                StandardCharsets.UTF_8)) {
            KeyframeAnimation clip = (KeyframeAnimation) GameApi.getFirst(GeckoLibSerializer.serialize(
                    JsonParser.parseReader(reader).getAsJsonObject()));
            KeyframeAnimationPlayer playback =
                    new KeyframeAnimationPlayer(clip);
            // Running 80 ticks first means the held pose is measured rather than the raise into
            // it.
            for (int i = 0; i < 80; ++i) playback.tick();
            playback.setupAnim(0.0f);
            helper.m_246336_(playback.isActive(),
                    "Crossed guard stays raised until block release");
            // The sign is the hand's side offset, +1 for the right hand and -1 for the left.
            Matrix4f right = blockingHandTransform(playback, "right", 1);
            Matrix4f left = blockingHandTransform(playback, "left", -1);
            // Grips are where the origin lands; blades are where the +Y direction points. The
            // right grip must sit at negative x with its blade pointing toward positive x and
            // negative y, and the left mirrors this.
            Vector3f rightGrip = right.transformPosition(new Vector3f());
            Vector3f leftGrip = left.transformPosition(new Vector3f());
            Vector3f rightBlade = right.transformDirection(new Vector3f(0, 1, 0));
            Vector3f leftBlade = left.transformDirection(new Vector3f(0, 1, 0));
            helper.m_246336_(rightGrip.x < 0 && leftGrip.x > 0,
                    "Grips stay on opposite sides of the chest");
            helper.m_246336_(rightBlade.x > 0.5f && leftBlade.x < -0.5f
                            && rightBlade.y < -0.5f && leftBlade.y < -0.5f,
                    "Both blades rise inward, forming an X instead of parallel bars");
            // Each blade line is extended from its grip to x = 0 as grip + t·blade with t =
            // -grip.x / blade.x; for example grip x = -3 and blade x = 0.6 give t = 5. Both lines
            // must reach nearly the same y there, within 0.01, with z below -6.
            Vector3f rightCross = new Vector3f(rightGrip)
                    .fma(-rightGrip.x / rightBlade.x, rightBlade);
            Vector3f leftCross = new Vector3f(leftGrip)
                    .fma(-leftGrip.x / leftBlade.x, leftBlade);
            helper.m_246336_(Math.abs(rightCross.y - leftCross.y) < 0.01f,
                    "Blade axes meet at chest center in front view");
            helper.m_246336_(rightCross.z < -6.0f && leftCross.z < -6.0f,
                    "Crossing stays in front of the torso");
            // A small depth gap keeps the two flat blades from sharing a plane.
            helper.m_246336_(Math.abs(rightCross.z - leftCross.z) > 0.5f
                            && Math.abs(rightCross.z - leftCross.z) < 2.0f,
                    "Small depth gap avoids coplanar blade flicker");
        }
        helper.m_177412_();
    }

    /**
     * Chains the arm's clip translation and rotation with a fixed -π/2 turn about X and π about Y.
     * It then adds the (sign, 2, -10) hand offset and the item's clip translation and rotation.
     * Rotations go in Z, Y, X order, and the origin and +Y axis of the result give the grip and
     * blade.
     */
    private static Matrix4f blockingHandTransform(
            KeyframeAnimationPlayer playback, String side, int sign) {
        Vec3f armPosition = playback.get3DTransform(
                side + "Arm", TransformType.POSITION, 0.0f, Vec3f.ZERO);
        Vec3f armRotation = playback.get3DTransform(
                side + "Arm", TransformType.ROTATION, 0.0f, Vec3f.ZERO);
        Vec3f itemPosition = playback.get3DTransform(
                side + "Item", TransformType.POSITION, 0.0f, Vec3f.ZERO);
        Vec3f itemRotation = playback.get3DTransform(
                side + "Item", TransformType.ROTATION, 0.0f, Vec3f.ZERO);
        return new Matrix4f().translate(armPosition.getX(), armPosition.getY(),
                        armPosition.getZ())
                .rotateZYX(armRotation.getZ(), armRotation.getY(),
                        armRotation.getX())
                .rotateX(-1.5707964F)
                .rotateY((float) Math.PI)
                .translate(sign, 2.0f, -10.0f)
                .translate(itemPosition.getX(), itemPosition.getY(),
                        itemPosition.getZ())
                .rotateZYX(itemRotation.getZ(), itemRotation.getY(),
                        itemRotation.getX());
    }

    @GameTest(m_177046_ = "fate_test")
    public static void skillClipsDecodeAnimateFullBodyAndFinish(
            GameTestHelper helper) throws Exception {
        String path = "/assets/immortal_cultivation_mod"
                + "/player_animation/weapon_skills.json";
        InputStream stream = WeaponAnimationGameTests.class.getResourceAsStream(path);
        // The null check runs before the stream is read, so a missing resource reports its own
        // message.
        helper.m_246336_(stream != null, "Weapon skill resource is packaged");
        HashMap<String, KeyframeAnimation> clips = new HashMap<>();
        try (var reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            for (KeyframeAnimation clip : GeckoLibSerializer.serialize(
                    JsonParser.parseReader(reader).getAsJsonObject())) {
                // put returns the previous value for that name, so a non-null result means two
                // clips share a name.
                helper.m_246336_(clips.put(
                        (String) clip.extraData.get("name"), clip) == null,
                        "Clip names are unique");
            }
        }
        HashSet<Integer> ids = new HashSet<>();
        HashSet<String> names = new HashSet<>();
        // Every Type must have a unique packet id that round-trips through fromPacket, and its own
        // clip that decodes and does not loop.
        for (WeaponUseAnimations.Type type
                : WeaponUseAnimations.Type.values()) {
            helper.m_246336_(ids.add(type.packetId), "Packet IDs are unique");
            helper.m_246336_(WeaponUseAnimations.fromPacket(type.packetId)
                    == type, "Packet selects correct family");
            helper.m_246336_(names.add(type.clip), "Each family has its own new clip");
            KeyframeAnimation clip = clips.get(type.clip);
            helper.m_246336_(clip != null,
                    "Player Animator can decode " + type.clip);
            helper.m_246336_(!clip.isInfinite,
                    "Skill must finish without looping: " + type.clip);
            KeyframeAnimationPlayer playback =
                    new KeyframeAnimationPlayer(clip);
            HashSet<String> moving = new HashSet<>();
            // Over 40 ticks, a bone counts as moving once any sample's absolute rotation sum
            // passes 0.01. The later inactivity check also requires every skill clip to end within
            // those 40 ticks.
            for (int i = 0; i < 40; ++i) {
                playback.setupAnim(0.0f);
                for (String bone : new String[] {"body", "head", "rightArm",
                        "leftArm", "rightLeg", "leftLeg"}) {
                    Vec3f rotation = playback.get3DTransform(
                            bone, TransformType.ROTATION, 0.0f,
                            new Vec3f(0.0f, 0.0f, 0.0f));
                    if (Math.abs(rotation.getX()) + Math.abs(rotation.getY())
                            + Math.abs(rotation.getZ()) > 0.01f)
                        moving.add(bone);
                }
                playback.tick();
            }
            helper.m_246336_(moving.size() == 6,
                    "All six player parts move: " + type.clip);
            helper.m_246336_(!playback.isActive(),
                    "Skill returns control to normal player animation: " + type.clip);
        }
        // Every HigherWeaponSpec must map to a Type whose clip exists in the decoded file.
        for (var spec : HigherWeaponSpec.values()) {
            helper.m_246336_(clips.containsKey(
                    WeaponUseAnimations.type(spec).clip),
                    "Every higher weapon has a player clip: " + spec);
        }
        helper.m_246336_(WeaponUseAnimations.type(
                HigherWeaponSpec.FLAME_PATTERN_DAO)
                        == WeaponUseAnimations.Type.SABER,
                "Saber variants share the saber clip");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void skillMirroringSwapsPlayerArms(GameTestHelper helper)
            throws Exception {
        try (var reader = new InputStreamReader(WeaponAnimationGameTests.class
                .getResourceAsStream("/assets/immortal_cultivation_mod"
                        + "/player_animation/weapon_skills.json"),
                StandardCharsets.UTF_8)) {
            KeyframeAnimation clip = (KeyframeAnimation) GameApi.getFirst(GeckoLibSerializer.serialize(
                    JsonParser.parseReader(reader).getAsJsonObject()));
            // Playback starts 4 ticks into the first clip, so the pose compared below is past its
            // opening frame.
            KeyframeAnimationPlayer playback =
                    new KeyframeAnimationPlayer(clip, 4);
            playback.setupAnim(0.0f);
            MirrorModifier mirror = new MirrorModifier(true);
            mirror.setAnim(playback);
            Vec3f right = playback.get3DTransform(
                    "rightArm", TransformType.ROTATION, 0.0f,
                    new Vec3f(0.0f, 0.0f, 0.0f));
            Vec3f left = mirror.get3DTransform(
                    "leftArm", TransformType.ROTATION, 0.0f,
                    new Vec3f(0.0f, 0.0f, 0.0f));
            // The mirrored left arm must match the unmirrored right arm with X unchanged and Y and
            // Z negated, within 0.001.
            helper.m_246336_(Math.abs(right.getX() - left.getX()) < 0.001f
                    && Math.abs(right.getY() + left.getY()) < 0.001f
                    && Math.abs(right.getZ() + left.getZ()) < 0.001f,
                    "Left-handed stance mirrors actual clip transforms");
        }
        helper.m_177412_();
    }
}
