/*
 * Treats only '\n' and '\r' as line-break characters, each one alone.
 */
package bravarix;

final class LineBreakChecker {
    private LineBreakChecker() {
    }

    static boolean isLineBreak(char c) {
        return c == '\n' || c == '\r';
    }
}
