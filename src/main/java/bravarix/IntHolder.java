package bravarix;

/**
 * A mutable int, for lambdas that count or remember a position.
 */
final class IntHolder {
    private int value;

    IntHolder(int value) {
        this.value = value;
    }

    int get() {
        return this.value;
    }

    void set(int value) {
        this.value = value;
    }

    void increment() {
        ++this.value;
    }
}
