/* Stand-in for the platform's file service: the files of stored attachments. */
package kd.bos.fileservice;

import kd.bos.fileservice.extension.FileServiceExt;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
