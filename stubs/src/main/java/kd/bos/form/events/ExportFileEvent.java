package kd.bos.form.events;

import java.io.File;

/**
 * Stand-in for the host platform: a list export has written its file; a plug-in may rewrite it.
 */
public class ExportFileEvent {

    private final File file;

    public ExportFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
