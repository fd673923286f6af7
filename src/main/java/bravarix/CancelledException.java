package bravarix;

/**
 * Thrown when a comparison is cancelled by its monitor or gives up past its step budget.
 */
public class CancelledException extends Exception {
}
