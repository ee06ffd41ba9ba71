/*
 * Writes each reported message as one line to standard error.
 */
package unnamed;

public final class RuntimeErrors {
    private RuntimeErrors() {
    }

    public static void report(String message) {
        System.err.println(message);
    }
}
