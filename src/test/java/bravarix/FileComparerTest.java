/*
 * Runs `FileComparer` end to end. `comparer` builds an instance with fixed thresholds, and
 * `compare` runs it and renders every fragment of every line as one string. The tests cover
 * fragment linking, encoding mismatch, line ends, whitespace and `InnerMode`, insertions, semantic
 * cleanup, context filling, rejection of unlike sides, the step budget and cancellation.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FileComparerTest {
    /**
     * A monitor that never throws, shared by these tests and by `BlockCleanerTest`.
     */
    static final ProgressMonitor NOT_CANCELLED = () -> {
    };

    /**
     * threshold 2.0 and minSegmentLength 100 accept every pair.
     */
    static FileComparer comparer(InnerMode innerMode, boolean semanticCleanup, boolean trimWhitespace, boolean ignoreEolDifferences) {
        // The last three arguments are zero here. `contextFillsGapsBetweenDenseChanges` passes
        // other values to show their effect.
        return new FileComparer(new LineTokenizer(), innerMode, semanticCleanup, trimWhitespace, ignoreEolDifferences, 2.0, 100, 0, 0, 0);
    }

    /**
     * The fragments of each line as "L0[start,end)" for the left and "R0[start,end)" for the right,
     * a "g" marking guarded ones; "null" when compare gives up.
     */
    static String compare(FileComparer comparer, List<String> left, List<String> right, boolean strict) throws CancelledException {
        ComparisonResult result = comparer.compare(left, right, strict, FileComparerTest.NOT_CANCELLED);
        if (result == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        // Walks the left lines first, then the right lines. The index is shifted so that right
        // lines are numbered from 0 again.
        for (int line = 0; line < left.size() + right.size(); ++line) {
            boolean onLeft = line < left.size();
            for (Fragment fragment : onLeft ? result.getLeftFragments(line) : result.getRightFragments(line - left.size())) {
                text.append(onLeft ? "L" + line : "R" + (line - left.size())).append('[').append(fragment.getStart()).append(',').append(fragment.getEnd()).append(fragment.isGuarded() ? ")g " : ") ");
            }
        }
        // trim drops the trailing space, so a result with no fragments gives "".
        return text.toString().trim();
    }

    @Test
    void compareGivesLinkedFragmentsWhereLinesDiffer() throws CancelledException {
        ComparisonResult result = FileComparerTest.comparer(InnerMode.OFF, false, false, false).compare(List.of("int a = 1;\n", "int b = 2;\n"), List.of("int a = 10;\n", "int b = 2;\n"), false, FileComparerTest.NOT_CANCELLED);
        assertNotNull(result);
        Fragment left = result.getLeftFragments(0).get(0);
        Fragment right = result.getRightFragments(0).get(0);
        assertEquals(List.of(8, 9, 8, 10), List.of(left.getStart(), left.getEnd(), right.getStart(), right.getEnd()));
        assertEquals(1, result.getLeftFragments(0).size());
        // Each fragment links to its partner, in both directions.
        assertSame(right, left.getLinkedFragments().get(0));
        assertSame(left, right.getLinkedFragments().get(0));
        assertTrue(result.getLeftFragments(1).isEmpty() && result.getRightFragments(1).isEmpty());
    }

    @Test
    void encodingsDifferByDetectedKind() {
        // One Latin-1 side against one Unicode side differs.
        assertTrue(FileComparer.encodingsDiffer(List.of("caf\u00e9\n"), List.of("\u20ac\n")));
        // The plain ASCII line does not count against the Latin-1 lines, so the sides match.
        assertFalse(FileComparer.encodingsDiffer(List.of("caf\u00e9\n", "plain\n"), List.of("na\u00efve\n")));
        // A plain ASCII side against a Unicode side is expected not to differ.
        assertFalse(FileComparer.encodingsDiffer(List.of("plain\n"), List.of("\u20ac\n")));
        // A left side mixing Latin-1 and Unicode lines is expected to differ even from plain
        // ASCII.
        assertTrue(FileComparer.encodingsDiffer(List.of("caf\u00e9\n", "\u20ac\n"), List.of("plain\n")));
    }

    @Test
    void lineEndsMatchAsUnitsUnlessStrict() throws CancelledException {
        FileComparer plain = FileComparerTest.comparer(InnerMode.OFF, false, false, false);
        List<String> left = List.of("a\r\n", "b\n");
        List<String> right = List.of("a\n", "b\n");
        // Only the line ends differ: "\r\n" is [1,3) and "\n" is [1,2).
        assertEquals("L0[1,3) R0[1,2)", FileComparerTest.compare(plain, left, right, false));
        // With ignoreEolDifferences set, the same ranges come back marked as guarded.
        assertEquals("L0[1,3)g R0[1,2)g", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.OFF, false, false, true), left, right, false));
        // Not strict, the line breaks match and y counts as moved; strict, y matches.
        left = List.of("x y\r\n", "z\r\n");
        right = List.of("x\n", "y z\n");
        // Not strict: L0[1,5) spans " y\r\n", L1[1,3) spans "\r\n", and R1[0,2) spans "y ".
        assertEquals("L0[1,5) L1[1,3) R0[1,2) R1[0,2) R1[3,4)", FileComparerTest.compare(plain, left, right, false));
        // Strict: only the spaces and breaks remain, as L0[1,2), L0[3,5), R1[1,2) and R1[3,4).
        assertEquals("L0[1,2) L0[3,5) L1[1,3) R0[1,2) R1[1,2) R1[3,4)", FileComparerTest.compare(plain, left, right, true));
    }

    @Test
    void whitespaceDifferencesAndTrimming() throws CancelledException {
        // Whole whitespace runs differ: the two spaces [1,3) against the one space [1,2).
        assertEquals("L0[1,3) R0[1,2)", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.OFF, false, false, false), List.of("a  b\n"), List.of("a b\n"), false));
        // The whitespace after foo ends its line only on the second line.
        List<String> left = List.of("x = foo  ;\n", "y = foo  \n");
        List<String> right = List.of("x = bar ;\n", "y = bar \n");
        // `InnerMode.OFF` marks "foo  " [4,9) against "bar " [4,8) on both lines.
        assertEquals("L0[4,9) L1[4,9) R0[4,8) R1[4,8)", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.OFF, false, false, false), left, right, false));
        assertEquals("L0[4,9) L1[4,7) R0[4,8) R1[4,7)", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.AT_BOUNDARIES, false, false, false), left, right, false));
        // `ALWAYS` narrows both lines to "foo" against "bar", [4,7).
        assertEquals("L0[4,7) L1[4,7) R0[4,7) R1[4,7)", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.ALWAYS, false, false, false), left, right, false));
        FileComparer trimming = FileComparerTest.comparer(InnerMode.OFF, false, true, false);
        // With trimming, the fragment shrinks to the one differing character, X against Y at
        // offset 9.
        assertEquals("L0[9,10) R0[9,10)", FileComparerTest.compare(trimming, List.of("abc = fooXbar;\n"), List.of("abc = fooYbar;\n"), false));
        // The whole lines differ, break included: [0,3) against [0,2).
        assertEquals("L0[0,3) R0[0,2)", FileComparerTest.compare(trimming, List.of("a\r\n"), List.of("b\n"), false));
    }

    @Test
    void insertedLinesStartAtColumnZeroAndEmptySidesSitAtLineEnds() throws CancelledException {
        FileComparer plain = FileComparerTest.comparer(InnerMode.OFF, false, false, false);
        assertEquals("L1[0,0) R1[0,5)", FileComparerTest.compare(plain, List.of("  a;\n", "  b;\n"), List.of("  a;\n", "  x;\n", "  b;\n"), false));
        // Without a line break, the empty left side sits at the end of "b", offset 1.
        assertEquals("L1[1,1) R1[1,3)", FileComparerTest.compare(plain, List.of("a\n", "b"), List.of("a\n", "b c"), false));
        // A line appended after the last one puts the empty left side at L0's end, offset 2, after
        // its break.
        assertEquals("L0[2,2) R1[0,2)", FileComparerTest.compare(plain, List.of("a\n"), List.of("a\n", "b\n"), false));
    }

    @Test
    void semanticCleanupMergesChangesAcrossShortRuns() throws CancelledException {
        List<String> left = List.of("alpha one beta\n");
        List<String> right = List.of("gamma one delta\n");
        // Without cleanup, only alpha/gamma [0,5) and beta/delta [10,14) against [10,15) are
        // marked.
        assertEquals("L0[0,5) L0[10,14) R0[0,5) R0[10,15)", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.OFF, false, false, false), left, right, false));
        FileComparer cleaning = FileComparerTest.comparer(InnerMode.OFF, true, false, false);
        // Cleanup also marks the one-word run "one" [6,9). The spaces at offsets 5 and 9 stay out
        // of every fragment.
        assertEquals("L0[0,5) L0[6,9) L0[10,14) R0[0,5) R0[6,9) R0[10,15)", FileComparerTest.compare(cleaning, left, right, false));
        // The three-word run "one two three" is not absorbed.
        assertEquals("L0[0,5) L0[20,24) R0[0,5) R0[20,25)", FileComparerTest.compare(cleaning, List.of("alpha one two three beta\n"), List.of("gamma one two three delta\n"), false));
    }

    @Test
    void contextFillsGapsBetweenDenseChanges() throws CancelledException {
        List<String> left = List.of("a b c d e f g\n", "h i j k l m n o p\n");
        List<String> right = List.of("a X c Y e Z g\n", "h i j k l m n o Q\n");
        assertEquals("L0[2,3) L0[6,7) L0[10,11) L1[16,17) R0[2,3) R0[6,7) R0[10,11) R1[16,17)", FileComparerTest.compare(new FileComparer(new LineTokenizer(), InnerMode.OFF, false, false, false, 2.0, 100, 3, 1, 0), left, right, false));
        assertEquals("L0[2,3) L0[4,5) L0[6,7) L0[8,9) L0[10,11) L1[16,17) R0[2,3) R0[4,5) R0[6,7) R0[8,9) R0[10,11) R1[16,17)", FileComparerTest.compare(new FileComparer(new LineTokenizer(), InnerMode.OFF, false, false, false, 2.0, 100, 3, 1, 2), left, right, false));
    }

    @Test
    void sidesTooUnlikeGiveNull() throws CancelledException {
        List<String> left = List.of("a b c\n", "d e f\n");
        // When the sides share only "a" and the seventh argument is 1, compare gives null.
        assertEquals("null", FileComparerTest.compare(new FileComparer(new LineTokenizer(), InnerMode.OFF, false, false, false, 0.5, 1, 0, 0, 0), left, List.of("a x y\n", "g h i\n"), false));
        // The same input with the seventh argument 3 gives fragments.
        assertEquals("L0[2,3) L0[4,5) L1[0,1) L1[2,3) L1[4,5) R0[2,3) R0[4,5) R1[0,1) R1[2,3) R1[4,5)", FileComparerTest.compare(new FileComparer(new LineTokenizer(), InnerMode.OFF, false, false, false, 0.5, 3, 0, 0, 0), left, List.of("a x y\n", "g h i\n"), false));
        // Sharing "a b" passes even with the seventh argument 1.
        assertEquals("L0[4,5) L1[0,1) L1[2,3) L1[4,5) R0[4,5) R1[0,1) R1[2,3) R1[4,5)", FileComparerTest.compare(new FileComparer(new LineTokenizer(), InnerMode.OFF, false, false, false, 0.5, 1, 0, 0, 0), left, List.of("a b y\n", "g h i\n"), false));
    }

    @Test
    void longUnlikeBlocksExceedTheDefaultStepBudget() throws CancelledException {
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        // Builds 1000 tokens on each side, "a<i> " against "b<i> ", where no word matches.
        for (int i = 0; i < 1000; ++i) {
            left.append("a").append(i).append(' ');
            right.append("b").append(i).append(' ');
        }
        FileComparer plain = FileComparerTest.comparer(InnerMode.OFF, false, false, false);
        // The full lines exceed the step budget, so the result is null.
        assertEquals("null", FileComparerTest.compare(plain, List.of(left.toString()), List.of(right.toString()), false));
        // The first 1000 characters of each side stay within it.
        assertNotNull(plain.compare(List.of(left.substring(0, 1000)), List.of(right.substring(0, 1000)), false, FileComparerTest.NOT_CANCELLED));
    }

    @Test
    void cancelStopsTheDiffAndTheCleanup() throws CancelledException {
        List<String> left = List.of("alpha one beta\n");
        List<String> right = List.of("gamma one delta\n");
        FileComparer cleaning = FileComparerTest.comparer(InnerMode.OFF, true, false, false);
        // A monitor that throws at once cancels during the diff itself.
        assertThrows(CancelledException.class, () -> cleaning.compare(left, right, false, () -> {
            throw new CancelledException();
        }));
        // The same diff without cleanup counts the monitor's calls the diff makes.
        IntHolder diffCalls = new IntHolder(0);
        FileComparerTest.comparer(InnerMode.OFF, false, false, false).compare(left, right, false, diffCalls::increment);
        IntHolder calls = new IntHolder(0);
        // Throwing only after that many calls makes the cancellation come from cleanup. This
        // assumes cleanup does not change the number of calls the diff makes.
        assertThrows(CancelledException.class, () -> cleaning.compare(left, right, false, () -> {
            calls.increment();
            if (calls.get() > diffCalls.get()) {
                throw new CancelledException();
            }
        }));
    }
}
