package bravarix;

/**
 * Whitespace here is never a line break.
 */
final class WhitespaceChecker {
    private WhitespaceChecker() {
    }

    static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) && !LineBreakChecker.isLineBreak(c);
    }

    static boolean isWhitespace(String text) {
        return WhitespaceChecker.isWhitespace(text, 0, text.length());
    }

    /**
     * end is exclusive; an empty range is whitespace.
     */
    static boolean isWhitespace(String text, int start, int end) {
        for (int i = start; i < end; ++i) {
            if (!WhitespaceChecker.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
