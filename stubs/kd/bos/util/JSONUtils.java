// Stand-in for the hosting platform's JSON helper: hands on to Jackson.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static String toString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }

    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return MAPPER.readValue(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> clazz, Class<?>[] elementClasses) throws IOException {
        JavaType type;
        if (Collection.class.isAssignableFrom(clazz)) {
            type = MAPPER.getTypeFactory().constructCollectionType((Class<? extends Collection>) clazz, elementClasses[0]);
        } else {
            type = MAPPER.getTypeFactory().constructParametricType(clazz, elementClasses);
        }
        return MAPPER.readValue(json, type);
    }

    public static <T> T cast(String json, TypeReference<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
