package kd.bos.fileservice;

/**
 * Stand-in for the host platform: gives the file services. In the stand-in a file's URL is a local
 * path.
 */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
