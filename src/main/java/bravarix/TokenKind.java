/*
 * Lists three token kinds: normal, whitespace and eol.
 */
package bravarix;

enum TokenKind {
    normal,
    whitespace,
    eol
}
