// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

/** The client's settings and key bindings, at their defaults. */
public class Options {
    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    /** keyShift */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    /** keyAttack */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    Options() {
    }

    /** renderDistance: in chunks */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        cameraType = type;
    }
}
