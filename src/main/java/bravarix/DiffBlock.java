/*
 * An immutable change in unit indices, tagged with a kind string, whose lengths follow from the
 * inclusive ends.
 */
package bravarix;

/**
 * A range on each side, ends inclusive; an empty side has end = start - 1.
 */
final class DiffBlock {
    private final String kind;
    private final int leftStart;
    private final int leftEnd;
    private final int rightStart;
    private final int rightEnd;

    DiffBlock(String kind, int leftStart, int leftEnd, int rightStart, int rightEnd) {
        this.kind = kind;
        this.leftStart = leftStart;
        this.leftEnd = leftEnd;
        this.rightStart = rightStart;
        this.rightEnd = rightEnd;
    }

    String getKind() {
        return this.kind;
    }

    int getLeftStart() {
        return this.leftStart;
    }

    int getLeftEnd() {
        return this.leftEnd;
    }

    int getRightStart() {
        return this.rightStart;
    }

    int getRightEnd() {
        return this.rightEnd;
    }

    /**
     * Start 3 and end 2 give 0, an empty side; start 3 and end 5 give 3.
     */
    int getLeftLength() {
        return this.leftEnd - this.leftStart + 1;
    }

    int getRightLength() {
        return this.rightEnd - this.rightStart + 1;
    }
}
