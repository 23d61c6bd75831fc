// Stand-in for the hosting platform's local cache entry figures: region, cache type, key, sizes and hit count.
package kd.bos.cache;

public class LocalCacheMonitorInfo {
    private String region;
    private String type;
    private String key;
    private long keysize;
    private long valuesize;
    private int counts;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getKeysize() {
        return keysize;
    }

    public void setKeysize(long keysize) {
        this.keysize = keysize;
    }

    public long getValuesize() {
        return valuesize;
    }

    public void setValuesize(long valuesize) {
        this.valuesize = valuesize;
    }

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }
}
