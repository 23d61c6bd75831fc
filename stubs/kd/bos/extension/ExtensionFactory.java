// Stand-in for the hosting platform's extension registry: implementations named in META-INF/extensions/<interface> files.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /** The implementation registered under name (one instance per name); an unknown name throws. */
    public T getExtension(String name) {
        return extensions.computeIfAbsent(name, this::create);
    }

    private T create(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> files = loader.getResources("META-INF/extensions/" + type.getName());
            while (files.hasMoreElements()) {
                Properties names = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    names.load(in);
                }
                String className = names.getProperty(name);
                if (className != null) {
                    return type.cast(Class.forName(className.trim(), true, loader).newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load extension " + name + " of " + type.getName(), e);
        }
        throw new IllegalArgumentException("no extension " + name + " of " + type.getName());
    }
}
