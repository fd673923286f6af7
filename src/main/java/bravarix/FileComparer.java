/*
 * Computes a token-level diff between two lists of lines and turns its changed regions into
 * per-line fragment lists for each side, paired block by block. compare drives a fixed pipeline.
 * It tokenizes both sides, diffs their units, optionally cleans up the result and fills dense
 * unchanged gaps. It then maps units to tokens while splitting blocks into whitespace, line-break
 * and other runs, merges and line-aligns adjacent blocks, rejects results that change too much,
 * trims whitespace, maps tokens to character offsets and cuts them at line boundaries. A separate
 * static check reports whether the two line lists use differing detected encodings.
 */
package bravarix;

import com.syntevo.q.core.prop.QPropDescI;
import com.syntevo.q.io.EncodingDetector;
import com.syntevo.q.io.EncodingKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No field changes after construction; each compare call keeps its working state in locals and in
 * the static helpers it calls.
 */
public final class FileComparer
implements FileComparison {
    private static final Logger LOG = Loggers.get("sc.filecompare");
    /**
     * Token budget per side: tokenizeLines starts each side with this many tokens and subtracts
     * each line's count before tokenizing the next line. Evaluated once at class initialization.
     */
    private static final int maxInnerlineTokens = new @QPropDescI(key="compare.innerlineMaxTokens", def=1000000, desc="The maximum number of tokens for which inner-changes will be calculated. For a huge number of tokens, the calculation may require significant memory.") MaxTokensSpec().get();
    /**
     * Evaluated once at class initialization and package-visible, unlike the token limit above.
     */
    static final int maxComputationSteps = new @QPropDescI(key="compare.innerlineMaxComputationSteps", def=1000000, max=100000000, desc="Specifies the maximum number of computation steps for the token-based diff part (for a single left block vs. right block comparison). Increasing this value may result in a significantly slower UI.", alternates="compare.innerLineMaxComputationSteps") ComputationStepsSpec().get();
    private final LineTokenizer tokenizer;
    /**
     * When set, compare runs BlockCleaner over the raw unit blocks with the BASE, token-aware and
     * TERMINAL rules combined.
     */
    private final boolean semanticCleanup;
    /**
     * When set, trimBlockEnds strips matching characters from both ends of each offset block, once
     * before and once after the final normalize.
     */
    private final boolean trimWhitespace;
    /**
     * When set, fragments of blocks whose character range contains a line break are built with the
     * guarded flag.
     */
    private final boolean ignoreEolDifferences;
    /**
     * OFF skips trimBlocks entirely; AT_BOUNDARIES trims whitespace tokens only where a block edge
     * touches whitespace-only line context; any other value trims both edges unconditionally.
     */
    private final InnerMode innerMode;
    /**
     * Change ratio at or above which classifyBlock no longer rates a side good; e.g. with 0.5, a
     * side with 10 of 20 counted tokens changed is not good.
     */
    private final double threshold;
    /**
     * Passed to classifyBlock as the minimum number of line-break tokens a side needs for a high
     * change ratio to be rated bad rather than depends_on_counterpart.
     */
    private final int minSegmentLength;
    /**
     * shouldExpandContext fires only if the unchanged unit gap counted in its window is strictly
     * smaller than this.
     */
    private final int maxUnchangedGap;
    /**
     * shouldExpandContext fires only if the changed length counted in its window strictly exceeds
     * this.
     */
    private final int minChangeCount;
    /**
     * Half-width, in units, of the window shouldExpandContext inspects around each gap's middle;
     * only zero disables gap filling, so any other value, negative included, enables it.
     */
    private final int contextRadius;

    /**
     * A difference is reported when either side mixes kinds, or when both sides have a detected
     * kind and the kinds differ. A side with no detected kind differs only from a MIXED side; e.g.
     * NONE against a single kind gives false.
     */
    public static boolean encodingsDiffer(List<String> leftLines, List<String> rightLines) {
        EncodingKind leftKind = FileComparer.detectEncoding(leftLines);
        EncodingKind rightKind = FileComparer.detectEncoding(rightLines);
        if (leftKind == EncodingKind.MIXED || rightKind == EncodingKind.MIXED) {
            return true;
        }
        return leftKind != EncodingKind.NONE && rightKind != EncodingKind.NONE && leftKind != rightKind;
    }

    public FileComparer(LineTokenizer tokenizer, InnerMode innerMode, boolean semanticCleanup, boolean trimWhitespace, boolean ignoreEolDifferences, double threshold, int minSegmentLength, int maxUnchangedGap, int minChangeCount, int contextRadius) {
        this.innerMode = innerMode;
        this.tokenizer = tokenizer;
        this.semanticCleanup = semanticCleanup;
        this.trimWhitespace = trimWhitespace;
        this.ignoreEolDifferences = ignoreEolDifferences;
        this.threshold = threshold;
        this.minSegmentLength = minSegmentLength;
        this.maxUnchangedGap = maxUnchangedGap;
        this.minChangeCount = minChangeCount;
        this.contextRadius = contextRadius;
    }

    /**
     * Each returned fragment array has exactly one list per input line, indexed by line number.
     * Null is returned when tokenizing fails, when a caught cancellation is not rethrown by the
     * monitor, or when the change ratio is rejected.
     */
    @Override
    @Nullable
    public ComparisonResult compare(List<String> leftLines, List<String> rightLines, boolean strict, ProgressMonitor progressMonitor) throws CancelledException {
        // Each side gets its own full token budget, since tokenizeLines restarts from
        // maxInnerlineTokens on every call.
        List<TokenStream> leftTokens = FileComparer.tokenizeLines(this.tokenizer, leftLines);
        List<TokenStream> rightTokens = FileComparer.tokenizeLines(this.tokenizer, rightLines);
        // If any single line of either side fails to tokenize, the whole comparison is abandoned.
        if (leftTokens == null || rightTokens == null) {
            return null;
        }
        // strict is also passed to expandBlocks, where it enables extra boundary assertions in
        // splitBlockTokens.
        DiffTokens diffTokens = new DiffTokens(leftTokens, rightTokens, strict);
        DiffInput diffInput = diffTokens.getDiffInput();
        List<DiffBlock> blocks;
        try {
            // The diff runs over diffInput units, so every block index stays a unit index until
            // expandBlocks converts it.
            blocks = DiffAlgorithm.compute(diffInput, new DiffSequence(diffInput), new DiffOptions(true), new DiffCallback(this, progressMonitor));
        }
        catch (CancelledException cancelledException) {
            // Gives the monitor a chance to raise its own cancellation; if checkCancelled returns
            // normally, the caught exception ends the comparison with null instead of propagating.
            progressMonitor.checkCancelled();
            return null;
        }
        if (this.semanticCleanup) {
            CleanupTokens cleanupTokens = new CleanupTokens(diffTokens);
            // Rules are combined in this order: BASE first, then the token-aware rule, then
            // TERMINAL.
            CleanupRule cleanupRule = CleanupRule.combine(CleanupRule.combine(CleanupRule.BASE, cleanupTokens), CleanupRule.TERMINAL);
            blocks = new BlockCleaner(diffTokens.getSequence(), cleanupRule, progressMonitor).apply(blocks);
        }
        // Read inside out: normalize, fill dense gaps on unit indices, normalize again, and
        // convert to token indices. Next, fold adjacent whitespace-only blocks into their
        // predecessors, then shift contiguous runs to line starts. fillDenseGaps works with unit
        // counts, and everything after expandBlocks works with token indices.
        blocks = FileComparer.groupAdjacentBlocks(FileComparer.mergeAdjacentBlocks(FileComparer.expandBlocks(BlockCleaner.normalize(this.fillDenseGaps(BlockCleaner.normalize(blocks), diffTokens.getLeftUnitCount(), diffTokens.getRightUnitCount())), diffTokens, strict), diffTokens), diffTokens);
        // Each side is rated on its own token counts, and the pair must pass isAcceptablePair.
        // E.g. left good and right bad is accepted; left bad and right depends_on_counterpart is
        // not.
        if (!FileComparer.isAcceptablePair(FileComparer.classifyBlock(blocks, diffTokens.getLeft(), true, this.threshold, this.minSegmentLength), FileComparer.classifyBlock(blocks, diffTokens.getRight(), false, this.threshold, this.minSegmentLength))) {
            return null;
        }
        if (this.innerMode != InnerMode.OFF) {
            // trimBlocks works on token indices, so it must run before mapBlocksToOffsets.
            blocks = FileComparer.trimBlocks(blocks, diffTokens, this.innerMode == InnerMode.AT_BOUNDARIES);
        }
        // From here on every block index is a character offset into its side's text, inclusive at
        // both ends.
        blocks = FileComparer.mapBlocksToOffsets(blocks, diffTokens.getLeft(), diffTokens.getRight());
        if (this.trimWhitespace) {
            blocks = FileComparer.trimBlockEnds(blocks, diffTokens.getLeft(), diffTokens.getRight());
        }
        // Blocks are normalized again as character ranges, and the second trim then works on what
        // normalize produced.
        blocks = BlockCleaner.normalize(blocks);
        if (this.trimWhitespace) {
            blocks = FileComparer.trimBlockEnds(blocks, diffTokens.getLeft(), diffTokens.getRight());
        }
        TokenSource leftSource = diffTokens.getLeft();
        TokenSource rightSource = diffTokens.getRight();
        // distributeFragments indexes these lists by the line number that LineIndex reports.
        List<Fragment>[] leftFragments = FileComparer.createFragmentLists(leftLines.size());
        List<Fragment>[] rightFragments = FileComparer.createFragmentLists(rightLines.size());
        DiffBlock previous = null;
        LineIndex leftLineIndex = new LineIndex(leftSource.getText());
        LineIndex rightLineIndex = new LineIndex(rightSource.getText());
        for (DiffBlock block : blocks) {
            // Blocks must be ordered by left start. An equal left start is allowed only when the
            // earlier block is empty on the left and the later one is not.
            Assertions.check(previous == null || block.getLeftStart() > previous.getLeftStart() || block.getLeftStart() == previous.getLeftStart() && previous.getLeftLength() == 0 && block.getLeftLength() > 0);
            previous = block;
            int leftStart = block.getLeftStart();
            // DiffBlock ends are inclusive, while fragment distribution and the line-break search
            // take an exclusive end, hence the +1. An empty side, with end = start - 1, gives end
            // == start.
            int leftEnd = block.getLeftEnd() + 1;
            int rightStart = block.getRightStart();
            int rightEnd = block.getRightEnd() + 1;
            boolean leftGuarded = FileComparer.hasGuardedNewline(leftStart, leftEnd, this.ignoreEolDifferences, leftSource);
            boolean rightGuarded = FileComparer.hasGuardedNewline(rightStart, rightEnd, this.ignoreEolDifferences, rightSource);
            FragmentBuilder leftBuilder = FileComparer.distributeFragments(leftFragments, leftStart, leftEnd, leftGuarded, leftLineIndex);
            FragmentBuilder rightBuilder = FileComparer.distributeFragments(rightFragments, rightStart, rightEnd, rightGuarded, rightLineIndex);
            // Links the two builders so one block's fragments on the left correspond to its
            // fragments on the right.
            leftBuilder.link(rightBuilder);
        }
        return new ComparisonResult(leftFragments, rightFragments);
    }

    /**
     * Walks the blocks and, before each one, asks shouldExpandContext whether the unchanged gap
     * sits in a dense area; if it does, a "different" block covering the gap is inserted.
     * processed holds every block already emitted, including inserted gaps, and remaining holds
     * the current block and those after it. Example: previous block ends at left unit 9 and right
     * unit 7, the current one starts at 15 and 12, so the gap block is left 10..14, right 8..11.
     */
    private List<DiffBlock> fillDenseGaps(List<DiffBlock> blocks, int leftCount, int rightCount) {
        if (this.contextRadius == 0) {
            return blocks;
        }
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        ArrayList<DiffBlock> processed = new ArrayList<DiffBlock>();
        ArrayList<DiffBlock> remaining = new ArrayList<DiffBlock>(blocks);
        int count = blocks.size();
        for (int i = 0; i < count; ++i) {
            DiffBlock gapBlock;
            DiffBlock block = blocks.get(i);
            // For the first block the gap starts at unit 0; otherwise it starts right after the
            // previous original block. createDifferentBlock returns null for an empty or
            // out-of-range gap, and then nothing is inserted.
            if (FileComparer.shouldExpandContext(processed, remaining, leftCount, rightCount, this.maxUnchangedGap, this.minChangeCount, this.contextRadius) && (gapBlock = i == 0 ? FileComparer.createDifferentBlock(0, block.getLeftStart() - 1, 0, block.getRightStart() - 1, leftCount, rightCount) : FileComparer.createDifferentBlock(blocks.get(i - 1).getLeftEnd() + 1, block.getLeftStart() - 1, blocks.get(i - 1).getRightEnd() + 1, block.getRightStart() - 1, leftCount, rightCount)) != null) {
                result.add(gapBlock);
                processed.add(gapBlock);
            }
            result.add(block);
            processed.add(block);
            // Keeps remaining aligned with the loop: after this, its head is the block at index i
            // + 1.
            remaining.remove(0);
            // Only after the last block: the trailing gap up to the final unit is checked against
            // an empty after list and appended when it qualifies.
            if (i != count - 1 || !FileComparer.shouldExpandContext(processed, Collections.<DiffBlock>emptyList(), leftCount, rightCount, this.maxUnchangedGap, this.minChangeCount, this.contextRadius) || (gapBlock = FileComparer.createDifferentBlock(block.getLeftEnd() + 1, leftCount - 1, block.getRightEnd() + 1, rightCount - 1, leftCount, rightCount)) == null) continue;
            result.add(gapBlock);
        }
        return result;
    }

    /**
     * All lines share one budget: the limit passed to each line is the initial budget minus the
     * tokens of all earlier lines. As soon as the tokenizer returns null for any line, null is
     * returned and the lines already tokenized are discarded.
     */
    @Nullable
    private static List<TokenStream> tokenizeLines(LineTokenizer lineTokenizer, List<String> lines) {
        ArrayList<TokenStream> result = new ArrayList<TokenStream>();
        int remainingTokens = maxInnerlineTokens;
        for (String line : lines) {
            TokenStream tokenStream = lineTokenizer.tokenize(line, remainingTokens);
            if (tokenStream == null) {
                return null;
            }
            result.add(tokenStream);
            remainingTokens -= tokenStream.getTokenCount();
        }
        return result;
    }

    /**
     * Builds a "different" block for an inclusive unit range. It returns null when a start is
     * negative, both sides are empty, or an end reaches the unit count. One empty side is allowed;
     * e.g. left 5..4 with right 3..6 is an insertion of four right units.
     */
    @Nullable
    private static DiffBlock createDifferentBlock(int leftStart, int leftEnd, int rightStart, int rightEnd, int leftCount, int rightCount) {
        if (leftStart < 0 || rightStart < 0) {
            return null;
        }
        if (leftEnd < leftStart && rightEnd < rightStart) {
            return null;
        }
        if (leftEnd >= leftCount || rightEnd >= rightCount) {
            return null;
        }
        return new DiffBlock("different", leftStart, leftEnd, rightStart, rightEnd);
    }

    /**
     * Rates one side. It collects the token indices that blocks cover on that side, then, per
     * line, counts tokens that are neither line breaks nor whitespace and how many of those
     * changed; line-break tokens only increase lineBreakCount, across the whole side. After fully
     * changed lines are skipped at both ends, the remaining lines give a changed/total ratio.
     * compare passes minSegmentLength as minLineBreaks.
     */
    private static BlockVerdict classifyBlock(List<DiffBlock> blocks, TokenSource tokenSource, boolean left, double threshold, int minLineBreaks) {
        HashSet<Integer> changedTokens = new HashSet<Integer>();
        for (DiffBlock block : blocks) {
            int start = left ? block.getLeftStart() : block.getRightStart();
            int end = left ? block.getLeftEnd() : block.getRightEnd();
            // Empty sides, with end = start - 1, contribute no indices.
            if (end < start) continue;
            for (int i = start; i <= end; ++i) {
                changedTokens.add(i);
            }
        }
        TokenStream tokenStream = tokenSource.getTokens();
        LineIndex lineIndex = new LineIndex(tokenSource.getText());
        // Sized lineCount + 1, so every line number from 0 through getLineCount() is a valid
        // index.
        int[] changedPerLine = new int[tokenSource.getLineCount() + 1];
        int[] tokensPerLine = new int[tokenSource.getLineCount() + 1];
        IntHolder lineBreakCount = new IntHolder(0);
        tokenStream.forEachToken((text, tokenIndex, start, end) -> {
            lineIndex.moveTo(tokenSource.getTokenStart(tokenIndex));
            int line = lineIndex.line;
            // The line-break check comes first, so a line-break token is never counted in
            // tokensPerLine, even if isWhitespace would also accept it.
            if (DiffTokens.isEol(text, start, end)) {
                lineBreakCount.increment();
                return true;
            }
            if (WhitespaceChecker.isWhitespace(text, start, end)) {
                return true;
            }
            ++tokensPerLine[line];
            if (changedTokens.contains(tokenIndex)) {
                ++changedPerLine[line];
            }
            return true;
        });
        // skip fully changed lines at the beginning and at the end
        int first = 0;
        // A line with no counted tokens satisfies 0 == 0 and is skipped too. The final slot also
        // counts as fully changed when all but one of its tokens changed. If every line is
        // skipped, first ends at tokensPerLine.length and last at -1.
        while (first < tokensPerLine.length && (changedPerLine[first] == tokensPerLine[first] || first == tokensPerLine.length - 1 && changedPerLine[first] == tokensPerLine[first] - 1)) {
            ++first;
        }
        int last = tokensPerLine.length - 1;
        while (last >= 0 && (changedPerLine[last] == tokensPerLine[last] || last == tokensPerLine.length - 1 && changedPerLine[last] == tokensPerLine[last] - 1)) {
            --last;
        }
        double changed = 0.0;
        double total = 0.0;
        for (int i = first; i <= last; ++i) {
            changed += changedPerLine[i];
            total += tokensPerLine[i];
        }
        // E.g. 3 changed out of 12 counted tokens gives 0.25, which is good for threshold 0.3. If
        // no line remains, 0.0 / 0.0 is NaN, this test is false, and the line-break count decides.
        if (changed / total < threshold) {
            return BlockVerdict.good;
        }
        if (lineBreakCount.get() < minLineBreaks) {
            return BlockVerdict.depends_on_counterpart;
        }
        return BlockVerdict.bad;
    }

    /**
     * Accepted when at least one side is good, or when both are depends_on_counterpart; every pair
     * that contains bad and no good is rejected.
     */
    private static boolean isAcceptablePair(BlockVerdict leftVerdict, BlockVerdict rightVerdict) {
        if (leftVerdict == BlockVerdict.good || rightVerdict == BlockVerdict.good) {
            return true;
        }
        return leftVerdict == BlockVerdict.depends_on_counterpart && rightVerdict == BlockVerdict.depends_on_counterpart;
    }

    /**
     * Converts inclusive token ranges to inclusive character ranges: the start is the start
     * token's first offset, the end is getTokenEnd of the end token minus one. An empty side keeps
     * the start token's offset and gets end = offset - 1, so it stays an empty position marker.
     */
    private static List<DiffBlock> mapBlocksToOffsets(List<DiffBlock> blocks, TokenSource leftSource, TokenSource rightSource) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            int leftStart = block.getLeftStart();
            int leftEnd = block.getLeftEnd();
            int rightStart = block.getRightStart();
            int rightEnd = block.getRightEnd();
            int leftOffset = leftSource.getTokenStart(leftStart);
            int leftEndOffset = leftEnd >= leftStart ? leftSource.getTokenEnd(leftEnd) - 1 : leftOffset - 1;
            int rightOffset = rightSource.getTokenStart(rightStart);
            int rightEndOffset = rightEnd >= rightStart ? rightSource.getTokenEnd(rightEnd) - 1 : rightOffset - 1;
            result.add(new DiffBlock(block.getKind(), leftOffset, leftEndOffset, rightOffset, rightEndOffset));
        }
        return result;
    }

    /**
     * Works on character offsets. It peels characters that are equal on both sides off the end of
     * each block, then off its start, stopping at the first mismatch or at a line-break character.
     * A block that becomes empty on both sides is dropped; an unchanged block is kept as the same
     * instance. Example: left "foo;" against right "bar;" loses the trailing ';' on both sides.
     */
    private static List<DiffBlock> trimBlockEnds(List<DiffBlock> blocks, TokenSource leftSource, TokenSource rightSource) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            int leftStart = block.getLeftStart();
            int leftEnd = block.getLeftEnd();
            int rightStart = block.getRightStart();
            int rightEnd = block.getRightEnd();
            String leftText = leftSource.getText();
            String rightText = rightSource.getText();
            // Because the end is trimmed first, shared characters that could come off either end
            // are taken from the end.
            while (leftStart <= leftEnd && rightStart <= rightEnd) {
                char c = leftText.charAt(leftEnd);
                if (c != rightText.charAt(rightEnd) || DiffTokens.isLineBreak(c)) break;
                --leftEnd;
                --rightEnd;
            }
            while (leftStart <= leftEnd && rightStart <= rightEnd) {
                char c = leftText.charAt(leftStart);
                if (c != rightText.charAt(rightStart) || DiffTokens.isLineBreak(c)) break;
                ++leftStart;
                ++rightStart;
            }
            if (leftStart != block.getLeftStart() || leftEnd != block.getLeftEnd() || rightStart != block.getRightStart() || rightEnd != block.getRightEnd()) {
                if (leftEnd < leftStart && rightEnd < rightStart) continue;
                block = new DiffBlock(block.getKind(), leftStart, leftEnd, rightStart, rightEnd);
            }
            result.add(block);
        }
        return result;
    }

    /**
     * Converts unit-indexed blocks to token-indexed ones. Each unchanged stretch between blocks is
     * rebuilt by addUnchangedBlocks, which can emit whitespace and canonical blocks for the tokens
     * around matched units. Each changed block is mapped through toLeftToken and toRightToken and
     * then split by splitBlockTokens. Token and unit cursors advance together past each block, and
     * a final call covers the stretch from the last block to the end of both sides.
     */
    private static List<DiffBlock> expandBlocks(List<DiffBlock> blocks, DiffTokens diffTokens, boolean strict) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        int leftToken = 0;
        int rightToken = 0;
        int leftUnit = 0;
        int rightUnit = 0;
        for (DiffBlock block : blocks) {
            int leftStart = block.getLeftStart();
            int rightStart = block.getRightStart();
            int leftTokenStart = diffTokens.toLeftToken(leftStart);
            int rightTokenStart = diffTokens.toRightToken(rightStart);
            FileComparer.addUnchangedBlocks(leftToken, leftUnit, leftStart, rightToken, rightUnit, rightStart, diffTokens, result);
            int leftEnd = block.getLeftEnd();
            int rightEnd = block.getRightEnd();
            // An empty unit range maps to an empty token range just before the start token.
            int leftTokenEnd = leftStart <= leftEnd ? diffTokens.toLeftToken(leftEnd) : leftTokenStart - 1;
            int rightTokenEnd = rightStart <= rightEnd ? diffTokens.toRightToken(rightEnd) : rightTokenStart - 1;
            // Cursors are updated from the inclusive ends, so the next unchanged stretch starts
            // right after this block on each side.
            result.addAll(FileComparer.splitBlockTokens(new DiffBlock(block.getKind(), leftTokenStart, leftTokenEnd, rightTokenStart, rightTokenEnd), diffTokens, strict));
            leftToken = leftTokenEnd + 1;
            rightToken = rightTokenEnd + 1;
            leftUnit = leftEnd + 1;
            rightUnit = rightEnd + 1;
        }
        FileComparer.addUnchangedBlocks(leftToken, leftUnit, diffTokens.getLeftUnitCount(), rightToken, rightUnit, diffTokens.getRightUnitCount(), diffTokens, result);
        return result;
    }

    /**
     * Splits a token-indexed block into consecutive runs by token kind, walking both sides in
     * step. Each step classifies the current token of each side, prefers a non-normal kind, and
     * takes the longest run of that kind from each side; a side whose current token has another
     * kind contributes an empty run. Whitespace runs go through addWhitespaceBlock, which drops
     * equal parts, and other runs become "different" parts. If the sides end with different
     * numbers of non-empty normal runs, the original block is returned as the only element.
     */
    private static List<DiffBlock> splitBlockTokens(DiffBlock block, DiffTokens diffTokens, boolean strict) {
        int leftStart = block.getLeftStart();
        int leftEnd = block.getLeftEnd();
        int rightStart = block.getRightStart();
        int rightEnd = block.getRightEnd();
        TokenSource leftSource = diffTokens.getLeft();
        TokenSource rightSource = diffTokens.getRight();
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        int right = rightStart;
        int leftChanges = 0;
        int rightChanges = 0;
        int leftRunEnd;
        int rightRunEnd;
        // Each cursor moves past its run but never beyond end + 1, which marks that side as
        // exhausted.
        for (int left = leftStart; left <= leftEnd || right <= rightEnd; left = Math.min(leftRunEnd + 1, leftEnd + 1), right = Math.min(rightRunEnd + 1, rightEnd + 1)) {
            // Once a side is exhausted, its kind is taken from the other side's current token, so
            // the side that still has tokens decides the kind.
            TokenKind leftKind = left <= leftEnd ? FileComparer.classifyToken(leftSource, left) : FileComparer.classifyToken(rightSource, right);
            TokenKind rightKind = right <= rightEnd ? FileComparer.classifyToken(rightSource, right) : FileComparer.classifyToken(leftSource, left);
            // E.g. left normal with right whitespace gives whitespace; left eol with right normal
            // gives eol.
            TokenKind kind = leftKind == TokenKind.normal ? rightKind : leftKind;
            leftRunEnd = FileComparer.findRunEnd(left, leftEnd, leftSource, kind);
            rightRunEnd = FileComparer.findRunEnd(right, rightEnd, rightSource, kind);
            // Holds because the chosen kind always comes from a side that has a current token of
            // that kind, so that side's run is non-empty.
            Assertions.check(leftRunEnd >= left || rightRunEnd >= right);
            if (kind == TokenKind.whitespace) {
                FileComparer.addWhitespaceBlock(left, leftRunEnd, right, rightRunEnd, diffTokens, result);
                continue;
            }
            DiffBlock part = new DiffBlock("different", left, leftRunEnd, right, rightRunEnd);
            result.add(part);
            // Only normal runs are counted; eol parts are emitted but do not affect the balance
            // check.
            if (kind != TokenKind.normal) continue;
            // A run counts for a side only if it has at least one token there. E.g. left [foo, ws,
            // bar] against right [baz] gives 2 left and 1 right, so the block stays whole.
            leftChanges += part.getLeftLength() >= 1 ? 1 : 0;
            rightChanges += part.getRightLength() >= 1 ? 1 : 0;
        }
        Assertions.check(result.size() >= 1);
        DiffBlock firstPart = result.get(0);
        DiffBlock lastPart = result.get(result.size() - 1);
        // Strict mode also asserts that the first part starts where the block starts and the last
        // part ends where it ends, on both sides.
        if (strict) {
            Assertions.check(firstPart.getLeftStart() == leftStart && firstPart.getRightStart() == rightStart);
            Assertions.check(lastPart.getLeftEnd() == leftEnd && lastPart.getRightEnd() == rightEnd);
        }
        Assertions.check(lastPart.getLeftEnd() >= lastPart.getLeftStart() - 1 && lastPart.getRightEnd() >= lastPart.getRightStart() - 1);
        // E.g. left [foo, ws, bar] against right [baz, ws, qux] gives two normal runs per side, so
        // the split parts are returned.
        if (leftChanges == rightChanges) {
            return result;
        }
        return Collections.singletonList(block);
    }

    // returns the index of the last token of the run starting at start whose tokens have the given kind
    private static int findRunEnd(int start, int end, TokenSource tokenSource, TokenKind kind) {
        // Starts at start - 1, so a run whose first token has another kind is reported as empty.
        IntHolder runEnd = new IntHolder(start - 1);
        tokenSource.getTokens().forEachToken(start, end + 1, (text, tokenIndex, tokenStart, tokenEnd) -> {
            // Returning false ends the walk at the first token of another kind, which keeps the
            // run contiguous.
            if (FileComparer.classifyRange(text, tokenStart, tokenEnd) == kind) {
                runEnd.set(tokenIndex);
                return true;
            }
            return false;
        });
        return runEnd.get();
    }

    private static TokenKind classifyToken(TokenSource tokenSource, int index) {
        return FileComparer.classifyRange(tokenSource.getText(), tokenSource.getTokenStart(index), tokenSource.getTokenEnd(index));
    }

    /**
     * Whitespace is tested before line breaks, so a token that matches both checks is classified
     * as whitespace.
     */
    private static TokenKind classifyRange(String text, int start, int end) {
        if (WhitespaceChecker.isWhitespace(text, start, end)) {
            return TokenKind.whitespace;
        }
        if (DiffTokens.isEol(text, start, end)) {
            return TokenKind.eol;
        }
        return TokenKind.normal;
    }

    /**
     * Rebuilds an unchanged stretch, whose units the diff pairs one to one. It visits unitCount +
     * 1 boundaries. Before each one, the tokens from the cursor up to the boundary are compared as
     * a whitespace block, and each unit token inside the stretch is checked by addCanonicalBlock.
     * The last boundary is leftUnitEnd, the first unit outside the stretch, so only the tokens
     * before it are compared. Example: leftUnit 3 and leftUnitEnd 5 check units 3 and 4 and the
     * gap before unit 5.
     */
    private static void addUnchangedBlocks(int leftToken, int leftUnit, int leftUnitEnd, int rightToken, int rightUnit, int rightUnitEnd, DiffTokens diffTokens, List<DiffBlock> blocks) {
        int unitCount = leftUnitEnd - leftUnit;
        // Both sides must span the same number of units, since unchanged units are matched
        // pairwise.
        Assertions.check(unitCount == rightUnitEnd - rightUnit);
        for (int i = 0; i <= unitCount; ++i) {
            int leftBoundary = diffTokens.toLeftToken(leftUnit);
            int rightBoundary = diffTokens.toRightToken(rightUnit);
            FileComparer.addWhitespaceBlock(leftToken, leftBoundary - 1, rightToken, rightBoundary - 1, diffTokens, blocks);
            if (i < unitCount) {
                FileComparer.addCanonicalBlock(leftBoundary, rightBoundary, diffTokens, blocks);
            }
            // The next gap starts just past the unit token on each side.
            leftToken = leftBoundary + 1;
            rightToken = rightBoundary + 1;
            ++leftUnit;
            ++rightUnit;
        }
    }

    /**
     * The diff paired these two unit tokens; when getLeftChar and getRightChar give different
     * values for them, the difference is kept as a one-token canonical block.
     */
    private static void addCanonicalBlock(int left, int right, DiffTokens diffTokens, List<DiffBlock> blocks) {
        if (diffTokens.getLeftChar(left) != diffTokens.getRightChar(right)) {
            blocks.add(new DiffBlock("canonical", left, left, right, right));
        }
    }

    /**
     * Removes the longest equal prefix, then the longest equal suffix, compared pairwise through
     * getLeftChar and getRightChar, and records whatever remains. Nothing is added when both
     * ranges are fully consumed. Example: left tokens a, b, c against right a, x, y, c yields a
     * block of b against x, y.
     */
    private static void addWhitespaceBlock(int leftStart, int leftEnd, int rightStart, int rightEnd, DiffTokens diffTokens, List<DiffBlock> blocks) {
        while (leftStart <= leftEnd && rightStart <= rightEnd && diffTokens.getLeftChar(leftStart) == diffTokens.getRightChar(rightStart)) {
            ++leftStart;
            ++rightStart;
        }
        while (leftStart <= leftEnd && rightStart <= rightEnd && diffTokens.getLeftChar(leftEnd) == diffTokens.getRightChar(rightEnd)) {
            --leftEnd;
            --rightEnd;
        }
        if (leftStart <= leftEnd || rightStart <= rightEnd) {
            blocks.add(new DiffBlock("whitespace", leftStart, leftEnd, rightStart, rightEnd));
        }
    }

    /**
     * Folds a block whose tokens are whitespace on both sides into the preceding result block when
     * it directly follows that block on both sides; the merged block keeps the preceding block's
     * kind. A whitespace-only block at the head of the list, or one separated by a gap, is kept as
     * it is.
     */
    private static List<DiffBlock> mergeAdjacentBlocks(List<DiffBlock> blocks, DiffTokens diffTokens) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            int leftStart = block.getLeftStart();
            int rightStart = block.getRightStart();
            if (result.size() > 0 && FileComparer.isWhitespaceOnly(block, diffTokens)) {
                DiffBlock previous = result.get(result.size() - 1);
                if (previous.getLeftEnd() + 1 == leftStart && previous.getRightEnd() + 1 == rightStart) {
                    result.remove(result.size() - 1);
                    result.add(new DiffBlock(previous.getKind(), previous.getLeftStart(), block.getLeftEnd(), previous.getRightStart(), block.getRightEnd()));
                    continue;
                }
                result.add(block);
                continue;
            }
            result.add(block);
        }
        return result;
    }

    /**
     * Empty sides pass vacuously, so a block that is empty on one side and whitespace on the other
     * counts as whitespace-only.
     */
    private static boolean isWhitespaceOnly(DiffBlock block, DiffTokens diffTokens) {
        TokenSource tokenSource = diffTokens.getLeft();
        for (int i = block.getLeftStart(); i <= block.getLeftEnd(); ++i) {
            if (FileComparer.isWhitespaceToken(tokenSource, i)) continue;
            return false;
        }
        tokenSource = diffTokens.getRight();
        for (int i = block.getRightStart(); i <= block.getRightEnd(); ++i) {
            if (FileComparer.isWhitespaceToken(tokenSource, i)) continue;
            return false;
        }
        return true;
    }

    private static boolean isWhitespaceToken(TokenSource tokenSource, int index) {
        return WhitespaceChecker.isWhitespace(tokenSource.getText(), tokenSource.getTokenStart(index), tokenSource.getTokenEnd(index));
    }

    /**
     * Gathers runs of blocks that touch on both sides, tracking their union in combined with the
     * first block's kind. flushBlockGroup then decides whether each run becomes one line-aligned
     * block or stays as separate blocks.
     */
    private static List<DiffBlock> groupAdjacentBlocks(List<DiffBlock> blocks, DiffTokens diffTokens) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        ArrayList<DiffBlock> group = new ArrayList<DiffBlock>();
        DiffBlock combined = null;
        for (DiffBlock block : blocks) {
            // group and combined are empty together; combined is null only before the first block.
            Assertions.check(group.isEmpty() == (combined == null));
            int leftStart = block.getLeftStart();
            int rightStart = block.getRightStart();
            if (combined == null) {
                group.add(block);
                combined = block;
                continue;
            }
            if (combined.getLeftEnd() + 1 == leftStart && combined.getRightEnd() + 1 == rightStart) {
                group.add(block);
                combined = new DiffBlock(combined.getKind(), combined.getLeftStart(), block.getLeftEnd(), combined.getRightStart(), block.getRightEnd());
                continue;
            }
            FileComparer.flushBlockGroup(combined, group, result, diffTokens);
            combined = block;
            group.clear();
            group.add(block);
        }
        FileComparer.flushBlockGroup(combined, group, result, diffTokens);
        return result;
    }

    /**
     * combined is null only when the input list was empty, and then group is empty too, so nothing
     * is added.
     */
    private static void flushBlockGroup(@Nullable DiffBlock combined, List<DiffBlock> group, List<DiffBlock> result, DiffTokens diffTokens) {
        if (combined == null) {
            result.addAll(group);
            return;
        }
        // The shift may not reach into the last emitted block; when there is none, the whole start
        // of the text is available.
        DiffBlock shifted = FileComparer.shiftBlockToLineStart(combined, result.size() > 0 ? result.get(result.size() - 1) : null, diffTokens);
        if (shifted != null) {
            result.add(shifted);
        } else {
            result.addAll(group);
        }
    }

    // moves the block backwards as long as possible; succeeds only if both sides then start at a line start
    @Nullable
    private static DiffBlock shiftBlockToLineStart(DiffBlock block, @Nullable DiffBlock previous, DiffTokens diffTokens) {
        TokenComparer comparer = diffTokens.getComparer();
        TokenSource leftSource = diffTokens.getLeft();
        TokenSource rightSource = diffTokens.getRight();
        // -2 makes the bound previousEnd + 1 equal -1, which no start reaches, so without a
        // previous block only the line start and token equality stop the shift.
        int previousLeftEnd = previous != null ? previous.getLeftEnd() : -2;
        int previousRightEnd = previous != null ? previous.getRightEnd() : -2;
        int leftStart = block.getLeftStart();
        int rightStart = block.getRightStart();
        int leftEnd = block.getLeftEnd();
        int rightEnd = block.getRightEnd();
        int leftIndent;
        while (true) {
            leftIndent = FileComparer.countLeadingIndent(leftStart, leftSource);
            // Moving one token back is allowed while the start is not at a line start and stays
            // after the previous block. For a non-empty side, the token before the start must also
            // equal the last token, so dropping the last one and taking the earlier one keeps the
            // same content; an empty side moves freely. Example: block 5..6 with token 4 equal to
            // token 6 becomes 4..5.
            if (leftIndent == 0 || leftStart <= previousLeftEnd + 1 || leftStart <= leftEnd && !comparer.leftEqual(leftStart - 1, leftEnd)) {
                break;
            }
            --leftStart;
            --leftEnd;
        }
        int rightIndent;
        while (true) {
            rightIndent = FileComparer.countLeadingIndent(rightStart, rightSource);
            if (rightIndent == 0 || rightStart <= previousRightEnd + 1 || rightStart <= rightEnd && !comparer.rightEqual(rightStart - 1, rightEnd)) {
                break;
            }
            --rightStart;
            --rightEnd;
        }
        // The indents belong to the final starts, because the loops break before moving; both must
        // be zero for the shift to succeed.
        if (leftIndent <= 0 && rightIndent <= 0) {
            return new DiffBlock(block.getKind(), leftStart, leftEnd, rightStart, rightEnd);
        }
        return null;
    }

    /**
     * Counts characters of any kind between the start of the token and the nearest preceding \r or
     * \n, or the start of the text; zero means the token begins a line. E.g. a token right after
     * "\n  " gets 2.
     */
    private static int countLeadingIndent(int index, TokenSource tokenSource) {
        int indent = 0;
        String text = tokenSource.getText();
        for (int i = tokenSource.getTokenStart(index); i > 0; ++indent) {
            char c = text.charAt(i - 1);
            if (c == '\r' || c == '\n') break;
            --i;
        }
        return indent;
    }

    /**
     * Blocks that trimBlockWhitespace empties on both sides are dropped from the list.
     */
    private static List<DiffBlock> trimBlocks(List<DiffBlock> blocks, DiffTokens diffTokens, boolean onlyAtBoundaries) {
        ArrayList<DiffBlock> result = new ArrayList<DiffBlock>();
        for (DiffBlock block : blocks) {
            DiffBlock trimmed = FileComparer.trimBlockWhitespace(block, diffTokens, onlyAtBoundaries);
            if (trimmed == null) continue;
            result.add(trimmed);
        }
        return result;
    }

    /**
     * Trims leading and trailing whitespace tokens on each side independently. With
     * onlyAtBoundaries, the start is trimmed only when both sides' starts are preceded on their
     * line by whitespace alone, and the end only when both sides are followed by whitespace alone
     * up to the line end; otherwise both edges are trimmed. Returns null when nothing is left, and
     * the same instance when nothing changed.
     */
    @Nullable
    private static DiffBlock trimBlockWhitespace(DiffBlock block, DiffTokens diffTokens, boolean onlyAtBoundaries) {
        int leftStart = block.getLeftStart();
        int leftEnd = block.getLeftEnd();
        TokenSource leftSource = diffTokens.getLeft();
        // Both boundary tests use the untrimmed block, so trimming one edge does not affect the
        // decision for the other.
        boolean atStartBoundary = FileComparer.startsAtWhitespaceBoundary(block.getLeftStart(), leftSource) && FileComparer.startsAtWhitespaceBoundary(block.getRightStart(), diffTokens.getRight());
        boolean atEndBoundary = FileComparer.endsAtWhitespaceBoundary(block.getLeftStart(), block.getLeftEnd(), leftSource) && FileComparer.endsAtWhitespaceBoundary(block.getRightStart(), block.getRightEnd(), diffTokens.getRight());
        if (!onlyAtBoundaries || atStartBoundary) {
            while (leftStart <= leftEnd && FileComparer.isWhitespaceToken(leftSource, leftStart)) {
                ++leftStart;
            }
        }
        if (!onlyAtBoundaries || atEndBoundary) {
            while (leftEnd >= leftStart && FileComparer.isWhitespaceToken(leftSource, leftEnd)) {
                --leftEnd;
            }
        }
        int rightStart = block.getRightStart();
        int rightEnd = block.getRightEnd();
        if (!onlyAtBoundaries || atStartBoundary) {
            while (rightStart <= rightEnd && FileComparer.isWhitespaceToken(diffTokens.getRight(), rightStart)) {
                ++rightStart;
            }
        }
        if (!onlyAtBoundaries || atEndBoundary) {
            while (rightEnd >= rightStart && FileComparer.isWhitespaceToken(diffTokens.getRight(), rightEnd)) {
                --rightEnd;
            }
        }
        if (leftStart > leftEnd && rightStart > rightEnd) {
            return null;
        }
        if (leftStart == block.getLeftStart() && leftEnd == block.getLeftEnd() && rightStart == block.getRightStart() && rightEnd == block.getRightEnd()) {
            return block;
        }
        return new DiffBlock(block.getKind(), leftStart, leftEnd, rightStart, rightEnd);
    }

    private static boolean startsAtWhitespaceBoundary(int index, TokenSource tokenSource) {
        // Takes the text from the start of the token's line up to the token and checks that it
        // consists only of whitespace.
        int offset = tokenSource.getTokenStart(index);
        int indent = FileComparer.countLeadingIndent(index, tokenSource);
        return WhitespaceChecker.isWhitespace(tokenSource.getText().substring(offset - indent, offset));
    }

    /**
     * Uses the start offset of the last token, or of the start token for an empty side. It returns
     * true when that offset is at the end of the text or on a line-break character. Otherwise it
     * scans from offset + 1 and answers whether only whitespace follows before the next line break
     * or the end of the text.
     */
    private static boolean endsAtWhitespaceBoundary(int start, int end, TokenSource tokenSource) {
        int offset = tokenSource.getTokenStart(end < start ? start : end);
        String text = tokenSource.getText();
        if (offset < text.length() && !DiffTokens.isLineBreak(text.charAt(offset))) {
            for (int i = offset + 1; i < text.length(); ++i) {
                char c = text.charAt(i);
                if (DiffTokens.isLineBreak(c)) {
                    return true;
                }
                if (!WhitespaceChecker.isWhitespace(c)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * The flag is set only when ignoreEolDifferences is enabled, and then exactly when the block's
     * character range contains a line break.
     */
    private static boolean hasGuardedNewline(int start, int end, boolean enabled, TokenSource tokenSource) {
        if (!enabled) {
            return false;
        }
        return FileComparer.containsLineBreak(start, end, tokenSource);
    }

    /**
     * NONE lines are ignored. The first two different detected kinds return MIXED at once;
     * otherwise the result is the single kind seen, or NONE when nothing is detected or the list
     * is empty.
     */
    private static EncodingKind detectEncoding(List<String> lines) {
        EncodingKind result = EncodingKind.NONE;
        for (String line : lines) {
            EncodingKind kind = EncodingDetector.detect(line);
            if (kind == EncodingKind.NONE) continue;
            if (result != EncodingKind.NONE && result != kind) {
                return EncodingKind.MIXED;
            }
            result = kind;
        }
        return result;
    }

    /**
     * Checks characters start through end - 1, matching the exclusive end that compare passes; an
     * empty range finds nothing.
     */
    private static boolean containsLineBreak(int start, int end, TokenSource tokenSource) {
        if (start > end) {
            return false;
        }
        String text = tokenSource.getText();
        for (int i = start; i < end; ++i) {
            if (!LineBreakChecker.isLineBreak(text.charAt(i))) continue;
            return true;
        }
        return false;
    }

    // counts changes and unchanged gaps within a window of the given radius around the middle of the gap between before and after
    private static boolean shouldExpandContext(List<DiffBlock> before, List<DiffBlock> after, int leftCount, int rightCount, int maxGap, int minChanges, int radius) {
        int leftChanges = 0;
        int rightChanges = 0;
        int leftGap = 0;
        int rightGap = 0;
        // The window is centred on the middle of the gap: the bounds sum adds the gap's first and
        // last unit. E.g. before ending at 9 and after starting at 21 gives 10 + 20 = 30, so with
        // radius 5 the window is 10..20; an odd sum of 31 gives 10..21. With no before the gap
        // starts at 0, and with no after it ends at count - 1.
        int leftBoundsSum = (before.size() > 0 ? before.get(before.size() - 1).getLeftEnd() + 1 : 0) + (after.size() > 0 ? after.get(0).getLeftStart() - 1 : leftCount - 1);
        int rightBoundsSum = (before.size() > 0 ? before.get(before.size() - 1).getRightEnd() + 1 : 0) + (after.size() > 0 ? after.get(0).getRightStart() - 1 : rightCount - 1);
        int leftLow = leftBoundsSum / 2 - radius;
        int leftHigh = (leftBoundsSum % 2 == 0 ? leftBoundsSum / 2 : leftBoundsSum / 2 + 1) + radius;
        int rightLow = rightBoundsSum / 2 - radius;
        int rightHigh = (rightBoundsSum % 2 == 0 ? rightBoundsSum / 2 : rightBoundsSum / 2 + 1) + radius;
        // Walks before backwards, adding each block's length to the change count and the unchanged
        // units between consecutive blocks, clipped at low, to the gap count. It stops once a
        // block ends before the window or reaches its low edge.
        for (int i = before.size() - 1; i >= 0; --i) {
            DiffBlock block = before.get(i);
            if (i < before.size() - 1) {
                DiffBlock next = before.get(i + 1);
                leftGap += next.getLeftStart() - Math.max(block.getLeftEnd() + 1, leftLow);
                rightGap += next.getRightStart() - Math.max(block.getRightEnd() + 1, rightLow);
            }
            if (block.getLeftEnd() < leftLow || block.getRightEnd() < rightLow) break;
            leftChanges += block.getLeftLength();
            rightChanges += block.getRightLength();
            if (block.getLeftStart() <= leftLow || block.getRightStart() <= rightLow) break;
        }
        // Adds the central gap itself. At a file edge it counts only when the neighbouring block
        // is non-empty on both sides, and with no blocks at all the whole unit count is used.
        // Example: no before and an after starting at left 4 counts 4 units, 0..3.
        if (before.isEmpty()) {
            if (after.isEmpty()) {
                leftGap += leftCount;
                rightGap += rightCount;
            } else {
                DiffBlock block = after.get(0);
                if (block.getLeftLength() > 0 && block.getRightLength() > 0) {
                    leftGap += block.getLeftStart() - 1 + 1;
                    rightGap += block.getRightStart() - 1 + 1;
                }
            }
        } else if (after.isEmpty()) {
            DiffBlock block = before.get(before.size() - 1);
            if (block.getLeftLength() > 0 && block.getRightLength() > 0) {
                leftGap += leftCount - block.getLeftEnd() - 1;
                rightGap += rightCount - block.getRightEnd() - 1;
            }
        } else {
            DiffBlock block = before.get(before.size() - 1);
            DiffBlock next = after.get(0);
            leftGap += next.getLeftStart() - 1 - block.getLeftEnd() - 1 + 1;
            rightGap += next.getRightStart() - 1 - block.getRightEnd() - 1 + 1;
        }
        // Mirrors the backward walk for the blocks in after, with gaps clipped at high.
        for (int i = 0; i < after.size(); ++i) {
            DiffBlock block = after.get(i);
            if (i > 0) {
                DiffBlock previous = after.get(i - 1);
                leftGap += Math.min(block.getLeftStart() - 1, leftHigh) - previous.getLeftEnd();
                rightGap += Math.min(block.getRightStart() - 1, rightHigh) - previous.getRightEnd();
            }
            if (block.getLeftStart() > leftHigh || block.getRightStart() > rightHigh) break;
            leftChanges += block.getLeftLength();
            rightChanges += block.getRightLength();
            if (block.getLeftEnd() >= leftHigh || block.getRightEnd() >= rightHigh) break;
        }
        Assertions.check(leftGap >= 0 && rightGap >= 0);
        // No unchanged unit in the window on either side means there is nothing to fill.
        if (leftGap == 0 && rightGap == 0) {
            return false;
        }
        // True when, on the left or on the right, the gap is strictly below maxGap and the changes
        // strictly exceed minChanges. E.g. maxGap 10, minChanges 3, leftGap 4 and leftChanges 5
        // qualifies.
        return leftGap < maxGap && leftChanges > minChanges || rightGap < maxGap && rightChanges > minChanges;
    }

    /**
     * Cuts a character range [start, end) into one fragment per line it touches, adds each
     * fragment to that line's list and to the returned builder, and gives them all the same
     * guarded flag. Columns come from lineIndex, which is moved to each offset in turn; each
     * fragment's end column is exclusive.
     */
    private static FragmentBuilder distributeFragments(List<Fragment>[] fragmentLists, int start, int end, boolean guarded, LineIndex lineIndex) {
        FragmentBuilder fragmentBuilder = new FragmentBuilder();
        // An empty range becomes a single zero-width fragment at the insertion point.
        if (start >= end) {
            lineIndex.moveTo(start);
            int line = lineIndex.line;
            int column = lineIndex.column;
            // A point at column 0 right after a line break moves to the end of the previous line
            // when the text does not end with a line break, or when its line number equals the
            // list count and so has no list of its own.
            if (lineIndex.column == 0 && line > 0 && lineIndex.afterLineBreak && (!lineIndex.textEndsWithBreak || line == fragmentLists.length)) {
                --line;
                column = lineIndex.previousLineLength;
            }
            fragmentLists[line].add(fragmentBuilder.addFragment(column, column, guarded));
            return fragmentBuilder;
        }
        int currentLine = -1;
        int fragmentStart = -1;
        int fragmentEnd = -1;
        for (int i = start; i < end; ++i) {
            lineIndex.moveTo(i);
            int line = lineIndex.line;
            int column = lineIndex.column;
            if (currentLine == -1) {
                currentLine = line;
                fragmentStart = column;
                fragmentEnd = column;
            }
            // A line change closes the running fragment on the old line and starts a new one at
            // the current column.
            if (currentLine != -1 && currentLine != line) {
                fragmentLists[currentLine].add(fragmentBuilder.addFragment(fragmentStart, fragmentEnd + 1, guarded));
                currentLine = line;
                fragmentStart = column;
            }
            fragmentEnd = column;
        }
        if (currentLine != -1) {
            fragmentLists[currentLine].add(fragmentBuilder.addFragment(fragmentStart, fragmentEnd + 1, guarded));
        }
        return fragmentBuilder;
    }

    /**
     * Uses a raw array because Java cannot create arrays of a generic type; every slot gets its
     * own empty list.
     */
    @NotNull
    private static List<Fragment>[] createFragmentLists(int count) {
        ArrayList[] lists = new ArrayList[count];
        for (int i = 0; i < lists.length; ++i) {
            lists[i] = new ArrayList();
        }
        return lists;
    }
}
