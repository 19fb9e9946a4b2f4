package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the log of one imported file, one line per message, each with
 * the sheet row (0-based; 0 for the file as a whole) it is about.
 */
public class ImportLogger {

    private final List<String> lines = new ArrayList<>();

    public void log(int row, String message) {
        lines.add("row " + row + ": " + message);
    }

    /** Logs the error with its stack trace. */
    public void log(int row, Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        log(row, text.toString().trim());
    }

    /** Host side: the lines logged so far. */
    public List<String> getLines() {
        return lines;
    }
}
