// Stand-in for the maker's I/O library, which is not published: only the members this project
// uses.
package com.syntevo.q.io;

public enum EncodingKind {
    /** No kind detected: the text is plain ASCII. */
    NONE,
    /** Characters up to U+00FF. */
    LATIN1,
    /** Characters above U+00FF. */
    UNICODE,
    /** Lines of different kinds. */
    MIXED
}
