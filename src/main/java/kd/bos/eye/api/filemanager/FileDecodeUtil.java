package kd.bos.eye.api.filemanager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes attachment files that the file service stored encrypted (header "KDENCRYPT1", then
 * Base64 content).
 */
public class FileDecodeUtil {
    private static final byte[] HEADER = "KDENCRYPT1".getBytes(StandardCharsets.US_ASCII);

    /** Checks the header at once and throws IOException for a file that is not encrypted. */
    public static InputStream decode(InputStream in) throws IOException {
        byte[] head = new byte[HEADER.length];
        int read = 0;
        for (int n; read < head.length && (n = in.read(head, read, head.length - read)) != -1; ) {
            read += n;
        }
        if (!Arrays.equals(head, HEADER)) {
            throw new IOException("not an encrypted file");
        }
        return Base64.getDecoder().wrap(in);
    }
}
