package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FileComparerTest {
    static final ProgressMonitor NOT_CANCELLED = () -> {
    };

    /**
     * threshold 2.0 and minSegmentLength 100 accept every pair.
     */
    static FileComparer comparer(InnerMode innerMode, boolean semanticCleanup, boolean trimWhitespace, boolean ignoreEolDifferences) {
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
        for (int line = 0; line < left.size() + right.size(); ++line) {
            boolean onLeft = line < left.size();
            for (Fragment fragment : onLeft ? result.getLeftFragments(line) : result.getRightFragments(line - left.size())) {
                text.append(onLeft ? "L" + line : "R" + (line - left.size())).append('[').append(fragment.getStart()).append(',').append(fragment.getEnd()).append(fragment.isGuarded() ? ")g " : ") ");
            }
        }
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
        assertSame(right, left.getLinkedFragments().get(0));
        assertSame(left, right.getLinkedFragments().get(0));
        assertTrue(result.getLeftFragments(1).isEmpty() && result.getRightFragments(1).isEmpty());
    }

    @Test
    void encodingsDifferByDetectedKind() {
        assertTrue(FileComparer.encodingsDiffer(List.of("caf\u00e9\n"), List.of("\u20ac\n")));
        assertFalse(FileComparer.encodingsDiffer(List.of("caf\u00e9\n", "plain\n"), List.of("na\u00efve\n")));
        assertFalse(FileComparer.encodingsDiffer(List.of("plain\n"), List.of("\u20ac\n")));
        assertTrue(FileComparer.encodingsDiffer(List.of("caf\u00e9\n", "\u20ac\n"), List.of("plain\n")));
    }
}
