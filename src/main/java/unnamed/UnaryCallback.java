/*
 * Callback that takes one object argument and returns an object.
 */
package unnamed;

public interface UnaryCallback {
    Object invoke(Object argument);
}
