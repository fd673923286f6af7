package bravarix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the line and column of an offset into a text; \r\n is one line break.
 */
final class LineIndex {
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    final boolean textEndsWithBreak;
    /** 0-based. */
    int line;
    int column;
    /** The offset follows a line break directly. */
    boolean afterLineBreak;
    /** The length of line - 1, its line break included. */
    int previousLineLength;

    LineIndex(String text) {
        this.lineStarts.add(0);
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')) {
                this.lineStarts.add(i + 1);
            }
        }
        this.textEndsWithBreak = text.length() > 0 && LineBreakChecker.isLineBreak(text.charAt(text.length() - 1));
    }

    /**
     * offset lies in 0..text length.
     */
    void moveTo(int offset) {
        int found = Collections.binarySearch(this.lineStarts, offset);
        this.line = found >= 0 ? found : -found - 2;
        this.column = offset - this.lineStarts.get(this.line);
        this.afterLineBreak = this.line > 0 && this.column == 0;
        this.previousLineLength = this.line > 0 ? this.lineStarts.get(this.line) - this.lineStarts.get(this.line - 1) : 0;
    }
}
