// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.protocol.game;

/** A client's move; only its readers are here. */
public class ServerboundMovePlayerPacket {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final boolean hasPos;

    protected ServerboundMovePlayerPacket(double x, double y, double z, boolean hasPos) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.hasPos = hasPos;
    }

    /** getX */
    public double m_134129_(double fallback) {
        return hasPos ? x : fallback;
    }

    /** getY */
    public double m_134140_(double fallback) {
        return hasPos ? y : fallback;
    }

    /** getZ */
    public double m_134146_(double fallback) {
        return hasPos ? z : fallback;
    }

    /** hasPosition */
    public boolean m_179683_() {
        return hasPos;
    }
}
