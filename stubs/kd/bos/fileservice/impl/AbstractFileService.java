// Stand-in for the hosting platform's file service base: files live in the local folder named by the url setting.
package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

/**
 * With the setting attachmentServer.encrypt=true uploads are stored encrypted: the header
 * "KDENCRYPT1" followed by the Base64 of the content.
 */
public abstract class AbstractFileService implements FileService {
    private static final byte[] ENCRYPT_HEADER = "KDENCRYPT1".getBytes(StandardCharsets.US_ASCII);
    private final Path root;
    private final int bufferSize;

    public AbstractFileService(String urlKey, String previewUrlKey, int uploadTimeout, boolean previewCacheEnable, int bufferSize) {
        this.root = Paths.get(System.getProperty(urlKey, "attachments"));
        this.bufferSize = bufferSize;
    }

    public abstract int getMaxUploadSize();

    @Override
    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    @Override
    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(resolve(path));
    }

    @Override
    public String upload(FileItem item) throws IOException {
        Path target = resolve(item.getPath());
        if (item.isCreateNewFileWhenExists() && Files.exists(target)) {
            target = target.resolveSibling(System.currentTimeMillis() + "_" + target.getFileName());
        }
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), "upload", ".tmp");
        try {
            long size = 0;
            OutputStream out = Files.newOutputStream(temp);
            if (Boolean.getBoolean("attachmentServer.encrypt")) {
                out.write(ENCRYPT_HEADER);
                out = Base64.getEncoder().wrap(out);
            }
            try (OutputStream o = out; InputStream in = item.getInputStream()) {
                byte[] buffer = new byte[bufferSize * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    size += n;
                    if (size > getMaxUploadSize()) {
                        throw new IOException("file exceeds " + getMaxUploadSize() + " bytes: " + item.getPath());
                    }
                    o.write(buffer, 0, n);
                }
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        return root.relativize(target).toString().replace('\\', '/');
    }

    private Path resolve(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
    }
}
