package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackTiming;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's side of combat feedback: an impact in the local player's dimension shakes the
 * camera, weighted by its intensity and by how near it is, paced by CombatFeedbackTiming; a new
 * level forgets the shake.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CombatFeedbackClient {
    /** Beyond this distance an impact is not felt. */
    private static final double RANGE = 24.0D;
    /** The camera's roll and pitch at a full shake, in degrees. */
    private static final float MAX_ROLL = 4.0F;
    private static final float MAX_PITCH = 2.0F;
    private static final CombatFeedbackTiming SHAKE = new CombatFeedbackTiming();
    private static float strength;
    private static Level shakeLevel;

    private CombatFeedbackClient() {
    }

    public static void handle(CombatFeedbackPayloads.Effect effect, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null || !player.m_9236_().m_46472_().m_135782_().equals(effect.dimension())) {
                return;
            }
            Level level = player.m_9236_();
            if (level != shakeLevel) {
                SHAKE.clear();
                shakeLevel = level;
            }
            float felt = effect.intensity()
                    * CombatFeedbackTiming.distanceWeight(player.m_20182_().m_82554_(effect.position()), RANGE);
            if (felt > 0.0F && SHAKE.trigger(level.m_46467_())) {
                strength = felt;
            }
        });
    }

    @SubscribeEvent
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Level level = Client.level();
        if (level == null || level != shakeLevel) {
            return;
        }
        float shake = strength * SHAKE.value(level.m_46467_(), event.getPartialTick());
        // The roll swings to the other side each tick.
        float side = (level.m_46467_() & 1L) == 0L ? 1.0F : -1.0F;
        event.setRoll(event.getRoll() + side * shake * MAX_ROLL);
        event.setPitch(event.getPitch() + shake * MAX_PITCH);
    }

    /**
     * Kept apart so that a server, which loads this class with the payload's handler, never loads
     * the client's classes.
     */
    private static final class Client {
        static Level level() {
            return Minecraft.m_91087_().f_91073_;
        }
    }
}
