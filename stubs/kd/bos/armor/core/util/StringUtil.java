// Stand-in for the hosting platform's protection string helper: empty checks.
package kd.bos.armor.core.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
