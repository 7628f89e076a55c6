// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/** One bone of a baked model, with its child bones. The stand-in keeps no cubes or transforms. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();

    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Integer reset) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public GeoBone getParent() {
        return this.parent;
    }

    public List<GeoBone> getChildBones() {
        return this.children;
    }
}
