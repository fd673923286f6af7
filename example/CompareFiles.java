/*
 * Command-line tool that reads two files into lines that keep their line breaks, compares them
 * with a FileComparer and prints each changed fragment of either side with its linked fragments on
 * the other side. Labels for every fragment of both sides go into one map before anything is
 * printed, so a fragment's links can be named whichever side they lie on. It ends by printing the
 * result of FileComparer.encodingsDiffer, whether or not a comparison result came back.
 */
import bravarix.CancelledException;
import bravarix.ComparisonResult;
import bravarix.FileComparer;
import bravarix.Fragment;
import bravarix.InnerMode;
import bravarix.LineTokenizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares two text files as one changed block and prints, for each line, the columns that differ
 * and the linked columns on the other side. Lines and columns count from 0, column ends are
 * exclusive.
 */
public class CompareFiles {
    public static void main(String[] args) throws IOException, CancelledException {
        // Exits with status 2 unless exactly two paths are given.
        if (args.length != 2) {
            System.err.println("usage: CompareFiles <left file> <right file>");
            System.exit(2);
        }
        List<String> left = readLines(Path.of(args[0]));
        List<String> right = readLines(Path.of(args[1]));
        FileComparer comparer = new FileComparer(new LineTokenizer(), InnerMode.AT_BOUNDARIES, true, false, false, 0.5, 3, 0, 0, 0);
        ComparisonResult result = comparer.compare(left, right, false, () -> {});
        // A null result means the comparison gave up, so only the message is printed; the
        // encodings line still follows.
        if (result == null) {
            System.out.println("no result: the files exceed a budget or are too unlike");
        }
        else {
            // Keyed by reference, so each Fragment object gets its own label.
            Map<Fragment, String> places = new IdentityHashMap<>();
            // Both sides are collected before either is printed, because a left fragment links to
            // right ones and a right fragment links to left ones.
            collect(result, left.size(), true, places);
            collect(result, right.size(), false, places);
            print(result, left.size(), true, places);
            print(result, right.size(), false, places);
        }
        System.out.println("encodings differ: " + FileComparer.encodingsDiffer(left, right));
    }

    /**
     * Splits on \n, on \r\n as one break and on a lone \r, and each line keeps its break; for
     * example "a\r\nb\rc" gives "a\r\n", "b\r" and "c". Text after the last break becomes a final
     * line, and an empty file gives no lines.
     */
    private static List<String> readLines(Path path) throws IOException {
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')) {
                lines.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            lines.add(text.substring(start));
        }
        return lines;
    }

    private static List<Fragment> fragments(ComparisonResult result, boolean left, int line) {
        return left ? result.getLeftFragments(line) : result.getRightFragments(line);
    }

    private static void collect(ComparisonResult result, int lineCount, boolean left, Map<Fragment, String> places) {
        for (int line = 0; line < lineCount; ++line) {
            for (Fragment fragment : fragments(result, left, line)) {
                places.put(fragment, (left ? "left" : "right") + " line " + line + " [" + fragment.getStart() + ", " + fragment.getEnd() + ")");
            }
        }
    }

    private static void print(ComparisonResult result, int lineCount, boolean left, Map<Fragment, String> places) {
        for (int line = 0; line < lineCount; ++line) {
            for (Fragment fragment : fragments(result, left, line)) {
                List<String> linked = new ArrayList<>();
                for (Fragment other : fragment.getLinkedFragments()) {
                    linked.add(places.get(other));
                }
                System.out.println(places.get(fragment) + (fragment.isGuarded() ? " guarded" : "") + ", linked to " + String.join(", ", linked));
            }
        }
    }
}
