// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.eventbus.api.Event;

/** The view of a frame being set up, posted on the Forge bus; the stand-in draws no frame. */
public abstract class ViewportEvent extends Event {
    private final double partialTick;

    protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
        this.partialTick = partialTick;
    }

    public double getPartialTick() {
        return partialTick;
    }

    /** The camera's angles in degrees, which listeners may change. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float pitch;
        private float roll;

        public ComputeCameraAngles(GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch,
                float roll) {
            super(renderer, camera, partialTick);
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float value) {
            pitch = value;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float value) {
            roll = value;
        }
    }
}
