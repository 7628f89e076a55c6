// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.biome;

/** A biome; the stand-in generates no world, so none is loaded. */
public final class Biome {
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();

    Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    /** getMobSettings */
    public MobSpawnSettings m_47518_() {
        return mobSettings;
    }

    /** getGenerationSettings */
    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }
}
