// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.cache.object;

/** One bone of a baked model. The stand-in bakes no models, so it makes no bones. */
public class GeoBone {
    private final String name;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
