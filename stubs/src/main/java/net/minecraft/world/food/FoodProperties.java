// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;

    FoodProperties(int nutrition) {
        this.nutrition = nutrition;
    }

    public static class Builder {
        private int nutrition;

        /** nutrition */
        public Builder m_38760_(int value) {
            nutrition = value;
            return this;
        }

        /** build */
        public FoodProperties m_38767_() {
            return new FoodProperties(nutrition);
        }
    }
}
