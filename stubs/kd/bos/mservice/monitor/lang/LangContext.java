// Stand-in for the hosting platform's language context: the thread's locale, here the setting lang (default zh_CN).
package kd.bos.mservice.monitor.lang;

import java.util.Locale;

public class LangContext {

    public static Locale getLocaleFromThreadTruck() {
        return Locale.forLanguageTag(System.getProperty("lang", "zh_CN").replace('_', '-'));
    }
}
