// Stand-in for the hosting platform's localised resources: name_<locale>.ext of the thread's locale first, else name.
package kd.bos.mservice.monitor.lang;

import java.io.InputStream;

public class LangResourceStreamFactory {

    public static InputStream getResourceStream(ClassLoader loader, String name) {
        int dot = name.lastIndexOf('.');
        String suffix = "_" + LangContext.getLocaleFromThreadTruck();
        String localised = dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
        InputStream in = loader.getResourceAsStream(localised);
        return in != null ? in : loader.getResourceAsStream(name);
    }
}
