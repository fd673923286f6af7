package bravarix;

import java.util.List;

/**
 * The changed columns [start, end) of one line.
 */
public final class Fragment {
    private final FragmentBuilder builder;
    private final int start;
    private final int end;
    private final boolean guarded;

    Fragment(FragmentBuilder builder, int start, int end, boolean guarded) {
        this.builder = builder;
        this.start = start;
        this.end = end;
        this.guarded = guarded;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * True when line-end differences are ignored and the change holds a line break.
     */
    public boolean isGuarded() {
        return this.guarded;
    }

    /**
     * The fragments of the same change on the other side.
     */
    public List<Fragment> getLinkedFragments() {
        return this.builder.getLinked().getFragments();
    }
}
