// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curio slots, by slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
}
