// Stand-in for the hosting platform's file service: reads and stores files by path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public interface FileService {
    boolean exists(String path);

    InputStream getInputStream(String path) throws IOException;

    String upload(FileItem item) throws IOException;
}
