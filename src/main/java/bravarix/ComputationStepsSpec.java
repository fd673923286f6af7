package bravarix;

/**
 * The setting compare.innerlineMaxComputationSteps, else its alternate
 * compare.innerLineMaxComputationSteps, default 1000000, capped at 100000000.
 */
final class ComputationStepsSpec {
    int get() {
        int value = Integer.getInteger("compare.innerlineMaxComputationSteps", Integer.getInteger("compare.innerLineMaxComputationSteps", 1000000));
        return Math.min(value, 100000000);
    }
}
