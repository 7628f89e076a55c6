// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

/** The vanilla armour materials this project names. */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER(5),
    IRON(15),
    DIAMOND(33),
    NETHERITE(37);

    private final int durabilityMultiplier;

    ArmorMaterials(int durabilityMultiplier) {
        this.durabilityMultiplier = durabilityMultiplier;
    }

    /** getDurabilityForType: 11, 16, 15 and 13 times the material's multiplier */
    @Override
    public int m_266425_(ArmorItem.Type type) {
        return durabilityMultiplier * switch (type) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
        };
    }
}
