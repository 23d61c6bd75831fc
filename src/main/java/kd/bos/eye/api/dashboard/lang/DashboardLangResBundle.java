/*
 * Loads English translations once, when the class is first used, and applies them to dashboard
 * text only while the current thread's locale language is "en". translateAll rewrites matches of
 * every key across a whole string, while translate swaps a string that is exactly a key. Both
 * return their input unchanged when translation is off, when no key applies, or on any exception.
 */
package kd.bos.eye.api.dashboard.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.mservice.monitor.lang.LangContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardLangResBundle {
    private static OrderedProperties prop = new OrderedProperties();
    private static Logger logger = LoggerFactory.getLogger(DashboardLangResBundle.class);
    static {
        load();
    }
    private static void load() {
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            in = DashboardLangResBundle.class.getResourceAsStream("/scripts/dashboard_en_US.properties");
            // A missing resource leaves in null, so this constructor throws and the catch logs it;
            // prop then stays empty and every translation returns its input.
            reader = new InputStreamReader(in, "UTF-8");
            prop.load(reader);
        }catch (Exception e) {
            logger.warn("DashboardLangResBundle.load error", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("DashboardLangResBundle.load error", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.warn("DashboardLangResBundle.load error", e);
                }
            }
        }
    }

    public static String translateAll(String def){
        try {
            if (def != null && isNeedTranslate()) {
                Iterator<Map.Entry<Object, Object>> iterator = prop.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Object, Object> entry = iterator.next();
                    String key = (String) entry.getKey();
                    String val = (String) entry.getValue();
                    // Each key is used as a regular expression and each value as a replacement
                    // string, so regex and "$" characters count, and a later key can rewrite text
                    // an earlier one produced.
                    def = def.replaceAll(key, val);
                }
            }
        }catch (Exception e){
            logger.error("Dashboard translate error", e);
        }
        return def;
    }

    public static String translate(String def){
        try {
            if (!isNeedTranslate()) {
                return def;
            }
            Object val = prop.get(def);
            if (val == null) {
                return def;
            }
            // Replacing the whole string with itself yields just the mapped value.
            return def.replace(def, String.valueOf(val));
        }catch (Exception e){
            logger.error("Dashboard translate error", e);
        }
        return def;
    }

    public static boolean isNeedTranslate() {
        // A null locale throws here; both callers catch it and return their input.
        Locale locale = LangContext.getLocaleFromThreadTruck();
        return "en".equals(locale.getLanguage());
    }
}
