/*
 * Checks the file-repair endpoint on a temporary attachment directory. setUp writes three files
 * through a file service, encrypting two, and records their paths and creation times in three
 * attachment tables. A listing request over a one-day window counts only files created inside it
 * and names the encrypted one. A request with dorepair=true then decrypts that file in place and
 * keeps its encoded bytes in a bak folder. Unencrypted files and files outside the window are left
 * as they were. A last test covers a missing and an unknown tenant.
 */
package kd.bos.eye.api.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.impl.AbstractFileService;

public class CryptFileRepairHandlerTest {
    /**
     * Query suffix with the start and end of one day, spaces encoded as %20; the old file's
     * creation time lies before it.
     */
    private static final String WINDOW = "&starttime=2026-01-01%2000:00:00&endtime=2026-01-01%2023:59:59";
    private static Path root;

    @BeforeClass
    public static void setUp() throws Exception {
        EyeTestSupport.start();
        root = Files.createTempDirectory("attachments");
        // The file service takes its root from this property, so it is set before any store call.
        System.setProperty("attachmentServer.url", root.toString());
        store("/t1/a/enc.txt", "hello", true);
        store("/t1/a/plain.txt", "plain", false);
        store("/t1/a/old.txt", "old", true);
        // Each table is paired with the column holding the file path; rows are deleted so every
        // run starts from the same three records.
        for (String[] t : new String[][]{{"t_bas_attachment", "ffileid"}, {"t_svc_attachment", "fpath"}, {"t_bd_attachment", "furl"}}) {
            EyeTestSupport.update("create table if not exists " + t[0] + " (" + t[1] + " varchar(200), fcreatetime timestamp)");
            EyeTestSupport.update("delete from " + t[0]);
        }
        EyeTestSupport.update("insert into t_bas_attachment values (?, ?)", "/t1/a/enc.txt", Timestamp.valueOf("2026-01-01 10:00:00"));
        EyeTestSupport.update("insert into t_svc_attachment values (?, ?)", "/t1/a/plain.txt", Timestamp.valueOf("2026-01-01 11:00:00"));
        EyeTestSupport.update("insert into t_bd_attachment values (?, ?)", "/t1/a/old.txt", Timestamp.valueOf("2025-12-30 11:00:00"));
    }

    /**
     * The encrypt flag is set only for this one upload and cleared in finally, so it cannot carry
     * over to the next store or to other tests.
     */
    private static void store(String path, String text, boolean encrypt) throws IOException {
        System.setProperty("attachmentServer.encrypt", String.valueOf(encrypt));
        try {
            // Anonymous subclass giving getMaxUploadSize as 1024 bytes, ample for the short texts
            // written here.
            AbstractFileService service = new AbstractFileService("attachmentServer.url", "", 0, false, 8) {
                @Override
                public int getMaxUploadSize() {
                    return 1024;
                }
            };
            service.upload(new FileItem("x", path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        } finally {
            System.clearProperty("attachmentServer.encrypt");
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(root.resolve(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void listsThenRepairsEncryptedFilesOfTheWindow() throws Exception {
        String msg = JSON.parseObject(EyeTestSupport.get("fileRepair?tenant=t1" + WINDOW)[1]).getString("msg");
        // The count line must report two files in the window, enc and plain, one of them encoded;
        // the old file is excluded by its time.
        assertTrue(msg, msg.contains("总数：2个，encode共：1个"));
        assertTrue(msg.contains("/t1/a/enc.txt"));
        assertFalse(msg.contains("plain.txt") || msg.contains("old.txt"));
        // The stored bytes must not contain the plain text, which shows encryption on write; they
        // are kept to compare with the backup.
        String encoded = read("t1/a/enc.txt");
        assertFalse(encoded.contains("hello"));

        msg = JSON.parseObject(EyeTestSupport.get("fileRepair?tenant=t1&dorepair=true" + WINDOW)[1]).getString("msg");
        assertTrue(msg, msg.contains("repair success：1"));
        assertEquals("hello", read("t1/a/enc.txt"));
        // Repair keeps the encoded original in a bak folder beside the file.
        assertEquals(encoded, read("t1/a/bak/enc.txt"));
        assertEquals("plain", read("t1/a/plain.txt"));
        // The old file lies outside the window, so it stays encoded.
        assertFalse(read("t1/a/old.txt").contains("old"));
    }

    @Test
    public void answersMissingAndUnknownTenant() throws Exception {
        assertEquals("The param of tenants is required", JSON.parseObject(EyeTestSupport.get("fileRepair")[1]).getString("msg"));
        assertTrue(JSON.parseObject(EyeTestSupport.get("fileRepair?tenant=nobody")[1]).getString("msg").contains("没有租户：nobody的信息"));
    }
}
