package bravarix;

final class DiffOptions {
    private final boolean skipCommonEnds;

    /**
     * skipCommonEnds: equal units at the start and end of both sides are matched before the
     * search, which then spends no steps on them.
     */
    DiffOptions(boolean skipCommonEnds) {
        this.skipCommonEnds = skipCommonEnds;
    }

    boolean isSkipCommonEnds() {
        return this.skipCommonEnds;
    }
}
