package bravarix;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface FileComparison {
    /**
     * Compares the lines of a changed block, each keeping its line break. Returns null when the
     * comparison gives up.
     */
    @Nullable
    ComparisonResult compare(List<String> leftLines, List<String> rightLines, boolean strict, ProgressMonitor progressMonitor) throws CancelledException;
}
