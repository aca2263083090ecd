package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a Reader line by line; a line ends with "\n", "\r" or "\r\n".
 */
public final class LineReader {
    private Reader reader = null;
    /**
     * -1 when empty; otherwise the character read after a lone "\r", returned first by the next
     * call.
     */
    private int pushedBack = -1;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the next line without its end, or null at the end of the input.
     */
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = this.pushedBack >= 0 ? this.pushedBack : this.reader.read();
        this.pushedBack = -1;
        if (c == -1) {
            // Null only at end of input; an empty line gives "".
            return null;
        }
        while (c != -1 && c != '\n' && c != '\r') {
            line.append((char) c);
            c = this.reader.read();
        }
        // "\r\n" is one line end: "a\r\nb" gives "a" then "b".
        if (c == '\r') {
            c = this.reader.read();
            if (c != '\n') {
                this.pushedBack = c;
            }
        }
        return line.toString();
    }
}
