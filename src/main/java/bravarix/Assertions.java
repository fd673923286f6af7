package bravarix;

final class Assertions {
    private Assertions() {
    }

    /**
     * Throws when the condition does not hold.
     */
    static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("assertion failed");
        }
    }
}
