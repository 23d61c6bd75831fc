package kd.bos.eye.api.pktemptable;

/**
 * One temp-table setting as the page shows it: its label, its setting key and the value in effect.
 */
public class PKTempTableConfigVO {

    private String name;
    private String key;
    private Object value;

    public PKTempTableConfigVO(String name, String key, Object value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
