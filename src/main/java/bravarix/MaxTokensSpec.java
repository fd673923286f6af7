package bravarix;

/**
 * The setting compare.innerlineMaxTokens, default 1000000.
 */
final class MaxTokensSpec {
    int get() {
        return Integer.getInteger("compare.innerlineMaxTokens", 1000000);
    }
}
