/*
 * Immutable wrapper around a file to upload; its name becomes the multipart filename.
 */
package unnamed;

import java.io.File;

/**
 * 上传的文件。
 */
public class FileParam {

    private File file;

    public FileParam(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
