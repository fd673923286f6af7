package bravarix;

import java.util.List;

/**
 * One side of a comparison: its lines joined as given, and their tokens with offsets into the
 * joined text.
 */
final class TokenSource {
    private final TokenStream tokens;
    private final int lineCount;

    TokenSource(List<TokenStream> lines) {
        StringBuilder text = new StringBuilder();
        int tokenCount = 0;
        for (TokenStream line : lines) {
            tokenCount += line.getTokenCount();
        }
        int[] starts = new int[tokenCount + 1];
        int index = 0;
        for (TokenStream line : lines) {
            for (int i = 0; i < line.getTokenCount(); ++i) {
                starts[index++] = text.length() + line.getTokenStart(i);
            }
            text.append(line.getText());
        }
        starts[index] = text.length();
        this.tokens = new TokenStream(text.toString(), starts);
        this.lineCount = lines.size();
    }

    String getText() {
        return this.tokens.getText();
    }

    TokenStream getTokens() {
        return this.tokens;
    }

    int getLineCount() {
        return this.lineCount;
    }

    /**
     * The token count gives the text length.
     */
    int getTokenStart(int index) {
        return this.tokens.getTokenStart(index);
    }

    /**
     * Exclusive.
     */
    int getTokenEnd(int index) {
        return this.tokens.getTokenEnd(index);
    }
}
