/*
 * Checks block cleanup at two levels: `BlockCleaner.normalize` on hand-built blocks, and
 * `BlockCleaner.apply` with a combined rule over tokenized lines. `describe` turns blocks into one
 * string, so each test compares a single expected value. The expected values treat block ends as
 * inclusive, so 0..1 and 2..2 touch and 0..-1 is empty.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockCleanerTest {
    /**
     * Renders each block as "kind leftStart..leftEnd/rightStart..rightEnd", joined by ", ". An
     * empty list gives "".
     */
    private static String describe(List<DiffBlock> blocks) {
        ArrayList<String> result = new ArrayList<String>();
        for (DiffBlock block : blocks) {
            result.add(block.getKind() + " " + block.getLeftStart() + ".." + block.getLeftEnd() + "/" + block.getRightStart() + ".." + block.getRightEnd());
        }
        return String.join(", ", result);
    }

    @Test
    void normalizeDropsEmptyBlocksAndMergesTouchingOnes() {
        // An empty block, a deletion touching the change after it on both sides, and a block
        // that touches on the right only.
        List<DiffBlock> blocks = List.of(new DiffBlock("different", 0, -1, 0, -1), new DiffBlock("whitespace", 0, 1, 0, -1), new DiffBlock("different", 2, 2, 0, 0), new DiffBlock("different", 4, 4, 1, 1));
        // The empty block is dropped. The whitespace block 0..1/0..-1 and the block 2..2/0..0
        // touch on both sides, so they merge to 0..2/0..0 and keep the first kind. The block
        // 4..4/1..1 touches only on the right, so it stays apart.
        assertEquals("whitespace 0..2/0..0, different 4..4/1..1", BlockCleanerTest.describe(BlockCleaner.normalize(blocks)));
    }

    @Test
    void semanticRulesAbsorbShortGapsWithoutLineBreaks() throws CancelledException {
        LineTokenizer tokenizer = new LineTokenizer();
        // Units: a b c \n d e f g.
        List<TokenStream> lines = List.of(tokenizer.tokenize("a b c\n", 100), tokenizer.tokenize("d e f g", 100));
        DiffTokens diffTokens = new DiffTokens(lines, lines, true);
        // The token rule sits between BASE and TERMINAL in the combination.
        CleanupRule rule = CleanupRule.combine(CleanupRule.combine(CleanupRule.BASE, new CleanupTokens(diffTokens)), CleanupRule.TERMINAL);
        List<DiffBlock> blocks = List.of(new DiffBlock("different", 0, 0, 0, 0), new DiffBlock("different", 2, 2, 2, 2), new DiffBlock("different", 4, 4, 4, 4), new DiffBlock("different", 7, 7, 7, 7));
        // Units 0, 2, 4 and 7 are a, c, d and g. The one-unit gap b joins 0 and 2 into 0..2. The
        // gap at unit 3 is the line break, so 4 stays apart. The two-unit gap e, f keeps 7 apart.
        assertEquals("different 0..2/0..2, different 4..4/4..4, different 7..7/7..7", BlockCleanerTest.describe(new BlockCleaner(diffTokens.getSequence(), rule, FileComparerTest.NOT_CANCELLED).apply(blocks)));
    }
}
