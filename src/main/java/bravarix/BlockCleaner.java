package bravarix;

import java.util.ArrayList;
import java.util.List;

final class BlockCleaner {
    private final CleanupRule rule;
    private final ProgressMonitor monitor;

    /**
     * The blocks to clean are in unit indices of sequence.
     */
    BlockCleaner(DiffSequence sequence, CleanupRule rule, ProgressMonitor monitor) {
        this.rule = rule;
        this.monitor = monitor;
    }

    /**
     * Drops blocks empty on both sides and merges neighbours that touch on both sides; the first
     * one's kind is kept.
     */
    static List<DiffBlock> normalize(List<DiffBlock> blocks) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            if (block.getLeftLength() <= 0 && block.getRightLength() <= 0) continue;
            if (!result.isEmpty()) {
                DiffBlock previous = result.get(result.size() - 1);
                if (previous.getLeftEnd() + 1 == block.getLeftStart() && previous.getRightEnd() + 1 == block.getRightStart()) {
                    result.set(result.size() - 1, BlockCleaner.merge(previous, block));
                    continue;
                }
            }
            result.add(block);
        }
        return result;
    }

    /**
     * Merges each block into the one before when the rule absorbs the gap between them.
     */
    List<DiffBlock> apply(List<DiffBlock> blocks) throws CancelledException {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            this.monitor.checkCancelled();
            if (!result.isEmpty()) {
                DiffBlock previous = result.get(result.size() - 1);
                if (Boolean.TRUE.equals(this.rule.absorbs(previous, block))) {
                    result.set(result.size() - 1, BlockCleaner.merge(previous, block));
                    continue;
                }
            }
            result.add(block);
        }
        return result;
    }

    private static DiffBlock merge(DiffBlock first, DiffBlock second) {
        return new DiffBlock(first.getKind(), first.getLeftStart(), second.getLeftEnd(), first.getRightStart(), second.getRightEnd());
    }
}
