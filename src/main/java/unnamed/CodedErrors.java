/*
 * Appends the numeric code to the message with no separator, so "fail" and 3 are reported as
 * "fail3".
 */
package unnamed;

public final class CodedErrors {
    private CodedErrors() {
    }

    public static void report(String message, int code) {
        RuntimeErrors.report(message + code);
    }
}
