// Stand-in for the hosting platform's report storage kinds: names the storage the reports go to.
package kd.bos.govern;

public enum StorageType {
    ELASTICSEARCH("elasticsearch");

    private final String value;

    StorageType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static StorageType getStorageType(String value) {
        for (StorageType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown storage type: " + value);
    }
}
