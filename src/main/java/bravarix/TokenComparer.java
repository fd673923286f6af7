package bravarix;

/**
 * Compares two tokens of one side by their ids.
 */
final class TokenComparer {
    private final int[] leftIds;
    private final int[] rightIds;

    TokenComparer(int[] leftIds, int[] rightIds) {
        this.leftIds = leftIds;
        this.rightIds = rightIds;
    }

    boolean leftEqual(int a, int b) {
        return this.leftIds[a] == this.leftIds[b];
    }

    boolean rightEqual(int a, int b) {
        return this.rightIds[a] == this.rightIds[b];
    }
}
