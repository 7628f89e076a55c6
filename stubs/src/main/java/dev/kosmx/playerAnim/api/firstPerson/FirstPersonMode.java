// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.firstPerson;

/** How an animation shows in first person: not at all, or on the third-person model. */
public enum FirstPersonMode {
    NONE,
    THIRD_PERSON_MODEL;

    public boolean isEnabled() {
        return this != NONE;
    }
}
