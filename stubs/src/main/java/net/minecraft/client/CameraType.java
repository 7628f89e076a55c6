// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    /** isFirstPerson */
    public boolean m_90612_() {
        return this == FIRST_PERSON;
    }
}
