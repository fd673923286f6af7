package bravarix;

/**
 * Handed in by the caller of a comparison, which asks it while it works.
 */
public interface ProgressMonitor {
    /**
     * Throws when the caller has cancelled the work.
     */
    void checkCancelled() throws CancelledException;
}
