package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host platform: reads stored files. In the stand-in a file's URL is a local path.
 */
public class FileService {

    public InputStream getInputStream(String url) throws IOException {
        return new FileInputStream(url);
    }
}
