/*
 * A CleanupRule that reads the left-side tokens in the gap between two blocks through DiffTokens.
 */
package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps a gap that holds a line break; has no answer for other gaps.
 */
final class CleanupTokens
implements CleanupRule {
    private final DiffTokens diffTokens;

    CleanupTokens(DiffTokens diffTokens) {
        this.diffTokens = diffTokens;
    }

    @Override
    @Nullable
    public Boolean absorbs(DiffBlock previous, DiffBlock next) {
        TokenSource left = this.diffTokens.getLeft();
        // Checks the units strictly between the blocks: if previous ends at 4 and next starts at
        // 7, units 5 and 6 are checked, and touching blocks check none and get null.
        for (int unit = previous.getLeftEnd() + 1; unit < next.getLeftStart(); ++unit) {
            int token = this.diffTokens.toLeftToken(unit);
            if (DiffTokens.isEol(left.getText(), left.getTokenStart(token), left.getTokenEnd(token))) {
                return Boolean.FALSE;
            }
        }
        return null;
    }
}
