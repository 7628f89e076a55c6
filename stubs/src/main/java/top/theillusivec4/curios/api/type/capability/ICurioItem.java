// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api.type.capability;

/** An item worn in curio slots. */
public interface ICurioItem {
}
