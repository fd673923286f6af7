/*
 * Checks how `DiffTokens` maps diff units to tokens and token offsets, and how `LineIndex` turns a
 * character offset into a line and column. `where` moves the index and renders "line:column",
 * adding the previous line's length right after a break.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TokenRulesTest {
    private static String where(LineIndex index, int offset) {
        index.moveTo(offset);
        // Adds " after n" only when the offset sits right after a line break, with n being the
        // previous line's length.
        return index.line + ":" + index.column + (index.afterLineBreak ? " after " + index.previousLineLength : "");
    }

    @Test
    void unitsMapToTokensAtBothEndsOfTheText() {
        LineTokenizer tokenizer = new LineTokenizer();
        // Tokens: "  ", "a", "+", "b_1", "\r\n" | "c", "  ".
        DiffTokens diffTokens = new DiffTokens(List.of(tokenizer.tokenize("  a+b_1\r\n", 100), tokenizer.tokenize("c  ", 100)), List.of(tokenizer.tokenize("a", 100)), false);
        TokenSource left = diffTokens.getLeft();
        // Leading and trailing whitespace are not units, so the left has 5 units: a, +, b_1, \r\n
        // and c.
        assertEquals(5, diffTokens.getLeftUnitCount());
        // Unit 0 maps to token 1, past the leading "  ". Unit 5, one past the last unit, maps to
        // token 7, past the trailing "  ".
        assertEquals(List.of(1, 2, 3, 4, 5, 7), List.of(diffTokens.toLeftToken(0), diffTokens.toLeftToken(1), diffTokens.toLeftToken(2), diffTokens.toLeftToken(3), diffTokens.toLeftToken(4), diffTokens.toLeftToken(5)));
        // Token 4 "\r\n" spans [7,9). Token 7 starts at 12, the combined length 9 + 3 of both
        // lines.
        assertEquals(List.of(7, 9, 12), List.of(left.getTokenStart(4), left.getTokenEnd(4), left.getTokenStart(7)));
        assertEquals(diffTokens.getLeftChar(1), diffTokens.getRightChar(0));
    }

    @Test
    void lineIndexCountsCrLfAsOneBreak() {
        LineIndex index = new LineIndex("ab\r\ncd\ne");
        assertEquals("0:3", TokenRulesTest.where(index, 3));
        assertEquals("1:0 after 4", TokenRulesTest.where(index, 4));
        assertEquals("2:1", TokenRulesTest.where(index, 8));
        assertFalse(index.textEndsWithBreak);
        index = new LineIndex("ab\rc\n");
        assertEquals("1:0 after 3", TokenRulesTest.where(index, 3));
        assertEquals("2:0 after 2", TokenRulesTest.where(index, 5));
        assertTrue(index.textEndsWithBreak);
    }
}
