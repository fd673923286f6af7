/*
 * Names three verdicts: good, bad and depends_on_counterpart.
 */
package bravarix;

enum BlockVerdict {
    good,
    depends_on_counterpart,
    bad
}
