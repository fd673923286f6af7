package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether the unchanged gap between two neighbouring blocks is absorbed into one change
 * (true), kept (false), or left to the next rule (null).
 */
interface CleanupRule {
    /**
     * Keeps a gap longer than the change of either neighbour, the larger side of each counting.
     */
    CleanupRule BASE = (previous, next) -> {
        int gap = next.getLeftStart() - previous.getLeftEnd() - 1;
        return gap > Math.max(previous.getLeftLength(), previous.getRightLength()) || gap > Math.max(next.getLeftLength(), next.getRightLength()) ? Boolean.FALSE : null;
    };
    /**
     * Absorbs every gap, so a chain ending with it always answers.
     */
    CleanupRule TERMINAL = (previous, next) -> Boolean.TRUE;

    /**
     * previous and next are neighbouring blocks in unit indices.
     */
    @Nullable
    Boolean absorbs(DiffBlock previous, DiffBlock next);

    /**
     * a's answer, else b's.
     */
    static CleanupRule combine(CleanupRule a, CleanupRule b) {
        return (previous, next) -> {
            Boolean answer = a.absorbs(previous, next);
            return answer != null ? answer : b.absorbs(previous, next);
        };
    }
}
