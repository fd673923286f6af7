package bravarix;

/**
 * The tokens of a text, which lie end to end: token i covers [start(i), start(i + 1)).
 */
final class TokenStream {
    private final String text;
    private final int[] starts;

    /**
     * starts holds one entry a token and, last, the text length.
     */
    TokenStream(String text, int[] starts) {
        this.text = text;
        this.starts = starts;
    }

    String getText() {
        return this.text;
    }

    int getTokenCount() {
        return this.starts.length - 1;
    }

    /**
     * The token count gives the text length.
     */
    int getTokenStart(int index) {
        return this.starts[index];
    }

    int getTokenEnd(int index) {
        return this.starts[index + 1];
    }

    void forEachToken(TokenVisitor visitor) {
        this.forEachToken(0, this.getTokenCount(), visitor);
    }

    /**
     * Visits the tokens [from, to) until the visitor returns false.
     */
    void forEachToken(int from, int to, TokenVisitor visitor) {
        for (int i = from; i < to; ++i) {
            if (!visitor.visit(this.text, i, this.starts[i], this.starts[i + 1])) {
                return;
            }
        }
    }

    interface TokenVisitor {
        /**
         * start and end (exclusive) are offsets into text; false stops the walk.
         */
        boolean visit(String text, int tokenIndex, int start, int end);
    }
}
