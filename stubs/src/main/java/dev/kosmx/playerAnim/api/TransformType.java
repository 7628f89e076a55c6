// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api;

/** Which transform of a model part is asked for. */
public enum TransformType {
    POSITION,
    ROTATION
}
