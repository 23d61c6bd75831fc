/*
 * Scans the attachment records of one tenant within a time window and finds stored files that
 * FileDecodeUtil can decode without error. It can then replace each such file with its decoded
 * content after first uploading a copy. Account contexts are built once, when the class loads,
 * from all accounts of the current environment. repairCryptFile walks the contexts whose tenant
 * matches and installs each one in turn. It runs the database lookup on a single-thread pool
 * through submit, then filters the found paths with getCryptFilePaths. For each file, doBak and
 * then doCover are called, and both stage bytes in a local temporary file through getTempBin.
 * Progress goes to the logger and into an HTML string that is returned to the caller.
 */
package kd.bos.eye.api.filemanager;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.impl.AbstractFileService;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class holds only static state and static methods, so every call shares the contexts, maps
 * and pool set up when the class loads.
 */
@SdkInternal
class CryptFileRestorer {

    private static final Logger logger = LoggerFactory.getLogger(CryptFileRestorer.class);

    /**
     * Holds one context per account found at class load, filled only in the static initializer.
     * repairCryptFile reads it to visit each account of the requested tenant.
     */
    private static final List<RequestContext> rcList = new CopyOnWriteArrayList<>();
    /**
     * Holds the tenant ids of the loaded accounts, so repairCryptFile can reject an unknown tenant
     * before building any file service.
     */
    private static final Set<String> tenantSet = new HashSet<>();
    // tenant id -> account id that is processed when matchAccount is set
    private static final Map<String, String> tenantAccountMap = new HashMap<>();

    /**
     * With a single thread, the lookups queued through submit run one at a time, in the order they
     * were submitted.
     */
    private static final ThreadPool FILEREPAIR_EXECUTOR = ThreadPools.newFixedThreadPool("Monitor-filerepair", 1);

    static {
        // The list starts empty, so if the account lookup fails, no contexts are built and every
        // later call reports its tenant as unknown.
        List<Account> allAccounts = new ArrayList<>();
        try {
            allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            logger.info("FileRepair FileRepair GetAllAccountsOfCurrentEnv failed： " + e.getMessage(), e);
        }

        // Several accounts may share a tenant; each gets its own context, and the tenant set keeps
        // the id once.
        for (Account account : allAccounts) {
            RequestContext rc = RequestContext.create(false);
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);

            tenantSet.add(account.getTenantId());
        }

        // These entries are read only when matchAccount is true. A tenant missing from the map
        // gives null, which no account id equals, so every account of that tenant is then skipped.
        tenantAccountMap.put("cjic", "1763822851577728000");
        tenantAccountMap.put("guocoland", "1215882265972725760");
        tenantAccountMap.put("gzjk", "1888529424589004800");
        tenantAccountMap.put("hnscg", "1790749975286764544");
        tenantAccountMap.put("jiaherb", "1636245944129300480");
        tenantAccountMap.put("linton", "1245426648187166720");
        tenantAccountMap.put("mpfp", "1767469911430425600");
        tenantAccountMap.put("success", "1671153665160794112");
        tenantAccountMap.put("wanfu", "1717407459900932096");
        tenantAccountMap.put("wisontax", "1827598704824028160");
        tenantAccountMap.put("wtjt", "1513072754872583168");
        tenantAccountMap.put("xjhtrq", "1808867112618392576");
        tenantAccountMap.put("zhaojinmotian", "1803027991526113280");
        tenantAccountMap.put("zhengtongauto", "1452152754708422656");
        tenantAccountMap.put("zqyl", "1692170691270530048");
        tenantAccountMap.put("tenant_devcorelib_dev", "1307271305870966784");
    }

    /**
     * Returns an HTML report. When doRepair is false, it only lists the encoded files. starttime
     * and endtime must match yyyy-MM-dd HH:mm:ss. A parse error inside the lookup does not reach
     * the caller: submit turns it into null, and that account is reported as having an empty
     * result.
     */
    public static String repairCryptFile(String tenant, boolean doRepair, OpLogger opLogger, HttpExchange exchange, String starttime, String endtime, boolean matchAccount) throws ParseException {
        StringBuilder res = new StringBuilder("");
        logger.info("FileRepair " + new Date() + "开始执行repair逻辑，tenants： " + tenant);
        res.append("<br>" + new Date() + "开始执行repair逻辑，tenants：" + tenant + "<br><br>");

        if (!tenantSet.contains(tenant)) {
            logger.info("FileRepair 没有租户：" + tenant + "的信息");
            res.append("没有租户：" + tenant + "的信息<br><br>");

            return res.toString();
        }

        // The buffer size comes from a system property with a default of 8. A non-numeric value
        // throws NumberFormatException before any account is visited.
        int bufferSize = Integer.parseInt(System.getProperty("filepreview.bufferSize", "8"));
        // This one service, built on fixed property keys, is shared by the existence checks, reads
        // and uploads for every account in this call.
        AbstractFileService fileService = new AbstractFileService("attachmentServer.url", "yunpan.previewUrl", AttachmentFileService.getUploadTimeout(),
                AttachmentFileService.isPreviewcacheEnable(), bufferSize) {
            @Override
            public int getMaxUploadSize() {
                // The default of 52428800 bytes is 50 × 1024 × 1024, that is 50 MiB, used unless
                // the property overrides it.
                return Integer.parseInt(System.getProperty("attachmentServer.maxFileSize", "52428800"));
            }
        };

        for (RequestContext rc : rcList) {
            if (!rc.getTenantId().equals(tenant)) {
                continue;
            }

            // Only with matchAccount set does an account need to equal the mapped id. Without it,
            // every account of the tenant is processed.
            if (!rc.getAccountId().equals(tenantAccountMap.get(tenant)) && matchAccount) {
                continue;
            }

            logger.info("FileRepair " + String.format("租户：%s，数据中心：%s的repair流程开始=========================================================",
                    rc.getTenantId(), rc.getAccountId()));
            res.append(String.format("租户：%s，数据中心：%s的repair流程开始==========================================================",
                    rc.getTenantId(), rc.getAccountId())).append("<br>");

            // The account's context is installed through RequestContext.copyAndSet before the
            // lookup and the file operations that follow for this account.
            RequestContext.copyAndSet(rc);
            Set<String> filePaths = submit(() -> queryFilePath(starttime, endtime));
            // A null result means the lookup task failed, for example on an unparseable time,
            // because submit returns null on an ExecutionException.
            if (filePaths == null) {
                logger.info("FileRepair " + String.format("租户：%s，queryFilePath 结果为空，repair流程结束=========================================================", rc.getTenantId()));
                res.append(String.format("租户：%s，queryFilePath 结果为空，repair流程结束=========================================================", rc.getTenantId())).append("<br><br><br>");
                continue;
            }

            logger.info("FileRepair " + String.format("租户：%s，%s到%s期间，总数：%s", rc.getTenantId(), starttime, endtime, filePaths.size()));
            res.append(String.format("租户：%s，%s到%s期间，总数：%s", rc.getTenantId(), starttime, endtime, filePaths.size())).append("<br>");
            if (filePaths.size() == 0) {
                logger.info("FileRepair " + String.format("租户：%s，期间没有查询到数据，repair流程结束=========================================================", rc.getTenantId()));
                res.append(String.format("租户：%s，期间没有查询到数据，repair流程结束==========================================================", rc.getTenantId())).append("<br><br><br>");
                continue;
            }

            // The paths come from a HashSet, so the order and numbering of the listed files can
            // differ from run to run.
            List<String> cryptFiles = getCryptFilePaths(filePaths, fileService, rc, res);
            logger.info("FileRepair " + String.format("租户：%s，decode分析完成，总数：%s个，encode共：%s个", rc.getTenantId(), filePaths.size(), cryptFiles.size()));
            res.append(String.format("租户：%s，decode分析完成，总数：%s个，encode共：%s个", rc.getTenantId(), filePaths.size(), cryptFiles.size())).append("<br>");
            for (int i = 0; i < cryptFiles.size(); i++) {
                logger.info("FileRepair " + String.format("租户：%s，encode文件%s/%s：\n%s", rc.getTenantId(), i + 1, cryptFiles.size(), cryptFiles.get(i)));
                res.append(String.format("租户：%s，encode文件%s/%s：<br>%s", rc.getTenantId(), i + 1, cryptFiles.size(), cryptFiles.get(i))).append("<br>");
            }

            // Report-only mode stops here for this account, after listing the files, without
            // touching storage.
            if (!doRepair) {
                res.append(String.format("租户：%s，repair流程结束==========================================================", rc.getTenantId())).append("<br><br><br>");
                continue;
            }

            logger.info("FileRepair " + String.format("租户：%s，开始bak&cover流程", rc.getTenantId()));
            res.append(String.format("租户：%s，开始bak&cover流程", rc.getTenantId())).append("<br>");
            // These counters cover only this account; they start again at zero for the next
            // context in the loop.
            long doBakFailedCount = 0L;
            long doCoverFailedCount = 0L;
            long skippedCount = 0L;
            for (String path : cryptFiles) {
                // Existence is checked again because a file can vanish between the scan and its
                // turn. Such files count as skipped, not as failures.
                if (!fileService.exists(path)) {
                    skippedCount++;
                    continue;
                }

                // The backup must succeed before the cover is tried. On a backup failure the loop
                // moves to the next file, so the original stays as it was.
                try {
                    doBak(fileService, path, rc);
                    logger.info("FileRepair " + String.format("租户：%s，bak success：%s", rc.getTenantId(), path));
                    res.append(String.format("租户：%s，docover success：<br>%s", rc.getTenantId(), path)).append("<br>");
                    opLogger.opLog(exchange, OpType.ADD, path, String.format("租户：%s，bak成功：%s", rc.getTenantId(), path));
                } catch (Exception e) {
                    doBakFailedCount++;
                    logger.info("FileRepair " + String.format("租户：%s，bak：%s，failed：%s", rc.getTenantId(), path, e.getMessage()));
                    res.append(String.format("租户：%s，bak：%s，failed：%s", rc.getTenantId(), path, e.getMessage())).append("<br>");
                    continue;
                }

                // A cover failure comes after a good backup, so the copy under the bak folder
                // stays in place and only this counter grows.
                try {
                    doCover(fileService, path, rc);
                    logger.info("FileRepair " + String.format("租户：%s，docover success：%s", rc.getTenantId(), path));
                    res.append(String.format("租户：%s，docover success：<br>%s", rc.getTenantId(), path)).append("<br>");
                    opLogger.opLog(exchange, OpType.EXECUTE, path, String.format("租户：%s，docover success：%s", rc.getTenantId(), path));
                } catch (Exception e) {
                    doCoverFailedCount++;
                    logger.info("FileRepair " + String.format("租户：%s，cover：%s，failed：%s", rc.getTenantId(), path, e.getMessage()));
                    res.append(String.format("租户：%s，cover：%s，failed：%s", rc.getTenantId(), path, e.getMessage())).append("<br>");
                }
            }

            // The success count is the total minus the files gone before their turn and both failure
            // counts. For example, 10 files with 1 backup failure and 2 cover failures give 7.
            logger.info("FileRepair " + String.format("租户：%s，file need repaired：%s，repair success：%s，bak field：%s，cover failed：%s",
                    rc.getTenantId(), cryptFiles.size(), cryptFiles.size() - skippedCount - doBakFailedCount - doCoverFailedCount, doBakFailedCount, doCoverFailedCount));
            res.append(String.format("租户：%s，file need repaired：%s，repair success：%s，bak field：%s，cover failed：%s",
                    rc.getTenantId(), cryptFiles.size(), cryptFiles.size() - skippedCount - doBakFailedCount - doCoverFailedCount, doBakFailedCount, doCoverFailedCount)).append("<br>");

            logger.info("FileRepair " + String.format("租户：%s，所有流程结束=========================================================", rc.getTenantId()));
            res.append(String.format("租户：%s，repair流程结束==========================================================", rc.getTenantId())).append("<br><br><br>");
        }

        logger.info("FileRepair " + new Date() + "整个流程执行完成，tenant： " + tenant);
        res.append(new Date() + "整个流程执行完成<br>");

        return res.toString();
    }

    /**
     * Both bounds are parsed with the same pattern and used inclusively. A bad string is logged
     * and rethrown, which fails the task run by submit.
     */
    private static Set<String> queryFilePath(String starttime, String endtime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startTime;
        Date endTime;
        try {
            startTime = sdf.parse(starttime);
            endTime = sdf.parse(endtime);
        } catch (ParseException e) {
            logger.info("FileRepair 时间转换出错：" + e.getMessage());
            throw e;
        }

        // A set is used because the three tables may name the same stored file, and each path
        // should be checked only once.
        Set<String> filePaths = new HashSet<>();

        // Each of the three queries reads one path column from its table, with the same
        // creation-time bounds.
        String querybas = "select ffileid, fcreatetime from t_bas_attachment where fcreatetime >= ? AND fcreatetime <= ?";
        DB.query(DBRoute.base, querybas, new Object[]{startTime, endTime}, resultSet -> {
            while (resultSet.next()) {
                filePaths.add(resultSet.getString("ffileid"));
            }
            return null;
        });

        String querysvc = "select fpath, fcreatetime from t_svc_attachment where fcreatetime >= ? AND fcreatetime <= ?";
        DB.query(DBRoute.base, querysvc, new Object[]{startTime, endTime}, resultSet -> {
            while (resultSet.next()) {
                filePaths.add(resultSet.getString("fpath"));
            }
            return null;
        });

        String querybd = "select furl, fcreatetime from t_bd_attachment where fcreatetime >= ? AND fcreatetime <= ?";
        DB.query(DBRoute.base, querybd, new Object[]{startTime, endTime}, resultSet -> {
            while (resultSet.next()) {
                filePaths.add(resultSet.getString("furl"));
            }
            return null;
        });

        return filePaths;
    }

    /**
     * Returns the paths whose content decodes without throwing. Missing files and files that fail
     * to decode are only logged and left out.
     */
    private static List<String> getCryptFilePaths(Set<String> files, FileService fileService, RequestContext rc, StringBuilder res) {
        List<String> cryptFiles = new ArrayList<>();

        for (String file : files) {
            if (fileService.exists(file)) {
                // a file counts as encrypted when it can be decoded without error
                try (InputStream inputStream = fileService.getInputStream(file);
                     InputStream decodeIS = FileDecodeUtil.decode(inputStream)) {
                    cryptFiles.add(file);
                } catch (Exception e) {
                    logger.info("FileRepair " + String.format("decode出错：%s，因为：%s", file, e.getMessage()));
                }
            } else {
                logger.info("FileRepair 文件不存在： " + file);
            }
        }

        return cryptFiles;
    }

    /**
     * Uploads a copy of the file into a bak folder beside it. For example, "a/b/c.pdf" is copied
     * to "a/b/bak/c.pdf" under the name "c.pdf". A path with no "/" makes substring throw, and the
     * caller counts that as a backup failure.
     */
    private static void doBak(FileService fileService, String path, RequestContext rc) throws IOException {
        Path tempFilePath = null;
        InputStream bakInputStream = null;
        try (InputStream cryptFileIS = fileService.getInputStream(path)) {
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            String pathPrefix = path.substring(0, path.lastIndexOf("/"));
            String bakFileFullPath = pathPrefix + "/bak/" + fileName;
            // The stored content is spilled to a local temporary file first, and the upload then
            // reads from that file instead of from the source stream.
            tempFilePath = getTempBin(cryptFileIS, path);
            bakInputStream = Files.newInputStream(tempFilePath.toFile().toPath());
            FileItem fileItem = new FileItem(fileName, bakFileFullPath, bakInputStream);
            fileItem.setCreateNewFileWhenExists(false);
            String upload = fileService.upload(fileItem);
            logger.info("FileRepair " + String.format("租户：%s，备份文件：%s，备份成功，上传结果：%s", rc.getTenantId(), path, upload));
        } finally {
            // The temporary file is removed on success and on failure alike, so repeated runs do
            // not pile up local copies.
            if (tempFilePath != null && tempFilePath.toFile().exists()) {
                tempFilePath.toFile().delete();
            }
            if (bakInputStream != null) {
                try {
                    bakInputStream.close();
                } catch (Exception ignore) {
                }
            }

        }
    }

    /**
     * Reads the stored file again, decodes the staged bytes, and uploads the result to the same
     * path, replacing the encoded content that doBak has just copied.
     */
    private static void doCover(FileService fileService, String path, RequestContext rc) throws IOException {
        Path tempFilePath = null;
        InputStream bakInputStream = null;
        try (InputStream cryptFileIS = fileService.getInputStream(path)) {
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            tempFilePath = getTempBin(cryptFileIS, path);
            bakInputStream = Files.newInputStream(tempFilePath.toFile().toPath());
            // Decoding wraps the stream over the temporary file, so that stream must stay open
            // until the upload below has finished.
            InputStream decode = FileDecodeUtil.decode(bakInputStream);
            FileItem fileItem = new FileItem(fileName, path, decode);
            fileItem.setCreateNewFileWhenExists(false);
            fileService.upload(fileItem);
        } finally {
            if (tempFilePath != null && tempFilePath.toFile().exists()) {
                tempFilePath.toFile().delete();
            }
            if (bakInputStream != null) {
                try {
                    bakInputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Copies the stream into a new temporary file and returns its path. The suffix is taken from
     * the last "." onward, so "a/b/c.pdf" gives ".pdf". A name with no "." makes substring throw
     * an IOException-free StringIndexOutOfBoundsException.
     */
    private static Path getTempBin(InputStream inputStream, String originFileName) throws IOException {
        String fileExtension = originFileName.substring(originFileName.lastIndexOf("."));
        // Files.createTempFile adds its own random part to the prefix, so two calls in the same
        // millisecond still get distinct files.
        String tempFileName = "tempfile-" + System.currentTimeMillis();
        Path path = Files.createTempFile(tempFileName, fileExtension);

        Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
        // The source stream is closed here, so the caller's try-with-resources closes it a second
        // time.
        IOUtils.closeQuietly(inputStream);

        return path;
    }

    /**
     * Runs the task on the single-thread pool and returns its result, looping on isDone until the
     * task finishes. If the task throws or the wait is interrupted, the error is logged and null
     * is returned instead.
     */
    public static <T> T submit(Callable<T> callable) {
        Future<T> future = FILEREPAIR_EXECUTOR.submit(callable);
        while (true) {
            if (future.isDone()) {
                break;
            }
        }
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.info("getting dtx scenes info in future. Error: ", e);
            return null;
        }
    }
}
