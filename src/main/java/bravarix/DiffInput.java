/*
 * Holds the id arrays that DiffSequence reads to decide whether a left unit and a right unit are
 * equal.
 */
package bravarix;

/**
 * The canonical unit ids of both sides.
 */
final class DiffInput {
    private final int[] leftIds;
    private final int[] rightIds;

    DiffInput(int[] leftIds, int[] rightIds) {
        this.leftIds = leftIds;
        this.rightIds = rightIds;
    }

    int[] getLeftIds() {
        return this.leftIds;
    }

    int[] getRightIds() {
        return this.rightIds;
    }
}
