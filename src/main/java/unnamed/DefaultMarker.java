/*
 * Has only a private constructor, so no other class can create one.
 */
package unnamed;

public final class DefaultMarker {
    private DefaultMarker() {
    }
}
