package cz.alvovo.gtfs.io.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits comma separated text into records of fields. A field may be double-quoted; inside quotes
 * "" stands for one quote and commas and line breaks are kept. Records end with LF, CRLF or CR.
 * A byte order mark at the start is skipped.
 */
class CsvTokenizer implements Closeable {

    private static final int EOF = -1;
    private static final char BOM = '\uFEFF';

    private final Reader reader;
    private final char[] buffer = new char[1 << 16];
    private int position;
    private int limit;
    private boolean started;

    /** Physical line (1-based) the next character is on. */
    private int line = 1;
    /** Line on which the last returned record started. */
    private int recordLine;

    CsvTokenizer(@NotNull Reader reader) {
        this.reader = reader;
    }

    /**
     * Line (1-based) on which the record last returned by {@link #next()} started.
     */
    int getRecordLine() {
        return recordLine;
    }

    /**
     * Returns the fields of the next record, or null at the end of the input.
     */
    @Nullable
    List<String> next() throws IOException {
        int c = read();
        if (c == EOF) {
            return null;
        }
        recordLine = line;
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == EOF) {
                    // Unterminated quote: keep what was read.
                    fields.add(field.toString());
                    return fields;
                }
                if (c == '"') {
                    int following = peek();
                    if (following == '"') {
                        read();
                        field.append('"');
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r' || c == EOF) {
                if (c == '\r' && peek() == '\n') {
                    read();
                }
                fields.add(field.toString());
                return fields;
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else {
                field.append((char) c);
            }
            c = read();
        }
    }

    private int read() throws IOException {
        if (position == limit && !fill()) {
            return EOF;
        }
        char c = buffer[position++];
        // A CR counts as a line end unless an LF follows, which then counts instead.
        if (c == '\n' || (c == '\r' && peek() != '\n')) {
            line++;
        }
        return c;
    }

    private int peek() throws IOException {
        if (position == limit && !fill()) {
            return EOF;
        }
        return buffer[position];
    }

    private boolean fill() throws IOException {
        int count;
        do {
            count = reader.read(buffer, 0, buffer.length);
        } while (count == 0);
        if (count < 0) {
            return false;
        }
        position = 0;
        limit = count;
        if (!started) {
            started = true;
            if (buffer[0] == BOM) {
                position = 1;
                return limit > 1 || fill();
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
