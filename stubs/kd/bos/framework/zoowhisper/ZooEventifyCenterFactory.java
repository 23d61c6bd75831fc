// Stand-in for the hosting platform's ZooKeeper event center factory: one shared center.
package kd.bos.framework.zoowhisper;

public class ZooEventifyCenterFactory {
    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
