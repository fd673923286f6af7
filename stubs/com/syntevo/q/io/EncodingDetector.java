// Stand-in for the maker's I/O library, which is not published: only the members this project
// uses.
package com.syntevo.q.io;

public final class EncodingDetector {
    private EncodingDetector() {
    }

    /**
     * NONE for a line of ASCII only, UNICODE when a character lies above U+00FF, else LATIN1.
     */
    public static EncodingKind detect(String line) {
        EncodingKind kind = EncodingKind.NONE;
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c > '\u00ff') {
                return EncodingKind.UNICODE;
            }
            if (c > '\u007f') {
                kind = EncodingKind.LATIN1;
            }
        }
        return kind;
    }
}
