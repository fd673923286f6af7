package bravarix;

/**
 * Where whitespace tokens at the ends of a changed block are trimmed.
 */
public enum InnerMode {
    /** Never. */
    OFF,
    /** Only where the block starts or ends at a whitespace boundary of its line. */
    AT_BOUNDARIES,
    /** Always. */
    ALWAYS
}
