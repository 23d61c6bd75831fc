// Stand-in for the hosting platform's attachment file service: its upload settings.
package kd.bos.fileservice.impl;

public class AttachmentFileService {

    public static int getUploadTimeout() {
        return Integer.getInteger("attachmentServer.uploadTimeout", 60000);
    }

    public static boolean isPreviewcacheEnable() {
        return Boolean.getBoolean("attachmentServer.previewcache.enable");
    }
}
