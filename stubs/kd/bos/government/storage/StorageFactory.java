// Stand-in for the hosting platform's report storage factory: hands out the in-memory storage over the host state.
package kd.bos.government.storage;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.govern.StorageType;

public class StorageFactory {

    private static final Map<StorageType, Storage> STORAGES = new EnumMap<>(StorageType.class);

    public static synchronized Storage getStorage(StorageType type) {
        return STORAGES.computeIfAbsent(type, t -> new Storage());
    }
}
