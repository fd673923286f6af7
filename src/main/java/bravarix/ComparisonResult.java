package bravarix;

import java.util.List;

/**
 * The fragments of each line of both sides; an unchanged line has none.
 */
public final class ComparisonResult {
    private final List<Fragment>[] left;
    private final List<Fragment>[] right;

    ComparisonResult(List<Fragment>[] left, List<Fragment>[] right) {
        this.left = left;
        this.right = right;
    }

    public List<Fragment> getLeftFragments(int line) {
        return this.left[line];
    }

    public List<Fragment> getRightFragments(int line) {
        return this.right[line];
    }
}
