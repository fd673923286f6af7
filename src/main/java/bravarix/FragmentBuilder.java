package bravarix;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the fragments of one side of a change, linked with those of the other side.
 */
final class FragmentBuilder {
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentBuilder linked;

    Fragment addFragment(int start, int end, boolean guarded) {
        Fragment fragment = new Fragment(this, start, end, guarded);
        this.fragments.add(fragment);
        return fragment;
    }

    /**
     * Links both ways.
     */
    void link(FragmentBuilder other) {
        this.linked = other;
        other.linked = this;
    }

    List<Fragment> getFragments() {
        return this.fragments;
    }

    FragmentBuilder getLinked() {
        return this.linked;
    }
}
