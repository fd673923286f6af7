package bravarix;

import java.util.ArrayList;
import java.util.List;

/**
 * Myers' diff: a minimal edit script between the units of both sides.
 */
final class DiffAlgorithm {
    private DiffAlgorithm() {
    }

    /**
     * Returns the changes as ordered "different" blocks in unit indices. Each round of the search
     * reports its steps to the callback, which may end the search with CancelledException.
     */
    static List<DiffBlock> compute(DiffInput input, DiffSequence sequence, DiffOptions options, DiffCallback callback) throws CancelledException {
        int leftLength = sequence.getLeftLength();
        int rightLength = sequence.getRightLength();
        int first = 0;
        int leftEnd = leftLength;
        int rightEnd = rightLength;
        if (options.isSkipCommonEnds()) {
            while (first < leftLength && first < rightLength && sequence.equal(first, first)) {
                ++first;
            }
            while (leftEnd > first && rightEnd > first && sequence.equal(leftEnd - 1, rightEnd - 1)) {
                --leftEnd;
                --rightEnd;
            }
        }
        boolean[] leftChanged = new boolean[leftLength];
        boolean[] rightChanged = new boolean[rightLength];
        DiffAlgorithm.search(sequence, first, leftEnd - first, rightEnd - first, leftChanged, rightChanged, callback);
        return DiffAlgorithm.toBlocks(leftChanged, rightChanged);
    }

    /**
     * Searches the units from offset on, leftCount on the left and rightCount on the right, and
     * marks the changed ones. Round d keeps, for each diagonal k = x - y in -d..d step 2, the
     * furthest x reached with d edits, or -1.
     */
    private static void search(DiffSequence sequence, int offset, int leftCount, int rightCount, boolean[] leftChanged, boolean[] rightChanged, DiffCallback callback) throws CancelledException {
        ArrayList<int[]> rounds = new ArrayList<int[]>();
        for (int d = 0; ; ++d) {
            callback.reportSteps(d + 1);
            int[] previous = d > 0 ? rounds.get(d - 1) : null;
            int[] current = new int[d + 1];
            rounds.add(current);
            for (int k = -d; k <= d; k += 2) {
                int x = 0;
                if (d > 0) {
                    int from = DiffAlgorithm.findSource(previous, d - 1, k, leftCount, rightCount);
                    if (from == Integer.MIN_VALUE) {
                        current[(k + d) / 2] = -1;
                        continue;
                    }
                    x = previous[(from + d - 1) / 2] + (from == k - 1 ? 1 : 0);
                }
                int y = x - k;
                while (x < leftCount && y < rightCount && sequence.equal(offset + x, offset + y)) {
                    ++x;
                    ++y;
                }
                current[(k + d) / 2] = x;
                if (x == leftCount && y == rightCount) {
                    DiffAlgorithm.markChanges(rounds, offset, k, leftCount, rightCount, leftChanged, rightChanged);
                    return;
                }
            }
        }
    }

    /**
     * Walks back from the end on diagonal k through the rounds and marks the unit each round's
     * edit passed.
     */
    private static void markChanges(List<int[]> rounds, int offset, int k, int leftCount, int rightCount, boolean[] leftChanged, boolean[] rightChanged) {
        for (int d = rounds.size() - 1; d > 0; --d) {
            int[] previous = rounds.get(d - 1);
            int from = DiffAlgorithm.findSource(previous, d - 1, k, leftCount, rightCount);
            int fromX = previous[(from + d - 1) / 2];
            if (from == k + 1) {
                rightChanged[offset + fromX - from] = true;
            }
            else {
                leftChanged[offset + fromX] = true;
            }
            k = from;
        }
    }

    /**
     * The diagonal of round d from which one edit reaches diagonal k: k + 1 by an insertion, k - 1
     * by a deletion, whichever gets further, or Integer.MIN_VALUE when neither stays inside.
     */
    private static int findSource(int[] previous, int d, int k, int leftCount, int rightCount) {
        int down = k + 1 <= d ? previous[(k + 1 + d) / 2] : -1;
        int right = k - 1 >= -d ? previous[(k - 1 + d) / 2] : -1;
        boolean canDown = down >= 0 && down - k <= rightCount;
        boolean canRight = right >= 0 && right < leftCount;
        if (canDown && (!canRight || down > right)) {
            return k + 1;
        }
        return canRight ? k - 1 : Integer.MIN_VALUE;
    }

    /**
     * Unchanged units pair up in order; each run of changes between them is one block.
     */
    private static List<DiffBlock> toBlocks(boolean[] leftChanged, boolean[] rightChanged) {
        ArrayList<DiffBlock> blocks = new ArrayList<DiffBlock>();
        int left = 0;
        int right = 0;
        while (left < leftChanged.length || right < rightChanged.length) {
            if (left < leftChanged.length && right < rightChanged.length && !leftChanged[left] && !rightChanged[right]) {
                ++left;
                ++right;
                continue;
            }
            int leftStart = left;
            int rightStart = right;
            while (left < leftChanged.length && leftChanged[left]) {
                ++left;
            }
            while (right < rightChanged.length && rightChanged[right]) {
                ++right;
            }
            blocks.add(new DiffBlock("different", leftStart, left - 1, rightStart, right - 1));
        }
        return blocks;
    }
}
