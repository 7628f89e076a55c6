// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

/** The vanilla tool materials this project uses. */
public enum Tiers implements Tier {
    WOOD(59, 0.0F),
    IRON(250, 2.0F),
    NETHERITE(2031, 4.0F);

    private final int uses;
    private final float damage;

    Tiers(int uses, float damage) {
        this.uses = uses;
        this.damage = damage;
    }

    @Override
    public int m_6609_() {
        return uses;
    }

    @Override
    public float m_6631_() {
        return damage;
    }
}
