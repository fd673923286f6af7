/*
 * Turns the per-line token streams of both sides into what the diff needs. Each side's streams are
 * joined into a TokenSource, every token gets an id from one map shared by both sides, the tokens
 * that are not whitespace are picked out as units, and the units' canonical ids feed a DiffInput
 * and a DiffSequence. Unit indices from the diff turn back into token indices through toLeftToken
 * and toRightToken, while TokenComparer works on the raw token ids.
 */
package bravarix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The tokens of both sides with their ids: equal texts get equal ids on both sides. Units are the
 * tokens that are not whitespace, line breaks included. A unit's canonical id is its id when
 * strict, else one id shared by every line break.
 */
final class DiffTokens {
    /**
     * Lies below every assigned id, since those start at 0, so it only matches other line breaks.
     */
    private static final int LINE_BREAK_ID = -1;
    private final TokenSource left;
    private final TokenSource right;
    private final int[] leftIds;
    private final int[] rightIds;
    /**
     * Holds the token index of each unit, then one extra entry with the token count, so the unit
     * count is the length minus 1.
     */
    private final int[] leftUnits;
    private final int[] rightUnits;
    private final DiffInput diffInput;
    private final DiffSequence sequence;
    private final TokenComparer comparer;

    DiffTokens(List<TokenStream> leftStreams, List<TokenStream> rightStreams, boolean strict) {
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        this.left = new TokenSource(leftStreams);
        this.right = new TokenSource(rightStreams);
        // Both sides are given the same map, so equal text on either side gets the same id.
        this.leftIds = DiffTokens.assignIds(this.left, ids);
        this.rightIds = DiffTokens.assignIds(this.right, ids);
        this.leftUnits = DiffTokens.findUnits(this.left);
        this.rightUnits = DiffTokens.findUnits(this.right);
        this.diffInput = new DiffInput(DiffTokens.canonicalIds(this.left, this.leftIds, this.leftUnits, strict), DiffTokens.canonicalIds(this.right, this.rightIds, this.rightUnits, strict));
        this.sequence = new DiffSequence(this.diffInput);
        this.comparer = new TokenComparer(this.leftIds, this.rightIds);
    }

    /**
     * The range [start, end) is exactly one line break.
     */
    static boolean isEol(String text, int start, int end) {
        if (end - start == 1) {
            return DiffTokens.isLineBreak(text.charAt(start));
        }
        // A two-character range counts only when it is \r followed by \n.
        return end - start == 2 && text.charAt(start) == '\r' && text.charAt(start + 1) == '\n';
    }

    static boolean isLineBreak(char c) {
        return LineBreakChecker.isLineBreak(c);
    }

    TokenSource getLeft() {
        return this.left;
    }

    TokenSource getRight() {
        return this.right;
    }

    int getLeftChar(int token) {
        return this.leftIds[token];
    }

    int getRightChar(int token) {
        return this.rightIds[token];
    }

    int getLeftUnitCount() {
        return this.leftUnits.length - 1;
    }

    int getRightUnitCount() {
        return this.rightUnits.length - 1;
    }

    /**
     * The unit count maps to the token count.
     */
    int toLeftToken(int unit) {
        return this.leftUnits[unit];
    }

    int toRightToken(int unit) {
        return this.rightUnits[unit];
    }

    DiffInput getDiffInput() {
        return this.diffInput;
    }

    DiffSequence getSequence() {
        return this.sequence;
    }

    TokenComparer getComparer() {
        return this.comparer;
    }

    private static int[] assignIds(TokenSource source, HashMap<String, Integer> ids) {
        TokenStream tokens = source.getTokens();
        int[] result = new int[tokens.getTokenCount()];
        tokens.forEachToken((text, tokenIndex, start, end) -> {
            // putIfAbsent returns null for new text, whose id is the map's size before insertion;
            // with two texts known, a new one gets 2, which equals ids.size() - 1 afterwards.
            Integer id = ids.putIfAbsent(text.substring(start, end), ids.size());
            result[tokenIndex] = id != null ? id : ids.size() - 1;
            return true;
        });
        return result;
    }

    private static int[] findUnits(TokenSource source) {
        TokenStream tokens = source.getTokens();
        // Sized for the case where every token is a unit, then trimmed; for example, three tokens
        // where only token 1 is whitespace give [0, 2, 3].
        int[] units = new int[tokens.getTokenCount() + 1];
        IntHolder count = new IntHolder(0);
        tokens.forEachToken((text, tokenIndex, start, end) -> {
            if (!WhitespaceChecker.isWhitespace(text, start, end)) {
                units[count.get()] = tokenIndex;
                count.increment();
            }
            return true;
        });
        units[count.get()] = tokens.getTokenCount();
        return Arrays.copyOf(units, count.get() + 1);
    }

    private static int[] canonicalIds(TokenSource source, int[] ids, int[] units, boolean strict) {
        int[] result = new int[units.length - 1];
        for (int unit = 0; unit < result.length; ++unit) {
            int token = units[unit];
            boolean eol = DiffTokens.isEol(source.getText(), source.getTokenStart(token), source.getTokenEnd(token));
            // When not strict, every line-break unit shares LINE_BREAK_ID, so \n and \r\n units
            // match; strict keeps the ids of their texts.
            result[unit] = eol && !strict ? DiffTokens.LINE_BREAK_ID : ids[token];
        }
        return result;
    }
}
