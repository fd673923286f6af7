package bravarix;

/**
 * What the diff compares: the units of both sides, equal when their canonical ids are.
 */
final class DiffSequence {
    private final DiffInput input;

    DiffSequence(DiffInput input) {
        this.input = input;
    }

    int getLeftLength() {
        return this.input.getLeftIds().length;
    }

    int getRightLength() {
        return this.input.getRightIds().length;
    }

    boolean equal(int left, int right) {
        return this.input.getLeftIds()[left] == this.input.getRightIds()[right];
    }
}
