// Stand-in for the hosting platform's language resources: the default text, formatted with its arguments.
package kd.bos.mservice.monitor.lang;

import java.text.MessageFormat;

public class LangRes {
    public static String get(String key, String defaultText, Object... args) {
        return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
