package bravarix;

/**
 * Counts the steps of one diff against FileComparer.maxComputationSteps, the budget of the
 * comparison it serves, and asks that comparison's monitor.
 */
final class DiffCallback {
    private final ProgressMonitor monitor;
    private long steps;

    DiffCallback(FileComparison comparison, ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Throws CancelledException when the monitor is cancelled or the steps exceed the budget.
     */
    void reportSteps(int count) throws CancelledException {
        this.monitor.checkCancelled();
        this.steps += count;
        if (this.steps > FileComparer.maxComputationSteps) {
            throw new CancelledException();
        }
    }
}
