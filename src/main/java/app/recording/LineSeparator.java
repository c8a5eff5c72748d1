/*
 * Three line-ending styles: CR, CRLF and LF.
 */
package app.recording;

public enum LineSeparator {
    CR,
    CRLF,
    LF;

}
