/*
 * Loads key/value text in properties style into two parallel Vectors, where the value for keys[i]
 * is held at values[i]. load handles blank lines, comment lines, backslash continuations, the '=',
 * ':' and whitespace separators, and escape sequences. get and remove find keys by linear search.
 * Every change updates both Vectors at the same index so the pairs stay aligned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ResourceStrings {
    private static int initialCapacity = 10;
    private Vector keys = null;
    private Vector values = null;

    public ResourceStrings() {
        this.keys = new Vector(initialCapacity);
        this.values = new Vector(initialCapacity);
    }

    /**
     * A null or blank encoding falls back to UTF-8. Reading stops when readLine returns null.
     */
    public final synchronized void load(InputStream is, String enc) throws IOException {
        if (enc == null || enc.trim().equals("")) {
            enc = "UTF-8";
        }
        LineReader lr = new LineReader(new InputStreamReader(is, enc));
        String key = null;
        String value = null;
        while (true) {
            String line = lr.readLine();
            if (line == null) {
                return;
            }
            if (line.length() > 0) {
                int limit = line.length();
                int index = 0;
                // Skips leading whitespace. A line that is only whitespace is ignored.
                while (index < limit && " \t\r\n\f".indexOf(line.charAt(index)) != -1) {
                    index++;
                }
                if (index != limit) {
                    char firstChar = line.charAt(index);
                    // Lines whose first visible character is '#' or '!' are comments.
                    if (firstChar != '#' && firstChar != '!') {
                        // Joins continued lines by dropping the trailing backslash and appending
                        // the next line with its leading whitespace removed. For example, "a=one
                        // \" followed by "   two" becomes "a=one two". At the end of the input, an
                        // empty line is appended instead.
                        while (isContinued(line)) {
                            String nextLine = lr.readLine();
                            if (nextLine == null) {
                                nextLine = "";
                            }
                            String loppedLine = line.substring(0, limit - 1);
                            int startIndex = 0;
                            int len = nextLine.length();
                            while (startIndex < len && " \t\r\n\f".indexOf(nextLine.charAt(startIndex)) != -1) {
                                startIndex++;
                            }
                            nextLine = nextLine.substring(startIndex, len);
                            line = new String(new StringBuffer().append(loppedLine).append(nextLine).toString());
                            limit = line.length();
                        }
                        int loc = index;
                        // The key ends at the first unescaped '=', ':' or whitespace, and a
                        // backslash skips the character after it. So in "a\=b=c" the key is
                        // "a\=b", which unescapes to "a=b".
                        while (loc < limit) {
                            char ch = line.charAt(loc);
                            if (ch == '\\') {
                                loc++;
                            } else if ("=: \t\r\n\f".indexOf(ch) != -1) {
                                break;
                            }
                            loc++;
                        }
                        // The value starts after any whitespace, at most one '=' or ':', and any
                        // further whitespace. For example, "key : value" gives "value".
                        int containsKeyIndex = loc;
                        while (containsKeyIndex < limit && " \t\r\n\f".indexOf(line.charAt(containsKeyIndex)) != -1) {
                            containsKeyIndex++;
                        }
                        if (containsKeyIndex < limit && "=:".indexOf(line.charAt(containsKeyIndex)) != -1) {
                            containsKeyIndex++;
                        }
                        while (containsKeyIndex < limit && " \t\r\n\f".indexOf(line.charAt(containsKeyIndex)) != -1) {
                            containsKeyIndex++;
                        }
                        key = line.substring(index, loc);
                        // A key that runs to the end of the line gets an empty value.
                        value = loc < limit ? line.substring(containsKeyIndex, limit) : "";
                        key = unescape(key);
                        value = unescape(value);
                        // a key given again takes the later value
                        int keyLocation = this.keys.indexOf(key);
                        if (keyLocation > -1) {
                            this.values.setElementAt(value, keyLocation);
                        } else {
                            this.keys.addElement(key);
                            this.values.addElement(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null key throws NullPointerException; a key that is not present returns null.
     */
    public final String get(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        String result = null;
        int keyLocation = this.keys.indexOf(key);
        if (keyLocation > -1) {
            result = (String) this.values.elementAt(keyLocation);
        }
        return result;
    }

    /**
     * Removes the entry from both Vectors at the same index so the key/value pairing is kept.
     */
    public final synchronized String remove(String key) {
        int keyLocation = this.keys.indexOf(key);
        String result = null;
        if (keyLocation > -1) {
            result = (String) this.values.elementAt(keyLocation);
            this.keys.removeElementAt(keyLocation);
            this.values.removeElementAt(keyLocation);
        }
        return result;
    }

    /**
     * A line is continued only when it ends in an odd number of backslashes. An even run, such as
     * two, is an escaped literal backslash.
     */
    private static boolean isContinued(String line) {
        int slashCount = 0;
        int index = line.length() - 1;
        while (index >= 0 && line.charAt(index) == '\\') {
            slashCount++;
            index--;
        }
        if (slashCount % 2 == 1) {
            return true;
        }
        return false;
    }

    private static String unescape(String s) {
        char c;
        int len = s.length();
        StringBuffer buffer = new StringBuffer(len);
        int x = 0;
        while (x < len) {
            c = s.charAt(x++);
            if (c != '\\') {
                buffer.append(c);
            } else {
                c = s.charAt(x++);
                if (c == 'u') {
                    int value = 0;
                    for (int digit = 0; digit < 4; digit++) {
                        c = s.charAt(x++);
                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // 48 is the code of '0', 65 of 'A' and 97 of 'a', so each hex
                                // digit adds its value 0–15 after the earlier digits are shifted
                                // left by four bits.
                                value = (value << 4) + c - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + (c - 65);
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + (c - 97);
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    buffer.append((char) value);
                } else {
                    if (c == 't') {
                        c = '\t';
                    } else if (c == 'r') {
                        c = '\r';
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 'f') {
                        c = '\f';
                    }
                    buffer.append(c);
                }
            }
        }
        return buffer.toString();
    }
}
