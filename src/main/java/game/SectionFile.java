/*
 * Loads a text resource from the /b folder and splits it into named sections. A line of the form
 * [name] starts a section, and the non-blank lines after it are stored as a String array under
 * that name. readResource fetches the bytes, readText decodes them, and parse walks the text line
 * by line, filling the table that getLines reads. The no-argument constructor leaves the table
 * empty until parse is called.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import wrapper.WrapperMIDlet;

public class SectionFile {
    /**
     * Maps each section name to its lines. A repeated name keeps the last of its sections that had
     * lines.
     */
    Hashtable sections = new Hashtable();
    StringBuffer buffer = new StringBuffer();
    String resourcePath = null;

    public SectionFile() {
    }

    public SectionFile(String resource) throws IOException {
        parse(resource);
    }

    /**
     * Adds to the existing table, so a second resource adds or replaces sections. Lines before the
     * first header are ignored, blank lines are skipped, other lines are kept untrimmed, and a
     * section with no kept lines is not stored.
     */
    public void parse(String resource) throws IOException {
        int position = 0;
        int lineStart = 0;
        String header = null;
        String current = null;
        String key = null;
        Vector lines = new Vector();
        String source = readText(resource);

        do {
            position = source.indexOf("\n", position);
            if (position == -1) {
                current = source.substring(lineStart, source.length());
            } else {
                // Lines are expected to end in CR LF: the character just before each newline is
                // dropped.
                current = source.substring(lineStart, position - 1);
            }

            // The last line has no newline after it, so it is added here, before the final flush,
            // unless it is a header.
            if (position == -1 && key != null && current != null && current.trim().length() > 0
                    && (!current.startsWith("[") || !current.endsWith("]"))) {
                lines.addElement(current);
            }

            // A header must be exactly [name] with no surrounding spaces. Reaching the end of the
            // text also takes this branch, which flushes the last section.
            if ((!current.startsWith("[") || !current.endsWith("]")) && position != -1) {
                if (key != null && current != null && current.trim().length() > 0) {
                    lines.addElement(current);
                }
            } else {
                if (key != null && lines.size() > 0) {
                    String[] values = new String[lines.size()];
                    lines.copyInto(values);
                    sections.put(key, values);
                    lines = new Vector();
                }

                if (position == -1) {
                    return;
                }

                // Example: the line [intro] gives the key intro.
                key = current.substring(1, current.length() - 1);
                lines = new Vector();
            }

            position++;
            lineStart = position;
        } while (true);
    }

    // Decodes the resource as UTF-8, falling back to the platform charset on malformed input,
    // and drops everything before the first '['.
    String readText(String resource) throws IOException {
        byte[] data = readResource(resource);
        if (data == null) {
            throw new IOException("resource not found: " + resource);
        }

        int i = 0;
        int size = data.length;
        char[] chars = new char[size];
        int count = 0;

        while (i < size) {
            // A lead byte below 0x80 is one character, 0xC0-0xDF starts two bytes and 0xE0-0xEF
            // starts three. Stray continuation bytes, lead bytes from 0xF0 up, truncated sequences
            // and bad continuations all fall back. Example: C3 A9 gives (3 << 6) | 41 = 233.
            int first = data[i] & 0xFF;
            switch (first >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                i++;
                chars[count++] = (char) first;
                break;
            case 12:
            case 13:
                i += 2;
                if (i > size) {
                    // The fallback decodes the whole array, so its result keeps any text before
                    // the first '['.
                    return new String(data, 0, size);
                }
                int second = data[i - 1];
                if ((second & 192) != 128) {
                    return new String(data, 0, size);
                }
                chars[count++] = (char) (((first & 31) << 6) | (second & 63));
                break;
            case 14:
                i += 3;
                if (i > size) {
                    return new String(data, 0, size);
                }
                second = data[i - 2];
                int third = data[i - 1];
                if ((second & 192) != 128 || (third & 192) != 128) {
                    return new String(data, 0, size);
                }
                chars[count++] = (char) (((first & 15) << 12) | ((second & 63) << 6) | ((third & 63) << 0));
                break;
            default:
                return new String(data, 0, size);
            }
        }

        i = 0;
        while (i < count && chars[i] != '[') {
            ++i;
        }
        return new String(chars, i, count - i);
    }

    /**
     * A leading slash makes no difference: x.txt and /x.txt both read /b/x.txt. Returns null when
     * the stream is missing or any read fails; exceptions are swallowed and both streams are
     * closed.
     */
    byte[] readResource(String resource) {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        byte[] result = null;
        try {
            String path = (resource.startsWith("/") ? "/b" : "/b/") + resource;
            input = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), path);
            if (input != null) {
                output = new ByteArrayOutputStream();
                int value;
                for (value = input.read(); value >= 0; value = input.read()) {
                    output.write(value);
                }

                result = output.toByteArray();
            }
            return result;
        } catch (Exception ignore) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignore) {
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignore) {
            }

        }
        return result;
    }

    /**
     * Never returns null. A missing section gives a one-line array of "null: " plus the key, and a
     * null key gives "error: null". A found section is the stored array itself, so changes to it
     * show in later calls.
     */
    public String[] getLines(String key) {
        try {
            if (key == null) {
                throw new NullPointerException("key is null");
            }
            return sections.get(key) == null ? new String[]{"null: " + key} : (String[]) sections.get(key);
        } catch (Exception e) {
            return new String[]{"error: " + key};
        }
    }
}
