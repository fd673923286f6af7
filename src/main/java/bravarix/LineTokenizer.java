package bravarix;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A token is a run of letters, digits and '_', a run of whitespace, one line break (\r\n, \n or
 * \r), or any other character alone.
 */
public class LineTokenizer {
    public LineTokenizer() {
    }

    /**
     * Returns null when the line has more than maxTokens tokens.
     */
    @Nullable
    TokenStream tokenize(String line, int maxTokens) {
        int[] starts = new int[Math.min(line.length(), maxTokens) + 1];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            if (count == maxTokens) {
                return null;
            }
            starts[count++] = i;
            char c = line.charAt(i++);
            if (LineTokenizer.isWordChar(c)) {
                while (i < line.length() && LineTokenizer.isWordChar(line.charAt(i))) {
                    ++i;
                }
            }
            else if (WhitespaceChecker.isWhitespace(c)) {
                while (i < line.length() && WhitespaceChecker.isWhitespace(line.charAt(i))) {
                    ++i;
                }
            }
            else if (c == '\r' && i < line.length() && line.charAt(i) == '\n') {
                ++i;
            }
        }
        starts[count] = line.length();
        return new TokenStream(line, Arrays.copyOf(starts, count + 1));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
