// Stand-in for the hosting platform's file helper: rejects paths that climb out of their folder.
package kd.bos.util;

public class FileUtils {
    public static String checkFileUrl(String url) {
        if (url == null || url.contains("..")) {
            throw new IllegalArgumentException("illegal file url: " + url);
        }
        return url;
    }
}
