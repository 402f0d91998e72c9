/*
 * An empty interface: it declares no methods, only a type.
 */
package unnamed;

public interface Renderable {
}
